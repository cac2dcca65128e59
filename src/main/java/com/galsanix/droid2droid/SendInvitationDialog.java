/*
 * Sends one peer an invitation to a game and waits for that peer to answer. Two PeerManager
 * listeners are registered before the sending thread starts, so even a fast reply finds them in
 * place. An ACCEPT from the invited number starts the game activity and closes the dialog. A
 * DECLINE shows a message and closes the dialog two seconds later. onDestroy closes the
 * PeerManager.
 */
package com.galsanix.droid2droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

public class SendInvitationDialog extends Activity {

	PeerManager peerManager;
	
	/**
	 * The handler is created with the activity, so handleMessage runs on the UI thread. The
	 * listener callbacks post through it to set the label text, and the activity finishes 2000 ms
	 * after the text is shown.
	 */
	Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			TextView tv = (TextView) findViewById(R.id.TextView01);
			tv.setText((CharSequence) msg.obj);
			postDelayed(new Runnable() {
				@Override
				public void run() {
					finish();
				}}, 2000);
		}
	};
	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_invitation_dialog);
		Intent intent = getIntent();
		final Peer peer = intent.getParcelableExtra("peer");
		final String gameClassName = intent.getStringExtra("gameClassName"); 
		setTitle(peer.displayName);
		peerManager = new PeerManager(this);
		peerManager.listenForMessage("ACCEPT", new PeerMessageListener.Stub() {
			@Override
			public void callback(String number, String text, int channel) {
				// Replies from any number other than the invited peer are ignored.
				if (!number.equals(peer.phoneNumber)) {
					Log.d("D2D", "ACCEPT from " + number + " expected " + peer.phoneNumber);
					return;
				}
				// A game-name mismatch is only logged, and the game launched is still this
				// dialog's own gameClassName.
				if (!text.equals(gameClassName)) {
					Log.d("D2D", "ACCEPT for game " + text + " expected " + gameClassName);
				}
				uiHandler.obtainMessage(0, "Accepted!").sendToTarget();
				Intent gameIntent;
				try {
					gameIntent = new Intent(SendInvitationDialog.this, Class.forName(gameClassName));
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
					return;
				}
				gameIntent.putExtra("com.galsanix.droid2droid.Peer", peer);
				startActivity(gameIntent);
				finish();
			}			
		});
		peerManager.listenForMessage("DECLINE", new PeerMessageListener.Stub() {
			@Override
			public void callback(String number, String text, int channel) {
				if (!number.equals(peer.phoneNumber)) {
					Log.d("D2D", "DECLINE from " + number + " expected " + peer.phoneNumber);
					return;
				}
				uiHandler.obtainMessage(0, "Declined!").sendToTarget();
			}			
		});
		// Sending on its own thread keeps onCreate from waiting on the PeerManager call.
		new Thread("invite") {
			public void run() {
				Log.d("D2D", "Send Invitation: " + peer.phoneNumber);
				peerManager.sendMessage(peer, "INVITE " + gameClassName);
				Log.d("D2D", "Invite sent: " + peer.phoneNumber);								
			}
		}.start();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		peerManager.close();
	}

}
