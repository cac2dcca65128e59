/*
 * Checks that the main list shows both kinds of online contact: ALICE through the relay with no
 * WiFi mark, and CAROL from HELLO datagrams with the WiFi mark. Each row holds the name, the
 * number with dashes and a ping in ms. A relayed DISPLAY is then shown as a toast.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramSocket;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends PhoneCase
{
	@Test
	public void listsTheContactsOnlineAtTheRelayAndOnTheLocalNetwork() throws Exception {
		Host.Phone alice = new Host.Phone(ALICE);
		DatagramSocket carol = new DatagramSocket();
		MainActivity main = host.launch(MainActivity.class);
		assertTrue(host.runUntil(30000, () -> {
			// The HELLO is sent again on every poll, so CAROL keeps being heard until the list
			// fills.
			Host.datagram(carol, "HELLO " + CAROL);
			return Host.rows(main.lv).size() == 2;
		}));
		List<String> rows = Host.rows(main.lv);
		// Rows are sorted by text because the order they arrive in is not fixed; "Alice" sorts
		// before "Carol".
		rows.sort(null);
		assertTrue(rows.get(0), rows.get(0).matches("Alice \\| 555-123-0001 \\| \\d+ms \\| -"));
		assertTrue(rows.get(1), rows.get(1).matches("Carol \\| 555-123-0003 \\| \\d+ms \\| WiFi"));

		alice.send("SEND " + SELF + " DISPLAY Hi there");
		assertTrue(host.runUntil(5000, () -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(ALICE + ": Hi there", ShadowToast.getTextOfLatestToast());
	}
}
