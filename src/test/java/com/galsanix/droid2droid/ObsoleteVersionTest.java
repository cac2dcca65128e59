/*
 * Starts the update server with the arguments 1 and 2 before the phone is set up. It expects the
 * service to mark an upgrade as required, then MainActivity to toast that the version is obsolete
 * and finish.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ObsoleteVersionTest extends PhoneCase
{
	@BeforeClass
	public static void serveVersions() throws Exception {
		// Port 3480 matches the port PhoneCase passes to Host as updatePort.
		Host.stub("stubs/UpdateServer.java", "3480", "1", "2");
	}

	@Test
	public void saysTheVersionIsObsoleteAndCloses() throws Exception {
		assertTrue(host.runUntil(5000, () -> service.upgradeRequired));
		host.launch(MainActivity.class);
		assertTrue(host.runUntil(5000, () -> "This version is obsolete.  Please stay tuned for an upgrade.".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.runUntil(3000, () -> host.find(MainActivity.class) == null));
	}
}
