/*
 * Checks phone number verification when the SIM gives none: declining the prompt sends nothing,
 * while accepting sends a WHOAMI data SMS, and the YOUARE reply is shown, saved under "num" and
 * used so another phone can find this one.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.SmsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyNumberTest extends PhoneCase
{
	String simNumber() {
		return null;
	}

	/**
	 * Launches a fresh main screen and waits up to 5 s for its verification prompt; it is called
	 * once per answer because each answer needs a new launch.
	 */
	PromptDialog prompt() throws Exception {
		host.launch(MainActivity.class);
		assertTrue(host.runUntil(5000, () -> host.find(PromptDialog.class) != null));
		assertEquals("Verify Phone Number", host.find(PromptDialog.class).getTitle().toString());
		return host.find(PromptDialog.class);
	}

	@Test
	public void verifiesTheNumberBySmsWhenTheSimHasNone() throws Exception {
		Host.Phone alice = new Host.Phone(ALICE);
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		assertTrue(Host.click(prompt(), "No"));
		host.run(1000);
		assertNull(host.find(PhoneNumDialog.class));
		assertNull(sms.getLastSentDataMessageParams());

		// Finishing the screen lets the next prompt() call start a new one that asks again.
		host.find(MainActivity.class).finish();
		assertTrue(Host.click(prompt(), "Yes"));
		assertTrue(host.runUntil(5000, () -> sms.getLastSentDataMessageParams() != null));
		assertEquals(PeerService.WHOAMI_AUTHORITY, sms.getLastSentDataMessageParams().getDestinationAddress());
		assertEquals("WHOAMI EMEI490154203237518", new String(sms.getLastSentDataMessageParams().getData()));
		host.sms(PeerService.WHOAMI_AUTHORITY, "YOUARE " + SELF);
		assertTrue(host.runUntil(5000, () -> ("Phone number is " + SELF).equals(ShadowToast.getTextOfLatestToast())));
		assertEquals(SELF, host.app.getSharedPreferences("D2D", 0).getString("num", null));
		// Retries WHO until the reply lists this phone's number, since that can lag behind the
		// saved preference.
		assertTrue(host.runUntil(5000, () -> {
			alice.send("WHO " + SELF);
			return alice.got("USERS " + SELF) != null;
		}));
	}
}
