/*
 * Exercises the data-SMS channel both ways. An incoming PING is answered by a PONG sent by SMS to
 * ALICE's number with a plus sign in front. A pingPeer on the SMS channel sends PING and returns
 * once PONG arrives. A DISPLAY message shows as a toast once MainActivity has registered its
 * listener.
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DataSmsTest extends PhoneCase
{
	@Test
	public void answersPingsAndHandsOnMessages() throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		service.onStart(null, 1);
		host.sms(ALICE, "PING");
		assertTrue(host.runUntil(5000, () -> sms.getLastSentDataMessageParams() != null));
		assertEquals("+" + ALICE, sms.getLastSentDataMessageParams().getDestinationAddress());
		assertEquals("PONG", new String(sms.getLastSentDataMessageParams().getData()));

		// -2 means not yet set. pingPeer blocks, so it runs on its own thread while the test
		// thread keeps the looper going, and this part ends once it reports zero or more.
		int[] ping = { -2 };
		new Thread(() -> {
			try {
				ping[0] = host.binder.pingPeer(ALICE, PeerService.SMS_CHANNEL);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}).start();
		assertTrue(host.runUntil(5000, () -> new String(sms.getLastSentDataMessageParams().getData()).equals("PING")));
		// This simulated PONG is what lets the blocked pingPeer return.
		host.sms(ALICE, "PONG");
		assertTrue(host.runUntil(5000, () -> ping[0] >= 0));

		host.launch(MainActivity.class);
		// DISPLAY is only handed on after the activity registers its listener with the service, so
		// the test waits for that key first.
		assertTrue(host.runUntil(15000, () -> service.listeners.containsKey("DISPLAY")));
		host.sms(ALICE, "DISPLAY Hello by SMS");
		assertTrue(host.runUntil(5000, () -> (ALICE + ": Hello by SMS").equals(ShadowToast.getTextOfLatestToast())));
	}
}
