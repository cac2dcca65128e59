/*
 * Checks that a WHOAMI arriving by data SMS is answered in two ways. A YOUARE carrying the SMS
 * sender's number goes through the relay to the phone named in the request, and the same YOUARE
 * text goes back to the sender by data SMS.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class AuthorityTest extends PhoneCase
{
	@Test
	public void answersWhoamiBySmsAndThroughTheRelay() throws Exception {
		Host.Phone asking = new Host.Phone("EMEI356938035643809");
		host.sms("15551230005", "WHOAMI EMEI356938035643809");
		assertTrue(host.runUntil(5000, () -> asking.got("FROM " + SELF + " YOUARE 15551230005") != null));
		// The shadow keeps the last data message sent, so its destination and bytes show the SMS
		// reply.
		ShadowSmsManager.DataMessageParams sent = shadowOf(SmsManager.getDefault()).getLastSentDataMessageParams();
		assertEquals("15551230005", sent.getDestinationAddress());
		assertEquals("YOUARE 15551230005", new String(sent.getData()));
	}
}
