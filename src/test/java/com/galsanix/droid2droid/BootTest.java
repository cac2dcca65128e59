/*
 * Checks that a BOOT_COMPLETED broadcast makes the app start PeerService, with no Host or relay
 * involved.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootTest
{
	@Test
	public void startsThePeerServiceAfterBoot() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Manifest receivers run on the main looper, so the looper is idled before the started
		// service is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(PeerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
