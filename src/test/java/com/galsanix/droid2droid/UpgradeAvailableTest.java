/*
 * Runs the update server with its arguments swapped from ObsoleteVersionTest and expects the main
 * screen to offer the newer version. Answering Yes hands on one external intent to the download
 * address for version 2. Bringing the screen back at once must show no second prompt.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeAvailableTest extends PhoneCase
{
	/**
	 * Download address up to the version; the version number and ".apk" follow it.
	 */
	static final String DOWNLOAD = "https://downloads.example/android/Click%20here%20to%20install.php?file=Droid2Droid.";

	@BeforeClass
	public static void serveVersions() throws Exception {
		Host.stub("stubs/UpdateServer.java", "3480", "2", "1");
	}

	// Opens the main screen once the service has its versions, and answers the prompt that it shows.
	static void answer(PhoneCase phone, String text, String choice) throws Exception {
		// latestVersionAvailable stays zero until the update server has answered.
		assertTrue(phone.host.runUntil(5000, () -> phone.service.latestVersionAvailable != 0));
		phone.host.launch(MainActivity.class);
		assertTrue(phone.host.runUntil(5000, () -> phone.host.find(PromptDialog.class) != null));
		PromptDialog prompt = phone.host.find(PromptDialog.class);
		assertEquals(text, prompt.getIntent().getStringExtra("text"));
		assertTrue(Host.click(prompt, choice));
	}

	@Test
	public void offersTheNewerVersionOnceAnHour() throws Exception {
		answer(this, "An upgrade is available.\nDownload upgrade now?", "Yes");
		assertTrue(host.runUntil(3000, () -> host.external.size() == 1));
		// An intent with no component is one that Host.step set aside as external.
		assertEquals(DOWNLOAD + "2.apk", host.external.get(0).getDataString());

		// Pausing and resuming the first activity would offer the upgrade again if the hourly
		// limit did not hold, so no prompt may appear.
		host.activities.get(0).pause().stop().start().resume();
		host.run(2000);
		assertNull(host.find(PromptDialog.class));
	}
}
