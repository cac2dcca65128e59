/*
 * Keeps one line-based TCP connection to a relay server, whose host comes from the "server"
 * preference and whose port is 3479, and reconnects with growing, jittered delays. The run loop is
 * the only reader: it answers PING and hands PONG timings, FROM messages and USERS lists to the
 * rest of the class. Other threads call findPeers, pingPeer and sendMessage, which write through
 * sendText and rely on that loop for replies. socketLock guards the socket and its streams, and
 * USERS results reach findPeers through wait/notify on usersLock.
 */
package com.galsanix.droid2droid;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

class TcpIpServerHandlerThread extends PeerHandlerThread {
	PeerService parentService;

	Object usersLock = new Object();
	Socket socket;
	PrintStream socketOut;
	BufferedReader socketIn;
	Object socketLock = new Object();
	/**
	 * Holds the entries of the last USERS line, and findPeers nulls it before each query.
	 */
	String[] userStrings;
	long whoStart;
	/**
	 * Holds the number list last sent in full. It is cleared on each reconnect, so the next
	 * findPeers sends the list again.
	 */
	String lastWho;

	Hashtable<String, Peer> peers;

	public TcpIpServerHandlerThread(PeerService parentService) {
		super("TcpIpServerHandler");

		this.parentService = parentService;
		peers = new Hashtable<String, Peer>();
	}

	boolean quit;

