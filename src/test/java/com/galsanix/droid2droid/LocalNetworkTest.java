/*
 * Tests the UDP path on one machine. HELLO datagrams make CAROL a found peer, while an unknown
 * number sent in between is never listed, and a ping over UDP then succeeds. A CHAT sent to CAROL
 * is checked in the log as it comes back to port 3479, and a FROM datagram reaches the CHAT
 * listener with channel 0. After HELLO has stopped, a new search is followed by a ping that fails
 * with -1. Finally the service is rebuilt while port 3479 is already held.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.DatagramSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

// On one machine a peer's address is this machine's, so what the app sends it comes back to port 3479.
@RunWith(RobolectricTestRunner.class)
public class LocalNetworkTest extends PhoneCase
{
	@Test
	public void pingsAndTalksOnTheLocalNetwork() throws Exception {
		DatagramSocket carol = new DatagramSocket();
		Thread hello = new Thread(() -> {
			try {
				for (int i = 0; ; i++) {
					// Even rounds announce CAROL and odd rounds a number not in the address book,
					// which must not be listed.
					Host.datagram(carol, i % 2 == 0 ? "HELLO " + CAROL : "HELLO 15559999999");
					Thread.sleep(50);
				}
			} catch (Exception e) {
			}
		});
		hello.start();
		PeerManager peers = bound();
		List<String> heard = new CopyOnWriteArrayList<String>();
		peers.listenForMessage("CHAT", new PeerMessageListener.Stub() {
			public void callback(String from, String text, int channel) {
				heard.add(from + " " + text + " " + channel);
			}
		});
		assertTrue(host.runUntil(5000, () -> found(peers).containsKey(CAROL)));
		assertFalse(peers.peers.containsKey("15559999999"));
		// Stopping the HELLO thread and running 200 ms lets datagrams already sent drain before
		// the ping.
		hello.interrupt();
		hello.join();
		host.run(200);
		Peer peer = peers.peers.get(CAROL);
		assertTrue(peer.onUdp);
		peers.pingPeer(peer);
		assertTrue(peer.pingTime >= 0);

		peers.sendMessage(peer, "CHAT Hi Carol");
		assertTrue(host.runUntil(3000, () -> ShadowLog.getLogsForTag("D2D").toString().contains("Text:FROM " + SELF + " CHAT Hi Carol")));
		Host.datagram(carol, "FROM " + CAROL + " CHAT Hi you");
		assertTrue(host.runUntil(3000, () -> heard.size() > 0));
		assertEquals(List.of(CAROL + " Hi you 0"), heard);

		// A new search made after HELLO has stopped is followed by a ping that must fail with -1.
		found(peers);
		peers.pingPeer(peer);
		assertEquals(-1, peer.pingTime);
		host.service.destroy();
		host.run(200);
		// Holds port 3479 so the restarted service's updateConnection meets a port that is taken;
		// the test only requires that no exception comes out.
		new DatagramSocket(3479);
		host.startService().udpHandler.updateConnection();
	}
}
