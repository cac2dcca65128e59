/*
 * Receives system and app broadcasts and routes each one to PeerService or the invitation UI. At
 * boot it starts PeerService. Each incoming data SMS goes to the service as "source"/"text"
 * extras. An INVITED broadcast opens a PromptDialog that carries ACCEPT and DECLINE pending
 * broadcasts, and those come back to this same receiver. Both ACCEPT and DECLINE send a reply to
 * the peer through replyMessage, and ACCEPT also launches the game activity whose class name
 * travelled with the invitation.
 */
package com.galsanix.droid2droid;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.telephony.gsm.SmsMessage;
import android.util.Log;

public class Receiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("D2D", "MCReceiver onReceive: " + intent.getAction());
		String action = intent.getAction();
		// Actions are matched by exact string, and an action that matches no branch is ignored.
		if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			context.startService(new Intent(context, PeerService.class));
		} else if (action.equals("android.intent.action.DATA_SMS_RECEIVED")) {
			// Delegate everything to PeerService
			Bundle bundle = intent.getExtras();
			// With no extras there are no PDUs to forward.
			if (bundle != null) {
				// ---retrieve the SMS message received---
				Object[] pdus = (Object[]) bundle.get("pdus");

				// One broadcast can carry several PDUs, and each one starts the service
				// separately, so PeerService sees each part as its own text.
				for (int i = 0; i < pdus.length; i++) {
					SmsMessage smsMessage = SmsMessage.createFromPdu((byte[]) pdus[i]);
					String fromPhoneNumber = smsMessage.getDisplayOriginatingAddress();
					byte[] data = smsMessage.getUserData();
					// The payload is decoded with the platform default charset, the same one
					// SmsHandler.sendMessage uses when it calls getBytes().
					String text = new String(data);
					Log.d("D2D", "SMS R from: " + fromPhoneNumber + " text: " + text);
					Intent serviceIntent = new Intent(context, PeerService.class)
					.putExtra("source", fromPhoneNumber)
					.putExtra("text", text);
					context.startService(serviceIntent);
				}
			}
		} else if (action.equals("com.galsanix.droid2droid.INVITED")) {
			Peer peer = intent.getParcelableExtra("com.galsanix.droid2droid.Peer");
			String gameClassName = intent.getStringExtra("com.galsanix.droid2droid.GameClassName"); 
			Log.d("D2D", "Receiver INVITED " + gameClassName);
			Intent dialogIntent = new Intent(context, PromptDialog.class);
			dialogIntent.putExtra("title", "Invitation from " + peer.displayName);
			dialogIntent.putExtra("text", "Accept invitation from " + peer.displayName + "?");
			dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			dialogIntent.putExtra("choices", "Yes,No,Ignore");
			// Index 0 holds the accept broadcast and index 1 the decline broadcast, and both carry
			// the same Peer extra.
			PendingIntent[] actions = new PendingIntent[2];
			Intent accept = new Intent("com.galsanix.droid2droid.ACCEPT");
			accept.putExtra("com.galsanix.droid2droid.Peer", peer);
			accept.putExtra("com.galsanix.droid2droid.GameClassName", gameClassName);
			// The request code comes from the peer's phone number, so with FLAG_UPDATE_CURRENT a
			// newer invitation from that number replaces the extras of the earlier one. ACCEPT and
			// DECLINE share this code but have different actions, so they remain separate
			// PendingIntents.
			actions[0] = PendingIntent.getBroadcast(context, peer.phoneNumber.hashCode(), accept, PendingIntent.FLAG_UPDATE_CURRENT); 
			Intent decline = new Intent("com.galsanix.droid2droid.DECLINE");
			decline.putExtra("com.galsanix.droid2droid.Peer", peer);
			actions[1] = PendingIntent.getBroadcast(context, peer.phoneNumber.hashCode(), decline, PendingIntent.FLAG_UPDATE_CURRENT); 
			dialogIntent.putExtra("com.galsanix.droid2droid.Actions", actions);
			context.startActivity(dialogIntent);    	
		} else if (action.equals("com.galsanix.droid2droid.ACCEPT")) {
			String gameClassName = intent.getStringExtra("com.galsanix.droid2droid.GameClassName"); 
			Log.d("D2D", "Receiver ACCEPT " + gameClassName);
			// The reply goes out before the class lookup, so the inviter gets "ACCEPT
			// com.example.Game" even if that class fails to load here.
			replyMessage(context, intent, "ACCEPT " + gameClassName);
			Intent gameIntent;
			try {
				gameIntent = new Intent(context, Class.forName(gameClassName));
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
				return;
			}
			// The cast picks the putExtra(String, Parcelable) overload for the generic
			// getParcelableExtra result.
			gameIntent.putExtra("com.galsanix.droid2droid.Peer", (Parcelable) intent.getParcelableExtra("com.galsanix.droid2droid.Peer"));
			// A receiver has no activity task of its own, so the activity is started in a new
			// task.
			gameIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(gameIntent);
		} else if (action.equals("com.galsanix.droid2droid.DECLINE")) {
			replyMessage(context, intent, "DECLINE");
		}
		
	}

	/**
	 * Reads the Peer from the broadcast it is handling and asks PeerService to send the message
	 * over UDP when peer.onUdp is set, and over TCP otherwise; it never uses the SMS channel.
	 */
	void replyMessage(Context context, Intent intent, String message) {
		Peer peer = intent.getParcelableExtra("com.galsanix.droid2droid.Peer");
		Log.d("D2D", "Receiver.reply to peer " + peer + " w message: " + message);
		Intent r = new Intent(context, PeerService.class);
		r.putExtra("com.galsanix.droid2droid.Send", true);
		r.putExtra("com.galsanix.droid2droid.PhoneNumber", peer.phoneNumber);
		r.putExtra("com.galsanix.droid2droid.Text", message);
		r.putExtra("com.galsanix.droid2droid.Channel", peer.onUdp ? PeerService.UDP_CHANNEL : PeerService.TCP_CHANNEL);
		context.startService(r);		
	}

}