	public void run() {
		// The delay starts at 1 s, grows by 1 s after each lost connection up to 30 s, and drops
		// back to 1 s once a connection reads more than 5 lines.
		int retry = 1000, retryMax = 30 * 1000;
		SocketAddress address = new InetSocketAddress(parentService.getSharedPreferences("D2D", Context.MODE_PRIVATE).getString("server", "203.0.113.10"), 3479);

		while (!quit) {
			try {
				Log.d("D2D", "TCP connection handler opening connection");
				synchronized (socketLock) {
					socket = new Socket();
					try {
						socket.connect(address, 10000);
					} catch (SocketTimeoutException e) {
						Log.d("D2D", "Connect timed out; retrying immediately");
						// This continue skips reset and the backoff sleep and goes straight back
						// to the loop test.
						continue;
					}
					Log.d("D2D", "TCP socket opened");
					socketOut = new PrintStream(socket.getOutputStream()); // TODO: encoding?
					socketIn = new BufferedReader(new InputStreamReader(
							socket.getInputStream()), 1024);
				}
				sendText("HELLO " + parentService.getSelfNumber());
				int good = 0;
				while (!quit) {
					String line;
					try {
						line = socketIn.readLine();
					} catch (IOException e) {
						Log.d("D2D", "TCP readline exception: " + e);
						break;
					}
					if (line == null) {
						Log.d("D2D", "TCP Null line");
						break;
					}
					Log.d("D2D", "TCP R: " + line);
					// The limit of 3 keeps spaces in the payload: "FROM 555 hi there" becomes
					// ["FROM", "555", "hi there"].
					String[] words = line.split(" ", 3);
					if (words.length == 1 && words[0].equals("PING")) {
						sendText("PONG");
					} else if (words.length == 3 && words[0].equals("PONG")) {
						Peer p = peers.get(words[1]);
						if (p != null) {
							try {
								p.endPing(Integer.parseInt(words[2]));
							} catch (NumberFormatException e) {
							}
						}
					} else if (words.length == 3 && words[0].equals("FROM")) {
						parentService.handleReceivedMessage(words[1],
								words[2], PeerService.TCP_CHANNEL);
					} else if (words.length == 2 && words[0].equals("USERS")) {
						userStrings = words[1].split(",");
						synchronized (usersLock) {
							usersLock.notifyAll();
						}
					}
					good++;
					if (good > 5) {
						retry = 1000;
					}
				}
				Log.d("D2D", "TCP connection handler lost connection");
			} catch (IOException e) {
				Log.d("D2D", "TCP IO Exception " + e);
			}
			// Runs after every lost or failed connection, so sendText returns false until the next
			// connect.
			reset();
			lastWho = null;
			Log.d("D2D", "TCP will retry after " + retry);
			try {
				// The jitter spreads the wait between 0.9 and 1.1 times the delay, so 5000 becomes
				// 4500–5500 ms.
				Thread.sleep((long) (retry * (0.9 + Math.random() * .2)));
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (retry < retryMax) {
				retry += 1000;
			}
		}
		Log.d("D2D", "TCP connection handler quit");
	}

	boolean sendText(String text) {
		// TODO: escaping?
		PrintStream socketOut = this.socketOut;
		if (socketOut == null) {
			Log.d("D2D", "TCP No socketOut available");
			return false;
		}
		synchronized (socketOut) {
			Log.d("D2D", "TCP W: " + text);
			socketOut.println(text);
		}
		return true;
	}

	void reset() {
		Log.d("D2D", "TCP reset");
		synchronized (socketLock) {
			// Already reset: the streams went with the socket
			if (socket == null)
				return;
			// Each step sits in its own try, so a failure in one still lets the others run.
			try {
				socket.shutdownInput();
			} catch (Exception e) {
				Log.d("D2D", "Error in shutdownInput: " + e);
			}
			try {
				socket.shutdownOutput();
			} catch (Exception e) {
				Log.d("D2D", "Error in shutdownOutput: " + e);
			}
			try {
				socket.close();
			} catch (Exception e) {
				Log.d("D2D", "TCP error closing socket: " + e);
			}
			// This will trigger the thread to reconnect the next time it reads
			socket = null;
			socketIn = null;
			socketOut = null;
		}
	}

	/**
	 * Sends the contact numbers as "a,b,", or a bare WHO if that exact list was the last one sent,
	 * then waits up to 10 s for USERS. Each reported ping has the elapsed wait added: server 200
	 * plus 350 ms of waiting gives 550. A ping of -1 stays -1. A number missing from contacts gets
	 * a null display name.
	 */
	public List<Peer> findPeers(final Map<String, String> contacts) {
		final List<String> numbers = Arrays.asList(contacts.keySet()
				.toArray(new String[0]));

		synchronized (usersLock) {
			userStrings = null;
			peers.clear();
			StringBuilder sb = new StringBuilder();
			for (String number : numbers) {
				sb.append(number + ",");
			}
			String who = sb.toString();
			whoStart = new Date().getTime();
			// Note if this test fails, we may also want to check the time since
			// last who...
			if (who.equals(lastWho)) {
				sendText("WHO");
			} else if (sendText("WHO " + sb)) {
				lastWho = who;
			}
			try {
				// Wait, but not too long to avoid deadlock...
				usersLock.wait(1000 * 10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			int pingBias = (int) (new Date().getTime() - whoStart);
			if (userStrings != null) {
				for (String userString : userStrings) {
					String[] pair = userString.split("/");
					if (pair.length != 2) {
						Log.d("D2D", "TCP bad user " + userString);
						continue;
					}
					Peer p = new Peer(pair[0], contacts.get(pair[0]));
					p.onTcp = true;
					try {
						p.pingTime = Integer.parseInt(pair[1]);
					} catch (NumberFormatException e) {
					}
					if (p.pingTime != -1)
						p.pingTime += pingBias;
					peers.put(pair[0], p);
				}
			}
			Log.d("D2D", "TCP peers " + peers.size());
			return new Vector<Peer>(peers.values());
		}
	}

	/**
	 * Returns -1 for a number absent from the last findPeers result, and otherwise whatever
	 * pingTime holds after startPing with a 60 s limit.
	 */
	public int pingPeer(String destination) {
		Peer peer = peers.get(destination);
		if (peer == null) {
			return -1;
		}
		synchronized (peer) {
			sendText("PING " + peer.phoneNumber);
			peer.startPing(60 * 1000);
		}
		return peer.pingTime;
	}
	
	@Override
	public void updateConnection() {
		Log.d("D2D", "TCP updateConnection closing socket");
		reset();		
	}

	public boolean sendMessage(String destString, String text) {
		return sendText("SEND " + destString + " " + text);
	}

	public void close() {
		quit = true;
		reset();
	}
}
