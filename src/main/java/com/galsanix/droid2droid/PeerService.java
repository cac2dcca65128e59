/*
 * Runs as an Android bound service that sends text messages to other phones over UDP, TCP or SMS,
 * chosen by a channel constant, and passes received messages to listeners registered under the
 * message's first word. Clients bind with the PeerServiceInterface class name as the action and
 * call the binder, which forwards sends, pings and peer lookups to the three handlers that
 * onCreate builds, so onCreate must run before any binder call. The device's own number lives in
 * selfNum behind selfNumLock. It is filled from the phone line, from saved preferences or from a
 * WHOAMI/YOUARE exchange by SMS. A background thread checks published version numbers once a day;
 * when an upgrade is required, most binder calls return a failure value and the TCP and UDP
 * handlers are stopped.
 */
package com.galsanix.droid2droid;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.Contacts;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PeerService extends Service
{
	/**
	 * Number that WHOAMI requests are texted to; a YOUARE message only changes the self number
	 * when its sender contains this string.
	 */
	public static final String WHOAMI_AUTHORITY = "15555550100";
	
	PeerHandlerThread tcpHandler;
	PeerHandlerThread udpHandler;
	SmsHandler smsHandler;
	/**
	 * Cache from filtered phone number to contact display name, replaced on each getContacts call
	 * that finds rows and left unchanged when the query finds none.
	 */
	Hashtable<String, String> contacts;
	/**
	 * Used both as the notification id and as the PendingIntent request code, then incremented, so
	 * each invitation gets its own notification and broadcast intent instead of updating the last
	 * one.
	 */
	int notificationCount;
	ContentResolver contentResolver;
	NotificationManager notificationManager;
	Looper looper;
	Handler handler;
	int currentVersionCode = -1;
	/**
	 * Written by the version thread: the published maximum version code, or -1 when it could not
	 * be read.
	 */
	int latestVersionAvailable;
	boolean upgradeAvailable;
	/**
	 * Set by the version thread when the installed version is below the published minimum; six
	 * binder methods then return false, null or -1 without doing anything.
	 */
	boolean upgradeRequired;
	
	/**
	 * Channel codes taken by sendMessage and pingPeer; any other value gives false or -1.
	 */
	public final static int UDP_CHANNEL = 0;
	public final static int TCP_CHANNEL = 1;
	public final static int SMS_CHANNEL = 2;
	
	/**
	 * Maps a message header, the first word of a message, to its listeners; the same listener
	 * added twice is called twice per message.
	 */
	Hashtable<String, Vector<PeerMessageListener>> listeners = new Hashtable<String, Vector<PeerMessageListener>>();
	/**
	 * Guards selfNum, which getContacts reads to drop the own entry and which setSelfNumber, the
	 * preference listener and onCreate write.
	 */
	Object selfNumLock = new Object();
	String selfNum;
	
	public String getSelfNumber()
	{		
		synchronized(selfNumLock) {
			return selfNum;
		}
	}

	/**
	 * Stores the number and commits it to the D2D preferences under num. When that changes the
	 * stored value, the preference listener from onCreate reads it back, filters it and asks both
	 * network handlers to update their connection.
	 */
	void setSelfNumber(String newNumber)
	{
		synchronized(selfNumLock) {
			selfNum = newNumber;
			SharedPreferences settings = getSharedPreferences("D2D", Context.MODE_PRIVATE);
	        SharedPreferences.Editor editor = settings.edit();
	        editor.putString("num", newNumber);
	        editor.commit();
		}
	}
	
	/**
	 * Binder handed to clients in onBind; registerBuiltInListeners also calls it directly, so the
	 * service's own sends and registrations pass through the same upgradeRequired check.
	 */
	private final PeerServiceInterface.Stub binder = new PeerServiceInterface.Stub() {
		public boolean sendMessage(String phoneNumber, String text, int channel) {
			if (upgradeRequired)
				return false;
			Log.d("D2D", "PeerService send message to: " + phoneNumber + " text:" + text + " type:" + channel);
			if (channel == SMS_CHANNEL)
				return smsHandler.sendMessage(phoneNumber, text);
			else if (channel == TCP_CHANNEL)
				return tcpHandler.sendMessage(phoneNumber, text);
			else if (channel == UDP_CHANNEL)
				return udpHandler.sendMessage(phoneNumber, text);
			return false;
		}
		
		public boolean registerMessageListener(String messageType,
				PeerMessageListener ml) throws RemoteException {
			if (upgradeRequired)
				return false;
			// A list is created on the first registration for a type and is kept even after it
			// empties.
			Vector<PeerMessageListener> typeListeners = listeners.get(messageType);
			if (typeListeners == null) {
				typeListeners = new Vector<PeerMessageListener>();
				listeners.put(messageType, typeListeners);
			}
			typeListeners.add(ml);
			return true;
		}
		
		public boolean removeMessageListener(String messageType,
				PeerMessageListener ml) throws RemoteException {
			if (upgradeRequired)
				return false;
			Vector<PeerMessageListener> typeListeners = listeners.get(messageType);
			if (typeListeners != null) {
				// Returns true whenever a list exists for the type, whether or not ml was in it.
				typeListeners.remove(ml);
				return true;
			}
			return false;
		}
		
		// Merges TCP and UDP results by phone number, TCP first. A number found on both keeps the
		// TCP Peer, gains onUdp and takes the lower ping time, where -1 means none yet. Example:
		// TCP 120 and UDP 80 gives 80, TCP -1 and UDP 80 gives 80, TCP 50 and UDP 80 keeps 50.
		public Map<String, Peer> findPeers() {
			if (upgradeRequired)
				return null;
			Hashtable<String, String> contacts = getContacts();
			
			List<Peer> tcpPeers = tcpHandler.findPeers(contacts);
			List<Peer> udpPeers = udpHandler.findPeers(contacts);
			
			Hashtable<String, Peer> peers = new Hashtable<String, Peer>();
			for (Peer p : tcpPeers)
				peers.put(p.phoneNumber, p);
			for (Peer p : udpPeers) {
				Peer existingPeer = peers.get(p.phoneNumber);
				if (existingPeer == null) {
					peers.put(p.phoneNumber, p);
				} else {
					existingPeer.onUdp = true;
					if (existingPeer.pingTime == -1 || existingPeer.pingTime > p.pingTime)
						existingPeer.pingTime = p.pingTime;
				}
			}
			
			return peers;
		}
		
		public int pingPeer(String number, int channel) {
			if (upgradeRequired)
				return -1;
			Log.d("D2D", "Service pingPeer " + number + " , " + channel);
			if (channel == TCP_CHANNEL)
				return tcpHandler.pingPeer(number);
			else if (channel == UDP_CHANNEL)
				return udpHandler.pingPeer(number);
			else if (channel == SMS_CHANNEL)
				return smsHandler.pingPeer(number);
			else
				return -1;
		}
		
		public boolean isUpgradeAvailable() {
			return upgradeAvailable;
		}
		
		public boolean isUpgradeRequired() {
			return upgradeRequired;
		}
		
		public int getLatestVersionAvailable() {
			return latestVersionAvailable;
		}
		
		// Texts WHOAMI with the current self number to WHOAMI_AUTHORITY. It then blocks the
		// calling thread for up to 30 seconds until the YOUARE listener stores an answer and
		// notifies whoamiLock.
		public String discoverSelfNumber() {
			if (upgradeRequired)
				return null;
			sendMessage(WHOAMI_AUTHORITY, "WHOAMI " + selfNum, SMS_CHANNEL);
			synchronized (whoamiLock) {
				try {
					// wait returns silently on timeout, so success is judged by whether selfNum
					// still carries the EMEI prefix of the device-id fallback.
					whoamiLock.wait(30000);
					if (selfNum.startsWith("EMEI"))
						return null;
				} catch (InterruptedException e) {
					return null;
				}
				return selfNum;
			}
		}
	};
	Object whoamiLock = new Object();
	/**
	 * Daily version-check loop, started by onCreate and interrupted by onDestroy.
	 */
	Thread versionThread;
	// SharedPreferences holds its listeners weakly: this reference keeps the one onCreate registers.
	SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
	
	/**
	 * Registers the INVITE, WHOAMI and YOUARE handlers. onCreate calls this before the version
	 * thread starts, so upgradeRequired is still false and registration succeeds.
	 */
	void registerBuiltInListeners()
	{
		try {
			// The text after INVITE is the game class name. Tapping the notification broadcasts an
			// INVITED intent carrying a Peer for the sender and that class name. A UDP invitation
			// marks the peer onUdp; any other channel, SMS included, marks it onTcp.
			binder.registerMessageListener("INVITE", new PeerMessageListener.Stub() {
				public void callback(String phoneNumber, String gameClassName, int channel) {
					String displayName = getContactName(phoneNumber);
					Intent intent = new Intent("com.galsanix.droid2droid.INVITED");
					Peer peer = new Peer(phoneNumber, displayName);
					if (channel == UDP_CHANNEL)
						peer.onUdp = true;
					else
						peer.onTcp = true;
					Log.d("D2D", "Sending invitation for " + gameClassName);
					intent.putExtra("com.galsanix.droid2droid.Peer", peer);  
					intent.putExtra("com.galsanix.droid2droid.GameClassName", gameClassName);

					Notification notification = new Notification(R.drawable.icon, "Invitation from " + displayName, System.currentTimeMillis());
					notification.contentIntent = PendingIntent.getBroadcast(PeerService.this, notificationCount, intent, PendingIntent.FLAG_UPDATE_CURRENT);
					// Auto-cancel removes the notification once it is tapped.
					notification.flags = notification.flags | Notification.FLAG_AUTO_CANCEL;
					notification.defaults |= Notification.DEFAULT_ALL;
					RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notification);
			        contentView.setTextViewText(R.id.TextView01, "Invitation from " + displayName);
			        notification.contentView = contentView;
					
					notificationManager.notify(notificationCount++, notification);
				}
			});
			// Answering side of self-number discovery: only an SMS whose text starts with EMEI is
			// answered. The reply is YOUARE plus the sender's SMS number, sent once by SMS to that
			// number and once over TCP addressed to the EMEI id in the text.
			binder.registerMessageListener("WHOAMI", new PeerMessageListener.Stub() {
				public void callback(String phoneNumber, String text, int channel) {
					if (channel == SMS_CHANNEL && text.startsWith("EMEI")) {
						try {
							binder.sendMessage(phoneNumber, "YOUARE " + phoneNumber, SMS_CHANNEL);
							binder.sendMessage(text, "YOUARE " + phoneNumber, TCP_CHANNEL);
						} catch (RemoteException e) {
							e.printStackTrace();
						}
					}
				}
			});
			binder.registerMessageListener("YOUARE", new PeerMessageListener.Stub() {
				public void callback(String phoneNumber, String text, int channel) {
					// Only replies whose sender contains WHOAMI_AUTHORITY are applied; others are
					// ignored.
					if (phoneNumber.contains(WHOAMI_AUTHORITY)) {
						setSelfNumber(text);
						synchronized (whoamiLock) {
							whoamiLock.notifyAll();
						}
					}
				}
			});
		} catch (RemoteException e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * Reads every phone entry from the legacy Contacts.Phones provider, sorted by name, and
	 * rebuilds the contacts cache without the device's own number. It returns null and keeps the
	 * old cache when there are no rows.
	 */
	Hashtable<String, String> getContacts() {
		String[] cols = {
			"number_key",
			"display_name"
		};
		Cursor cur = contentResolver.query(Contacts.Phones.CONTENT_URI, cols, null, null, "display_name");
        if (!cur.moveToFirst()) {
        	cur.close();
        	return null;
        }
        
        contacts = new Hashtable<String, String>(cur.getCount());
        
        int numberField = cur.getColumnIndex("number_key");
        int nameField = cur.getColumnIndex("display_name");
        String selfNum = getSelfNumber();
        do {
        	String name = cur.getString(nameField);
        	String number = cur.getString(numberField);
        	// number_key holds the digits in reverse order
        	number = filterPhoneNumber(new StringBuilder(number).reverse().toString());
        	// Inside a do-while, continue jumps to the moveToNext test, so skipping the own number
        	// still advances the cursor.
        	if (number.equals(selfNum))
        		continue;
        	contacts.put(number, name); 
        } while (cur.moveToNext());
        
        cur.close();
        
        return contacts;
	}

	/**
	 * Loads the cache lazily while it is empty and returns the number itself when no contact
	 * matches.
	 */
	String getContactName(String phoneNumber) {
        if (contacts == null)
        	contacts = getContacts();
        String name = contacts != null ? contacts.get(phoneNumber) : null;
        if (name != null)
        	return name;
		return phoneNumber;
	}

	/**
	 * Normalizes a number: EMEI-prefixed ids pass unchanged, anything else keeps only its digits,
	 * and a 10-digit result that fits the pattern gets a leading 1. Example: (212) 555-0142
	 * becomes 2125550142, matches and returns 12125550142; 1-212-555-0142 already has 11 digits
	 * and also gives 12125550142.
	 */
	public static String filterPhoneNumber(String phoneNumber) {
		if (phoneNumber.startsWith("EMEI"))
			return phoneNumber;
		StringBuilder filteredNum = new StringBuilder();
		StringCharacterIterator iter = new StringCharacterIterator(phoneNumber);
		for (char c = iter.first(); c != CharacterIterator.DONE; c = iter.next())
			if (c >= '0' && c <= '9')
				filteredNum.append(c);
		String result = filteredNum.toString();
		if (result.length() == 10 && result.matches("[2-9][0-8][0-9][2-9][0-9]{6}"))
			return "1" + result;
		else
			return result;
	}
	
	/**
	 * Splits off the header word and calls each listener for it with the rest of the message.
	 * Example: INVITE com.x.Game gives header INVITE and text com.x.Game; a bare WHOAMI, or WHOAMI
	 * followed by one space, gives null text.
	 */
	public void handleReceivedMessage(String phoneNumber, String message, int channel) {
		Log.d("D2D", "Service HandleReceivedMessage: " + phoneNumber + ": " + message + " type: " + channel);
		String[] parts = message.split(" ", 2);
		Vector<PeerMessageListener> typeListeners = listeners.get(parts[0]);
		if (typeListeners != null && typeListeners.size() > 0) {
			String nonHeaderText = null;
			if (message.length() > (parts[0].length() + 1))
				nonHeaderText = message.substring(parts[0].length() + 1);
			Log.d("D2D", "service found " + typeListeners.size() + " listeners for " + parts[0]);
			// Iterates a copy so that removing a listener after a failed call does not disturb the
			// loop.
			for (PeerMessageListener l : new Vector<PeerMessageListener>(typeListeners)) {
				try {
					l.callback(phoneNumber, nonHeaderText, channel);
				} catch (RemoteException e) {
					// A RemoteException drops that listener, so later messages skip it.
					typeListeners.remove(l);
					e.printStackTrace();
				}
			}
		} else {
			Log.d("D2D", "service found no listeners for " + parts[0]);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("D2D", "Service onBind " + intent.getAction());
		// Other actions get null, so only binds that name this interface succeed.
		return PeerServiceInterface.class.getName().equals(intent.getAction()) ? binder : null;
	}

	/**
	 * The self number is settled before the TCP and UDP handlers are created. The version thread
	 * starts last because it may call stop on both handlers.
	 */
	@Override
	public void onCreate()
	{
		Log.d("D2D", "PeerService.onCreate ---------------------");
		notificationCount = 0;
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Background looper for the contacts observer's callbacks; onDestroy quits it.
		HandlerThread thread = new HandlerThread("PeerService");
		thread.start();
		looper = thread.getLooper();
		handler = new Handler(looper);

		registerBuiltInListeners();
		
		SharedPreferences settings = getSharedPreferences("D2D", Context.MODE_PRIVATE);
		settings.registerOnSharedPreferenceChangeListener(prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Log.d("D2D", "Prefs change: " + key);
				if (key.equals("num")) {
					synchronized(selfNumLock) {
						selfNum = sharedPreferences.getString(key, selfNum);
						if (selfNum != null) {
							selfNum = filterPhoneNumber(selfNum);
							Log.d("D2D", "New Prefs self number: " + selfNum);
							udpHandler.updateConnection();
							tcpHandler.updateConnection();
						}
					}
				}
			}
		});
		
        // The self number comes from the SIM line number, else the number saved in preferences,
        // else EMEI plus the device id, and it is filtered in every case.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        synchronized(selfNumLock) {
	        selfNum = tm.getLine1Number();
	        if (selfNum == null || selfNum.equals("")) {
	        	selfNum = settings.getString("num", "");
		        if (selfNum.equals(""))
		        	selfNum = "EMEI" + tm.getDeviceId();
	        }
	        selfNum = filterPhoneNumber(selfNum);
        }
		
        tcpHandler = new TcpIpServerHandlerThread(this);
		tcpHandler.start();
		
		udpHandler = new UdpHandlerThread(this);
		udpHandler.start();
		
		smsHandler = new SmsHandler(this);
		
		// getContacts queries through this resolver.
		contentResolver = getContentResolver();
		
		// The observer only logs changes; the contacts cache is not refreshed here.
		contentResolver.registerContentObserver(Contacts.Phones.CONTENT_URI, true, new ContentObserver(handler) {
			@Override
			public void onChange(boolean selfChange) {
				Log.d("D2D", "Content change " + selfChange);
			}
		});
		
		// Reads the installed versionCode once, then each day fetches the published maximum and
		// minimum; -1 from either means unknown and imposes nothing. Example: installed 5, max 7,
		// min 6 sets upgradeAvailable and upgradeRequired and stops TCP and UDP; installed 6 with
		// the same values only sets upgradeAvailable.
		versionThread = new Thread() {
			public void run() {
				PackageManager packageManager = getPackageManager();
				int currentVersionCode;
		        try {
		        	PackageInfo pi = packageManager.getPackageInfo(getPackageName(), 0);
					currentVersionCode = pi.versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					// Without the installed version there is nothing to compare, so the thread
					// ends.
					return;
				}
		        while (true) {
			        int maxVersion = getVersion("http://updates.example/android/d2d/maxversion.txt");
			        int minVersion = getVersion("http://updates.example/android/d2d/minversion.txt");
			        Log.d("D2D", "Versions min: " + minVersion + " max: " + maxVersion + " curent: " + currentVersionCode);
			        latestVersionAvailable = maxVersion;
			        if (maxVersion == -1 || currentVersionCode >= maxVersion)
			        	upgradeAvailable = false;
			        else
			        	upgradeAvailable = true;
			        if (minVersion == -1 || currentVersionCode >= minVersion) {
			        	upgradeRequired = false;
			        } else {
			        	upgradeRequired = true;
			        	tcpHandler.stop();
			        	udpHandler.stop();
			        }
			        
			        try {
						// 24 hours in milliseconds, 86,400,000; the interrupt from onDestroy ends
						// the thread here.
						sleep(1000 * 60 * 60 * 24);
					} catch (InterruptedException e) {
						e.printStackTrace();
						return;
					}
		        }
			}
		};
		versionThread.start();
	}
	
	/**
	 * A failed fetch yields an empty string, which fails to parse, so any network or format
	 * problem returns -1.
	 */
	public static final int getVersion(final String url) {
		String vstr = loadURL(url).trim();
		try {
			return Integer.parseInt(vstr);
		} catch (NumberFormatException e) {
			return -1;
		}
	}
	
    /**
     * Returns the whole response body with a newline after each line, or an empty string on any
     * I/O error.
     */
    public static final String loadURL(final String url){
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            urlConnection.connect();
            BufferedReader bufReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()), 512);
            StringBuilder result = new StringBuilder();
            String line;
            while ((line = bufReader.readLine()) != null) {
                result.append(line + "\n");
            }
            bufReader.close();
            return result.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

	/**
	 * Handles two requests that can share one intent. The source and text extras are passed to
	 * smsHandler.handleMessage. A true Send flag sends Text to PhoneNumber on Channel through the
	 * binder, so a missing Channel reads as 0, the UDP channel.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		Bundle extras = intent != null ? intent.getExtras() : null;
		if (extras != null) {
			StringBuilder sb = new StringBuilder();
			for (String key : extras.keySet()) {
				sb.append(" " + key);
			}
			Log.d("D2D", "Service onstart: " + startId + " : " + sb.toString());

			String source = extras.getString("source");
			String message = extras.getString("text");
			if (source != null && message != null)
				smsHandler.handleMessage(source, message);
			
			if (extras.getBoolean("com.galsanix.droid2droid.Send")) {
				try {
					binder.sendMessage(extras.getString("com.galsanix.droid2droid.PhoneNumber"),
									   extras.getString("com.galsanix.droid2droid.Text"),
									   extras.getInt("com.galsanix.droid2droid.Channel"));
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
		} else {
			Log.d("D2D", "Service onstart null");
		}
	}
	
	@Override
	public void onDestroy() {
		Log.d("D2D", "Service onDestroy -------------------");
		// Quitting the looper stops the observer's thread; the interrupt ends the version thread's
		// sleep.
		looper.quit();
		if (tcpHandler != null)
			tcpHandler.close();
		if (udpHandler != null)
			udpHandler.close();
		versionThread.interrupt();
	}
}
