/*
 * Drives an invitation from the receiving side. A phone at the relay sends INVITE, and the test
 * answers the PromptDialog and checks what reaches that phone. Yes must send ACCEPT back and open
 * GameActivity for the inviting number, and No must send DECLINE. The notification for the second
 * invite must also bring the prompt back when its content intent fires.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AnswerInvitationTest extends PhoneCase
{
	@Test
	public void answersAnInvitationWithYesOrNo() throws Exception {
		Host.Phone alice = new Host.Phone(ALICE);
		MainActivity main = host.launch(MainActivity.class);
		// Waits until the main list shows one row, the ALICE phone at the relay, before any invite
		// is sent.
		assertTrue(host.runUntil(30000, () -> Host.rows(main.lv).size() == 1));
		alice.send("SEND " + SELF + " INVITE " + GAME);
		assertTrue(host.runUntil(5000, () -> host.find(PromptDialog.class) != null));
		PromptDialog prompt = host.find(PromptDialog.class);
		assertEquals("Invitation from Alice", prompt.getTitle().toString());
		assertTrue(Host.click(prompt, "Yes"));
		assertTrue(host.runUntil(5000, () -> alice.got("FROM " + SELF + " ACCEPT " + GAME) != null));
		assertTrue(host.runUntil(2000, () -> host.find(GameActivity.class) != null));
		assertEquals(ALICE, host.find(GameActivity.class).peer.phoneNumber);

		Host.Phone bob = new Host.Phone(BOB);
		bob.send("SEND " + SELF + " INVITE " + GAME);
		assertTrue(host.runUntil(5000, () -> host.find(PromptDialog.class) != null));
		assertTrue(Host.click(host.find(PromptDialog.class), "No"));
		assertTrue(host.runUntil(5000, () -> bob.got("FROM " + SELF + " DECLINE") != null));

		// The test expects the invitation notice under notification id 1, and its ticker names the
		// inviter as the address book has it.
		Notification notification = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Invitation from Bob", notification.tickerText.toString());
		// Firing the content intent stands for a tap on the notification; the prompt must come
		// back with BOB's name in its title.
		notification.contentIntent.send();
		assertTrue(host.runUntil(5000, () -> host.find(PromptDialog.class) != null));
		assertEquals("Invitation from Bob", host.find(PromptDialog.class).getTitle().toString());
	}
}
