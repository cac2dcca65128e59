package com.galsanix.droid2droid;

import com.galsanix.droid2droid.PeerMessageListener;

interface PeerServiceInterface
{
	boolean sendMessage(String phoneNumber, String text, int channel);
	boolean registerMessageListener(String messageType, PeerMessageListener ml);
	boolean removeMessageListener(String messageType, PeerMessageListener ml);
	Map findPeers();
	int pingPeer(String phoneNumber, int channel);
	boolean isUpgradeAvailable();
	boolean isUpgradeRequired();
	int getLatestVersionAvailable();
	String discoverSelfNumber();
}
