package com.galsanix.droid2droid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Robolectric leaves to its caller, for the launcher and the tests alike:
 * permissions, the SIM's number, the address book, settings that point at this machine, the bound
 * PeerService, and handing on the activities and service intents that the app starts.
 */
class Host
{
	/**
	 * Static because Robolectric creates AddressBook itself; each Host replaces the map.
	 */
	static Map<String, String> addressBook = new HashMap<String, String>();

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<PeerService> service;
	PeerServiceInterface binder;
	final List<ActivityController<? extends Activity>> activities = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Each activity maps to the one launched last before it, which receives its result.
	 */
	final Map<Activity, Activity> parents = new HashMap<Activity, Activity>();
	final List<Intent> external = new ArrayList<Intent>();
	/**
	 * Keyed by identity: a result is delivered only when the finishing activity's getIntent() is
	 * the very Intent that was started for a result.
	 */
	final Map<Intent, Integer> requestCodes = new IdentityHashMap<Intent, Integer>();
	int startId;

	// addressBook maps numbers to names; the update server is looked for on this machine at updatePort.
	Host(String selfNumber, Map<String, String> addressBook, int updatePort) throws Exception {
		// Grants every permission the manifest requests, so no permission check fails.
		String[] permissions = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
		shadowOf(app).grantPermissions(permissions);
		ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(TelephonyManager.class));
		sim.setLine1Number(selfNumber);
		sim.setDeviceId("490154203237518");
		Host.addressBook = addressBook;
		Robolectric.buildContentProvider(AddressBook.class).create("contacts");
		app.getSharedPreferences("D2D", 0).edit().putString("server", "127.0.0.1").putString("broadcast", "127.0.0.1").commit();
		// All HTTP requests go through a proxy on this machine, so the update server at updatePort
		// answers whatever host the app names.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(updatePort));
	}

	PeerService startService() {
		service = Robolectric.buildService(PeerService.class).create();
		// onBind is called directly, and the same binder is registered below, so bindService from
		// a PeerManager gets it too.
		binder = PeerServiceInterface.Stub.asInterface(service.get().onBind(new Intent(PeerServiceInterface.class.getName())));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PeerService.class), binder.asBinder());
		return service.get();
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		// The parent is the last activity launched, even one that is finishing.
		Activity parent = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(
				Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
		activities.add(c);
		parents.put(c.get(), parent);
		return (T) c.get();
	}

	<T extends Activity> T launch(Class<T> cls) throws ClassNotFoundException {
		return launch(new Intent(app, cls));
	}

	@SuppressWarnings("unchecked")
	<T extends Activity> T find(Class<T> cls) {
		// First match in launch order; one that is finishing counts as gone even before step()
		// destroys it.
		for (ActivityController<? extends Activity> c : activities)
			if (cls.isInstance(c.get()) && !c.get().isFinishing())
				return (T) c.get();
		return null;
	}

	// Keeps the main looper going, as a phone does, until the condition holds or the time is up.
	boolean runUntil(long millis, BooleanSupplier condition) throws Exception {
		// Wall-clock deadline. Each pass sleeps 20 ms and advances the looper 20 ms, so real
		// threads and posted work both get time. A condition that already holds returns true
		// without a step.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			// Returns false rather than throwing; callers wrap it in assertTrue.
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(20);
			step();
		}
		return true;
	}

	void run(long millis) throws Exception {
		// The condition is never true, so this always runs the whole time.
		runUntil(millis, () -> false);
	}

	void step() throws Exception {
		// The looper goes first, so whatever it starts is handed on in the same step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null)
			if (service != null)
				service.withIntent(i).startCommand(0, ++startId);
		ShadowActivity.IntentForResult r;
		// Read before the started activities are launched, so an Intent's request code is known by
		// the time its activity finishes.
		while ((r = shadowOf(app).getNextStartedActivityForResult()) != null)
			requestCodes.put(r.intent, r.requestCode);
		while ((i = shadowOf(app).getNextStartedActivity()) != null) {
			// An intent with no component leaves the app; it is only kept in external.
			if (i.getComponent() == null)
				external.add(i);
			else
				launch(i);
		}
		// Iterates a copy, because finished controllers are removed inside the loop.
		for (ActivityController<? extends Activity> c : new ArrayList<ActivityController<? extends Activity>>(activities)) {
			Activity a = c.get();
			if (!a.isFinishing())
				continue;
			activities.remove(c);
			c.pause().stop().destroy();
			Activity parent = parents.remove(a);
			Integer requestCode = requestCodes.remove(a.getIntent());
			// A negative request code marks a plain start, which gets no result.
			if (parent != null && requestCode != null && requestCode >= 0)
				shadowOf(parent).callOnActivityResult(requestCode, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		}
	}

	// The network's part: a data SMS to port 3479 from that number, delivered as DATA_SMS_RECEIVED with an SMS-DELIVER pdu.
	void sms(String from, String text) {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		pdu.write(0); // no SMSC address
		pdu.write(0x44); // SMS-DELIVER, with a user data header
		// The address length counts digits, not bytes: 11 for 15551230001.
		pdu.write(from.length());
		pdu.write(0x91); // international number, digits in swapped nibbles
		// Digits go in pairs, second digit in the high nibble, with 0xf padding an odd count:
		// 15551230001 becomes 51 55 21 03 00 f1. The number must hold digits only.
		for (int i = 0; i < from.length(); i += 2)
			pdu.write((i + 1 < from.length() ? from.charAt(i + 1) - '0' : 0xf) << 4 | from.charAt(i) - '0');
		pdu.write(0); // protocol
		pdu.write(4); // 8-bit data
		pdu.writeBytes(new byte[] { 0x62, 0x21, 0x21, 0x00, 0x00, 0x00, 0x00 }); // time stamp
		byte[] data = text.getBytes();
		// One byte for the 7 header bytes plus the text, so the text must stay within 133 bytes,
		// the 140 of one 8-bit message less the header.
		pdu.write(7 + data.length);
		// Header length 6, then element 5 of length 4: destination and source port 0x0d97, which
		// is 3479.
		pdu.writeBytes(new byte[] { 6, 5, 4, 0x0d, (byte) 0x97, 0x0d, (byte) 0x97 }); // ports 3479
		pdu.writeBytes(data);
		// A phone's intent also carries sms://localhost:3479, but Robolectric's manifest receivers match no data.
		app.sendBroadcast(new Intent("android.intent.action.DATA_SMS_RECEIVED").putExtra("pdus", new Object[] { pdu.toByteArray() }));
	}

	// The list's rows as they show: name | number | ping | WiFi mark, or - where it is not shown.
	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<String>();
		// With no adapter yet the list is empty.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// No convertView is passed, so every row is built afresh.
			View v = list.getAdapter().getView(i, null, list);
			rows.add(((TextView) v.findViewById(R.id.TextView01)).getText() + " | " + ((TextView) v.findViewById(R.id.TextView02)).getText()
					+ " | " + ((TextView) v.findViewById(R.id.TextView05)).getText()
					+ " | " + (v.findViewById(R.id.LinearLayout03).getVisibility() == View.VISIBLE ? "WiFi" : "-"));
		}
		return rows;
	}

	// Clicks the button with that text, as a finger would.
	static boolean click(Activity a, String text) {
		return click(a.getWindow().getDecorView(), text);
	}

	/**
	 * Depth first. The first Button whose text matches exactly is clicked; false means none
	 * matched, or its click had no listener.
	 */
	static boolean click(View v, String text) {
		if (v instanceof Button && ((Button) v).getText().toString().equals(text))
			return v.performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (click(((ViewGroup) v).getChildAt(i), text))
				return true;
		return false;
	}

	// A datagram from another phone on the local network to the app's port 3479.
	static void datagram(DatagramSocket from, String text) {
		try {
			from.send(new DatagramPacket(text.getBytes(), text.length(), InetAddress.getLoopbackAddress(), 3479));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	// Starts a stand-in from stubs/ as its own program and waits for its first line.
	static Process stub(String... command) throws IOException {
		List<String> args = new ArrayList<String>();
		// The running JVM's java launcher, given a single source file as its first argument.
		args.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		for (String c : command)
			args.add(c);
		final Process p = new ProcessBuilder(args).redirectErrorStream(true).start();
		final BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Blocks until the process prints a line; one that never prints stops the caller here.
		System.out.println("stub: " + out.readLine());
		// Keeps draining the output so the process never stalls on a full pipe.
		Thread pump = new Thread() {
			public void run() {
				try {
					for (String line; (line = out.readLine()) != null; )
						System.out.println("stub: " + line);
				} catch (IOException e) {
				}
			}
		};
		pump.setDaemon(true);
		pump.start();
		// Killed when the JVM exits, even if no test destroys it.
		Runtime.getRuntime().addShutdownHook(new Thread(p::destroy));
		return p;
	}

	/** The contacts provider: Contacts.Phones rows from the address book, number_key holding the digits reversed. */
	public static class AddressBook extends ContentProvider
	{
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			// Every query returns every entry; the selection, its arguments and the sort order are
			// ignored.
			MatrixCursor cursor = new MatrixCursor(projection);
			for (Map.Entry<String, String> e : addressBook.entrySet()) {
				Object[] row = new Object[projection.length];
				for (int i = 0; i < projection.length; i++)
					row[i] = projection[i].equals("number_key") ? new StringBuilder(e.getKey()).reverse().toString() : e.getValue();
				cursor.addRow(row);
			}
			return cursor;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	/** Another phone at the relay: registers its number, answers the relay's PING, and keeps what it receives. */
	static class Phone extends Thread
	{
		Socket socket;
		PrintStream out;
		/**
		 * Copy-on-write, because the reader thread adds lines while tests read them.
		 */
		List<String> received = new CopyOnWriteArrayList<String>();

		Phone(String number) throws IOException {
			// The relay listens on this machine at 3479.
			socket = new Socket("127.0.0.1", 3479);
			out = new PrintStream(socket.getOutputStream(), true);
			// Daemon, so an open socket never keeps the JVM alive. It starts before HELLO, so a
			// PING that follows is answered.
			setDaemon(true);
			start();
			send("HELLO " + number);
		}

		void send(String line) {
			out.println(line);
		}

		public void run() {
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
				for (String line; (line = in.readLine()) != null; ) {
					// PING is answered and not kept, so received holds only lines from the relay's
					// other traffic.
					if (line.equals("PING"))
						send("PONG");
					else
						received.add(line);
				}
			} catch (IOException e) {
			}
		}

		// The first line received that starts with the prefix, or null.
		String got(String prefix) {
			for (String line : received)
				if (line.startsWith(prefix))
					return line;
			return null;
		}
	}
}
