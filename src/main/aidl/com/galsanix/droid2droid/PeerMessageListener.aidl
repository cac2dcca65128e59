package com.galsanix.droid2droid;

interface PeerMessageListener
{
	void callback(String phoneNumber, String text, int channel);
}
