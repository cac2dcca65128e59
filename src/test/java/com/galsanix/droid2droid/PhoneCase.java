/*
 * Base for the phone tests. The relay program runs once per test class. Before each test a Host is
 * built with SELF's number and three contacts, PeerService is started, and the test waits until
 * the service has a relay socket or has found that an upgrade is required. Subclasses use host and
 * service, and can override simNumber.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

import java.util.Map;

/** A phone whose address book holds Alice, Bob and Carol, its PeerService connected to the relay stand-in. */
public abstract class PhoneCase
{
	static final String SELF = "15551230000", ALICE = "15551230001", BOB = "15551230002", CAROL = "15551230003";
	static final String GAME = GameActivity.class.getName();
	/**
	 * Shared by all tests of a class; startRelay starts it and stopRelay destroys it.
	 */
	static Process relay;
	Host host;
	PeerService service;

	@BeforeClass
	public static void startRelay() throws Exception {
		relay = Host.stub("stubs/RelayServer.java");
	}

	@AfterClass
	public static void stopRelay() {
		relay.destroy();
	}

	String simNumber() {
		return SELF;
	}

	@Before
	public void startService() throws Exception {
		host = new Host(simNumber(), Map.of(ALICE, "Alice", BOB, "Bob", CAROL, "Carol"), 3480);
		service = host.startService();
		// The cast reads the TCP handler's output stream; upgradeRequired is accepted too, so
		// ObsoleteVersionTest's phone gets past setup.
		assertTrue(host.runUntil(10000, () -> ((TcpIpServerHandlerThread) service.tcpHandler).socketOut != null || service.upgradeRequired));
	}

	// A game's PeerManager, once bound.
	PeerManager bound() throws Exception {
		PeerManager peers = new PeerManager(host.app);
		assertTrue(host.runUntil(5000, () -> peers.serviceInterface != null));
		return peers;
	}

	static Map<String, Peer> found(PeerManager peers) {
		// findPeers with a callback that does nothing refreshes peers, which is then returned for
		// containsKey checks.
		peers.findPeers(p -> {});
		return peers.peers;
	}
}
