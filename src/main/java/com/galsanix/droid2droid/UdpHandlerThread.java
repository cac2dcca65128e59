/*
 * Discovers peers on the local network and exchanges messages with them over UDP broadcast and
 * unicast on port 3479. run binds the socket, broadcasts WHO and then loops: it answers WHO with
 * HELLO and PING with PONG, registers HELLO senders that are contacts, and passes FROM lines to
 * PeerService. findPeers clears the tables, broadcasts WHO and returns whatever HELLOs arrive
 * within one second. sendMessage and pingPeer depend on the number-to-address table that
 * registerPeer fills from the receiving thread.
 */
package com.galsanix.droid2droid;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class UdpHandlerThread extends PeerHandlerThread {
	InetAddress broadcastAddress;
	DatagramSocket datagramSocket;
	PeerService parentService;

	/**
	 * Two maps cover both lookup directions: by address for PONG, and by number for sending,
	 * pinging and checking FROM senders.
	 */
	Hashtable<InetAddress, Peer> peers;
	Hashtable<String, InetAddress> peerIPs;
	Handler timeoutHandler;
	Map<String, String> contacts;

	boolean quit;
	long whoStart;

	public UdpHandlerThread(PeerService parentService) {
		super("UdpHandler");
		this.parentService = parentService;
		peers = new Hashtable<InetAddress, Peer>();
		peerIPs = new Hashtable<String, InetAddress>();
		timeoutHandler = new Handler();
		try {
			// If the "broadcast" preference cannot be resolved, broadcastAddress stays null.
			broadcastAddress = InetAddress.getByName(parentService.getSharedPreferences("D2D", Context.MODE_PRIVATE).getString("broadcast", "255.255.255.255"));
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		contacts = new Hashtable<String, String>();
		quit = false;
	}

	@Override
	public void run() {
		try {
			// Binding the same fixed port that every datagram is sent to lets broadcasts and
			// replies from other devices arrive here. A bind failure ends the thread.
			datagramSocket = new DatagramSocket(3479);
		} catch (SocketException e) {
			e.printStackTrace();
			return;
		}
		whoStart = new Date().getTime();
		sendDatagram(broadcastAddress, "WHO");
		while (true) {
			if (quit) {
				break;
			}
			// 65536 bytes covers the largest possible UDP payload.
			byte[] buf = new byte[65536];
			DatagramPacket packet = new DatagramPacket(buf, buf.length);
			try {
				datagramSocket.receive(packet);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			String text = new String(packet.getData(), 0, packet.getLength());
			Log.d("D2D", "UDP R from:" + packet.getAddress() + " Port:"
					+ packet.getPort() + " Text:" + text);
			// The limit of 3 keeps spaces inside FROM text.
			String[] args = text.split(" ", 3);
			if (args.length < 1) {
				Log.d("D2D", "UDP empty message");
				continue;
			}
			InetAddress source = packet.getAddress();
			if (args.length == 1 && args[0].equals("WHO")) {
				sendDatagram(source, "HELLO " + parentService.getSelfNumber());
			} else if (args.length == 1 && args[0].equals("PING")) {
				sendDatagram(source, "PONG");
			} else if (args.length == 1 && args[0].equals("PONG")) {
				Peer peer = peers.get(source);
				if (peer != null) {
					peer.endPing();
				}
			} else if (args.length == 2 && args[0].equals("HELLO")) {
				registerPeer(args[1], source);
			} else if (args.length == 3 && args[0].equals("FROM") && source.equals(peerIPs.get(args[1]))) {
				// A number is heard only from the address it said HELLO from
				parentService.handleReceivedMessage(args[1], args[2], PeerService.UDP_CHANNEL);
			} else {
				Log.d("D2D", "UDP Unrecognized message " + text);
			}
		}
		// The socket closes once quit or a receive error ends the loop.
		datagramSocket.close();
	}

	/**
	 * Ignores its own number and any non-contact. pingTime is the time since the last WHO: WHO at
	 * t and HELLO at t+40 ms gives 40.
	 */
	void registerPeer(String sourceString, InetAddress source) {
		if (sourceString.equals(parentService.getSelfNumber())) {
			return;
		}
		String displayName = contacts.get(sourceString);
		if (displayName == null) {
			// Ignore UDP peers we don't know about
			Log.d("D2D", "UDP Ignoring non-contact " + sourceString);
			return;
		}
		Log.d("D2D", "UDP adding " + sourceString);
		Peer peer = new Peer(sourceString, displayName);
		peer.onUdp = true;
		peer.pingTime = (int) (new Date().getTime() - whoStart);
		peers.put(source, peer);
		peerIPs.put(sourceString, source);
	}

	/**
	 * Returns false before run has bound the socket, or when the send fails.
	 */
	boolean sendDatagram(InetAddress to, String text) {
		Log.d("D2D", "UDP W to:" + to + " text:" + text);
		if (datagramSocket == null)
			return false;
		byte[] buf = text.getBytes();
		DatagramPacket p = new DatagramPacket(buf, buf.length);
		p.setAddress(to);
		p.setPort(3479);
		try {
			datagramSocket.send(p);
		} catch (IOException e) {
			Log.d("D2D", "UDP send error: " + e);
			return false;
		}
		return true;
	}

	public int pingPeer(String phoneNumber) {
		InetAddress destinationAddress = peerIPs.get(phoneNumber);
		if (destinationAddress == null) {
			Log.d("D2D", "UDP unknown number " + phoneNumber);
			return -1;
		}
		Peer peer = peers.get(destinationAddress);
		if (peer == null) {
			Log.d("D2D", "UDP unknown number/2 " + phoneNumber);
			return -1;
		}
		synchronized (peer) {
			sendDatagram(destinationAddress, "PING");
			// The ping times out after 5 s here, against 60 s on TCP.
			peer.startPing(5 * 1000);
		}
		return peer.pingTime;
	}

	public List<Peer> findPeers(Map<String, String> contacts) {
		// HELLOs from numbers not in this map are dropped by registerPeer.
		this.contacts = contacts;
		peers.clear();
		peerIPs.clear();
		whoStart = new Date().getTime();
		// Only HELLOs received during the following one-second sleep are in the result.
		sendDatagram(broadcastAddress, "WHO");
		try {
			// TODO: this is arbitrary
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		Log.d("D2D", "UDP has # peers: " + peers.size());
		return new Vector<Peer>(peers.values());
	}

	@Override
	public void updateConnection() {
		Log.d("D2D", "UDP sending update");
		// The broadcast HELLO lets other devices register this number at its current address.
		sendDatagram(broadcastAddress, "HELLO " + parentService.getSelfNumber());
	}
	
	public boolean sendMessage(String destString, String text) {
		InetAddress dest = peerIPs.get(destString);
		if (dest == null) {
			Log.d("D2D", "UDP destination unknown");
			return false;
		}
		// A receiver accepts this only if it arrived from the address registered for that number.
		return sendDatagram(dest, "FROM " + parentService.getSelfNumber() + " "
				+ text);
	}

	public void close() {
		quit = true;
		// Closing the socket makes the blocked receive throw, which ends the run loop.
		if (datagramSocket != null)
			datagramSocket.close();
	}
}
