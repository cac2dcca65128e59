/*
 * Checks a ping through the relay. With ALICE connected the ping time is zero or more, and once
 * ALICE's socket is closed the next ping sets it to -1.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RelayPingTest extends PhoneCase
{
	@Test
	public void pingsThroughTheRelay() throws Exception {
		Host.Phone alice = new Host.Phone(ALICE);
		PeerManager peers = bound();
		assertTrue(host.runUntil(5000, () -> found(peers).containsKey(ALICE)));
		Peer peer = peers.peers.get(ALICE);
		// pingPeer is called straight from the test thread, and pingTime is read as soon as it
		// returns.
		peers.pingPeer(peer);
		assertTrue(peer.pingTime >= 0);
		alice.socket.close();
		peers.pingPeer(peer);
		assertEquals(-1, peer.pingTime);
	}
}
