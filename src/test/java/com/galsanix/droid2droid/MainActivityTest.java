package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
	static final String SELF = "15551230000", ALICE = "15551230001", BOB = "15551230002", CAROL = "15551230003";
	static Process relay;
	Host host;
	PeerService service;

	@BeforeClass
	public static void startRelay() throws Exception {
		relay = Host.stub("stubs/RelayServer.java");
	}

	@AfterClass
	public static void stopRelay() {
		relay.destroy();
	}

	@Before
	public void startService() throws Exception {
		host = new Host(SELF, Map.of(ALICE, "Alice", BOB, "Bob", CAROL, "Carol"), 3480);
		service = host.startService();
		assertTrue(host.runUntil(10000, () -> ((TcpIpServerHandlerThread) service.tcpHandler).socketOut != null));
	}

	@Test
	public void listsTheContactsOnlineAtTheRelayAndOnTheLocalNetwork() throws Exception {
		Host.Phone alice = new Host.Phone(ALICE);
		DatagramSocket carol = new DatagramSocket();
		byte[] hello = ("HELLO " + CAROL).getBytes();
		MainActivity main = host.launch(MainActivity.class);
		assertTrue(host.runUntil(30000, () -> {
			try {
				carol.send(new DatagramPacket(hello, hello.length, InetAddress.getLoopbackAddress(), 3479));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			return Host.rows(main.lv).size() == 2;
		}));
		List<String> rows = Host.rows(main.lv);
		rows.sort(null);
		assertTrue(rows.get(0), rows.get(0).matches("Alice \\| 555-123-0001 \\| \\d+ms \\| -"));
		assertTrue(rows.get(1), rows.get(1).matches("Carol \\| 555-123-0003 \\| \\d+ms \\| WiFi"));

		alice.send("SEND " + SELF + " DISPLAY Hi there");
		assertTrue(host.runUntil(5000, () -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(ALICE + ": Hi there", ShadowToast.getTextOfLatestToast());
	}
}
