/*
 * Base for peer transports that run as named threads, adding close and updateConnection.
 */
package com.galsanix.droid2droid;

abstract class PeerHandlerThread extends Thread implements PeerHandler
{
	PeerHandlerThread(String name) {
		super(name);
	}

	abstract public void close();
	abstract public void updateConnection();	
}
