/*
 * Lists reachable peers and receives invitations. onStart creates a PeerManager, registers INVITE
 * and DISPLAY listeners and an upgrade handler, and starts an updater thread that calls findPeers
 * every ten seconds. Each result is stored under peerLock, and message 1 then has the UI thread
 * rebuild the list adapter. Tapping a row opens SendInvitationDialog with that peer. prompt blocks
 * a background thread until PromptDialog's answer reaches onActivityResult, which wakes it through
 * promptLock. onStop stops the updater and closes and nulls peerManager, and updatePeers checks
 * for that null.
 */
package com.galsanix.droid2droid;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.util.Date;
import java.util.Map;
import java.util.Vector;

public class MainActivity extends Activity
{
	PeerManager peerManager;
	Map<String, Peer> peers;
	ListView lv;
	Thread updaterThread;
	/**
	 * Guards peers between the findPeers callback, which replaces it, and the UI thread, which
	 * copies its values.
	 */
	Object peerLock = new Object();
    boolean running = false; 
    int lastClickPos = -1;
    /**
     * Time in milliseconds of the last upgrade-available prompt, so that prompt appears at most
     * once an hour.
     */
    long lastPromptTime = 0; 
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("D2D","MainActivity.onCreate");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main);
		Log.d("D2D","MainActivity onCreate");

		lv = (ListView) findViewById(R.id.ListView01);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				Peer peer = ((PeerArrayAdapter)parent.getAdapter()).getPeer(pos);
				Log.d("D2D","onItemClick "+pos+" Peer: "+peer);
				Intent intent = new Intent(MainActivity.this,SendInvitationDialog.class);
				intent.putExtra("peer", peer);
				intent.putExtra("gameClassName", GameActivity.class.getName());
				startActivity(intent);
			}
        });

	}

	@Override
	public void onStart() {
		Log.d("D2D","MainActivity.onStart");
		super.onStart();
		peerManager = new PeerManager(this);
		
		// Runs on its own thread because the check may call prompt, which blocks until the dialog
		// answers.
		new Thread () {
			public void run() {
		        checkForMissingPhoneNumber();
			}
		}.start();

		peerManager.listenForMessage("INVITE", new PeerMessageListener.Stub() {
			public void callback(String from, String data, int type) {
				Peer peer = null;
				if (peers != null) {
					peer = peers.get(from);
				}
				// A sender not in the current map gets a Peer using the sender id as both number
				// and name, flagged with the channel the invite came on.
				if (peer == null) {
					peer = new Peer(from,from);
					if (type == PeerService.UDP_CHANNEL)
						peer.onUdp = true;
					else if (type == PeerService.TCP_CHANNEL)
						peer.onTcp = true;
				}
				sendBroadcast(new Intent("com.galsanix.droid2droid.INVITED")
						.putExtra("com.galsanix.droid2droid.Peer", peer)
						.putExtra("com.galsanix.droid2droid.GameClassName", data));
			}});
		
		peerManager.listenForMessage("DISPLAY", new PeerMessageListener.Stub() { 
			public void callback(String from, String data, int type) {
				displayToast(from+": "+data);
			}});
		
		peerManager.setUpgradeHandler(new PeerManager.UpgradeHandler() {
			public void handleUpgradeRequired(int newVersion) {
				// The activity finishes whatever the answer, since this version can no longer be
				// used.
				if (prompt("Upgrade Droid2Droid", "An upgrade is required.\nDownload upgrade now?"))
					upgradeTo(newVersion);
				finish();
			}
			public void handleUnavailable() {
				displayToast("This version is obsolete.  Please stay tuned for an upgrade.");
				finish();
			}
			public void handleUpgradeAvailable(int newVersion) {
				long now = new Date().getTime();
				// 3600 * 1000 ms is one hour; offers made sooner are ignored.
				if (now-lastPromptTime < 3600 * 1000)
					return;
				lastPromptTime = now;
				if (prompt("Upgrade Droid2Droid", "An upgrade is available.\nDownload upgrade now?"))
					upgradeTo(newVersion);
			}
		});

		running = true;
		
		updaterThread = new Thread ("updater") {
			public void run() {
				Log.d("D2D","Updater thread start");
				while (running) {
					updatePeers();
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						break;
					}
				}
				Log.d("D2D","Updater thread done");
			}
		};
		updaterThread.start();
		
	}
	
	void upgradeTo(int version) {
		Log.d("D2D", "Upgrading to "+version);
		// Opens a browser view on a download address with the version number placed in the file
		// name.
		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( "https://downloads.example/android/Click%20here%20to%20install.php?file=Droid2Droid."+version+".apk" ) );
		startActivity( browse );
	}

	public void checkForMissingPhoneNumber() {
		TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
		String line1Number = tm.getLine1Number();
		if (line1Number == null || line1Number.equals("")) {
			SharedPreferences prefs = getSharedPreferences("D2D", Context.MODE_PRIVATE);
			String num = prefs.getString("num", "");
			Log.d("D2D","Missing line 1 number; prefs num is "+num);
			if (num.equals(""))
				if (prompt("Verify Phone Number",
						"Your SIM card is missing its phone number.\n"
						+"Allow Droid2Droid to use SMS to verify your number?"))
					startActivityForResult(new Intent(this, PhoneNumDialog.class), 2);
		}
	}
	
	@Override
    public void onResume()
    {
		Log.d("D2D","MainActivity.onResume");
        super.onResume();
    }
	
	
	@Override
    public void onPause()
    {
		Log.d("D2D","MainActivity.onPause");
       super.onPause();
    }

	@Override
	public void onStop()
	{
		Log.d("D2D","MainActivity.onStop");
		super.onStop();
		
		// running is cleared before the interrupt so the updater does not loop again. peerManager
		// is then set to null so a later updatePeers call returns early.
		running = false;
		updaterThread.interrupt();
		peerManager.close();
		peerManager = null;
		
	}
	
	@Override
	public void onDestroy()
	{
		Log.d("D2D","MainActivity.onDestroy");
		super.onDestroy();
	}
	
	Object promptLock = new Object();
	String promptResult;
	
	Handler uiHandler = new Handler()
	{
		Toast toast;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.d("D2D","Toast: "+msg.obj.toString());
				if (toast == null)
					toast = Toast.makeText(MainActivity.this, "", Toast.LENGTH_LONG);
				else
					toast.cancel();
				toast.setText(msg.obj.toString());
				toast.show();
				break;

			// The adapter gets a Vector copy of the map's values, so a later map swap by the
			// callback does not change rows on screen.
			case 1:
				if (peers != null) {
					synchronized (peerLock) {
						lv.setAdapter(new PeerArrayAdapter(
								MainActivity.this, R.layout.list, 
								new Vector<Peer>(peers.values())
								));
					}
					lv.setSelection(1);
					lv.setSelected(true);
				}
				break;
				
			}
		}
	};
	
	void displayToast(String message) {
		uiHandler.obtainMessage(0, message).sendToTarget();
	}
	
	void updatePeers() {
		// Read into a local so a concurrent onStop nulling the field cannot cause a null call
		// between the check and findPeers.
		PeerManager peerManager = this.peerManager;
		if (peerManager == null)
			return;
		peerManager.findPeers(new PeerManager.FindPeersCallback() {
			public void callback(Map<String, Peer> peers) {
				synchronized (peerLock) {
					MainActivity.this.peers = peers;
					if (MainActivity.this.peers != null) {
						for (Peer peer : MainActivity.this.peers.values()) {
							Log.d("D2D","Received peer: "+peer);
						}
					}
				}
				uiHandler.obtainMessage(1).sendToTarget();
			}
		});
	}
	
	/**
	 * Starts one thread per known peer; each one refreshes the list when its ping returns. peers
	 * must already be set.
	 */
	void pingAll() {
		synchronized (peerLock) {
			for (final Peer peer : peers.values())
				pingPeerInThread(peer);
		}
	}
	
	void pingPeerInThread(final Peer peer) {
		new Thread() {
			public void run() {
				peerManager.pingPeer(peer);
				uiHandler.obtainMessage(1).sendToTarget();
			}
		}.start();
	}
	
	/**
	 * Only an exact "Yes" counts as true, so a null result from an interrupted wait gives false.
	 */
	boolean prompt(String title, String text) {
		return "Yes".equals(prompt(title, text, "Yes,No"));
	}
	
	// Blocks the calling thread until PromptDialog returns a choice.
	String prompt(String title, String text, String choices) {
		Log.d("D2D","prompt "+text+" -- "+choices);
		// The lock is held while the dialog is started, and onActivityResult needs the same lock,
		// so the notify cannot happen before wait has released the lock. onActivityResult runs on
		// the main thread, so calling this from there would never return.
		synchronized (promptLock) {
			Intent intent = new Intent(MainActivity.this, PromptDialog.class);
			intent.putExtra("title", title);
			intent.putExtra("text", text);
			intent.putExtra("choices", choices);
			Log.d("D2D","starting prompt acitivity");
			startActivityForResult(intent, 1);
			try {
				Log.d("D2D","waiting for prompt Lock");
				MainActivity.this.promptLock.wait();
			} catch (InterruptedException e) {
				Log.d("D2D","prompt interrupted");
				e.printStackTrace();
				return null;
			}
		}
		return promptResult;
	}

    /**
     * Request 1 stores the chosen text and wakes the thread waiting in prompt; request 2 shows the
     * number returned by PhoneNumDialog.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	Log.d("D2D","onActivityResult "+requestCode+","+resultCode+" , "+data.getStringExtra("choice"));
        switch (requestCode) {
        case 1:
			synchronized (promptLock) {
				promptResult = data.getStringExtra("choice");
				promptLock.notifyAll();
			}
        	break;
        case 2:
        	displayToast("Phone number is "+data.getStringExtra("num"));
        	break;
        }
    }
}
