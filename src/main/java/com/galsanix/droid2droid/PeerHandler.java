/*
 * Peer transport calls: find peers from key-value data, ping a number, and send a message.
 */
package com.galsanix.droid2droid;

import java.util.List;
import java.util.Map;

interface PeerHandler
{
	List<Peer> findPeers(Map<String,String> data);
	int pingPeer(String phoneNumber);
	boolean sendMessage(String phoneNumber, String message);
}
