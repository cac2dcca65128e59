/*
 * Carries PeerHandler traffic as binary data SMS on port 3479. PING and PONG are handled here:
 * pingPeer sends PING and blocks on a lock kept per number until handleMessage sees the PONG and
 * wakes it. Any other text goes to PeerService on the SMS channel with the sender's filtered
 * number.
 */
package com.galsanix.droid2droid;

import android.telephony.gsm.SmsManager;
import android.util.Log;

import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

class SmsHandler implements PeerHandler {

	SmsManager smsManager;
	PeerService parentService;

	/**
	 * Locks are stored under the number passed to pingPeer, but handleMessage looks them up by the
	 * filtered number. A ping therefore completes early only when the caller passed a number in
	 * filterPhoneNumber form.
	 */
	Hashtable<String, Object> pingLocks;

	SmsHandler(PeerService parentService) {
		this.parentService = parentService;
		this.smsManager = SmsManager.getDefault();
		pingLocks = new Hashtable<String, Object>();
	}
	
	public List<Peer> findPeers(Map<String, String> contacts) {
		// SMS offers no peer discovery, so this returns null.
		return null;
	}

	public int pingPeer(String number) {
		Object lock;
		synchronized (pingLocks) {
			lock = pingLocks.get(number);
			if (lock == null) {
				lock = new Object();
				pingLocks.put(number, lock);
			}
		}
		// wait releases the lock while blocked. The result is the elapsed time in milliseconds:
		// the round trip if a PONG arrives, about 60000 if none does, and 0 if the thread is
		// interrupted.
		synchronized (lock) {
			long sendTime = new Date().getTime();
			sendMessage(number, "PING");
			try {
				lock.wait(60000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return 0;
			}
			pingLocks.remove(number);
			return (int) (new Date().getTime() - sendTime);
		}
	}

	public boolean sendMessage(String to, String text) {
		byte[] data = text.getBytes();
		Log.d("D2D", "SMS W to: " + to + " text: " + text);
		try {
			// There is no service center and no sent or delivery intents, so a true result only
			// means the call did not throw.
			smsManager.sendDataMessage(to, null, (short) 3479, data, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public void handleMessage(String peerNumber, String text) {
		String filteredNumber = PeerService.filterPhoneNumber(peerNumber);
		if (text.equals("PING")) {
			// The PONG goes to the address exactly as it arrived, not the filtered form.
			sendMessage(peerNumber, "PONG");
		} else if (text.equals("PONG")) {
			Object lock = pingLocks.get(filteredNumber);
			if (lock != null) {
				synchronized (lock) {
					lock.notifyAll();
				}
			}
		} else {
			parentService.handleReceivedMessage(filteredNumber, text, PeerService.SMS_CHANNEL);
		}
	}

}
