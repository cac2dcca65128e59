/*
 * With the update server offering version 3 and allowing nothing below 2, this checks the upgrade
 * path: the app demands an upgrade, opens the download of version 3 once the user agrees, and
 * closes its main screen. Its service then refuses to list peers or send.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRequiredTest extends PhoneCase
{
	@BeforeClass
	public static void serveVersions() throws Exception {
		// The arguments follow UpdateServer's order: port, newest version, oldest allowed version.
		Host.stub("stubs/UpdateServer.java", "3480", "3", "2");
	}

	@Test
	public void asksForTheUpgradeAndRefusesWork() throws Exception {
		UpgradeAvailableTest.answer(this, "An upgrade is required.\nDownload upgrade now?", "Yes");
		assertTrue(host.runUntil(3000, () -> host.external.size() == 1));
		assertEquals(UpgradeAvailableTest.DOWNLOAD + "3.apk", host.external.get(0).getDataString());
		assertTrue(host.runUntil(3000, () -> host.find(MainActivity.class) == null));

		assertNull(host.binder.findPeers());
		assertFalse(host.binder.sendMessage(ALICE, "DISPLAY Hi", PeerService.TCP_CHANNEL));
	}
}
