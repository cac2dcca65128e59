/*
 * Checks the invitation dialog from the inviting side. Tapping a contact's row sends INVITE, and
 * an ACCEPT from another number is ignored. An ACCEPT from the invited number shows Accepted! and
 * opens GameActivity for that peer. A second invite answered with DECLINE shows Declined!, and the
 * dialog then closes on its own.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SendInvitationTest extends PhoneCase
{
	SendInvitationDialog tap(MainActivity main, String name) throws Exception {
		int pos = 0;
		// Finds the first row that starts with the name; if no row matches, get runs past the list
		// and throws.
		while (!Host.rows(main.lv).get(pos).startsWith(name))
			pos++;
		shadowOf(main.lv).performItemClick(pos);
		assertTrue(host.runUntil(2000, () -> host.find(SendInvitationDialog.class) != null));
		return host.find(SendInvitationDialog.class);
	}

	static String text(SendInvitationDialog dialog) {
		return ((TextView) dialog.findViewById(R.id.TextView01)).getText().toString();
	}

	@Test
	public void invitesTheTappedContactAndFollowsTheAnswer() throws Exception {
		Host.Phone alice = new Host.Phone(ALICE);
		Host.Phone bob = new Host.Phone(BOB);
		MainActivity main = host.launch(MainActivity.class);
		assertTrue(host.runUntil(30000, () -> Host.rows(main.lv).size() == 2));

		SendInvitationDialog dialog = tap(main, "Alice");
		assertTrue(host.runUntil(5000, () -> alice.got("FROM " + SELF + " INVITE " + GAME) != null));
		// BOB was never invited, so his ACCEPT must leave the dialog at Inviting... with no game
		// opened.
		bob.send("SEND " + SELF + " ACCEPT " + GAME);
		host.run(1000);
		assertNull(host.find(GameActivity.class));
		assertEquals("Inviting...", text(dialog));
		alice.send("SEND " + SELF + " ACCEPT " + GAME);
		assertTrue(host.runUntil(5000, () -> host.find(GameActivity.class) != null));
		assertEquals("Accepted!", text(dialog));
		assertEquals(ALICE, host.find(GameActivity.class).peer.phoneNumber);

		// Clearing the lines from the first invite means got below can only match the second one.
		alice.received.clear();
		SendInvitationDialog second = tap(main, "Alice");
		assertTrue(host.runUntil(5000, () -> alice.got("FROM " + SELF + " INVITE " + GAME) != null));
		alice.send("SEND " + SELF + " DECLINE");
		assertTrue(host.runUntil(5000, () -> text(second).equals("Declined!")));
		// The same dialog still shows right after Declined!, and it must close within three
		// seconds.
		assertTrue(host.find(SendInvitationDialog.class) == second);
		assertTrue(host.runUntil(3000, () -> host.find(SendInvitationDialog.class) == null));
	}
}
