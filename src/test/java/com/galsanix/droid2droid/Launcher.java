/*
 * Runs the app on Robolectric as a live session rather than a check. It reads contacts from a file
 * of number-and-name lines, sets up a Host and PeerService, opens MainActivity and keeps the
 * looper going for a set number of seconds. Each time the list's rows differ from the last set
 * printed, they are printed again. At the end the decor view is drawn into a PNG file. Every
 * setting comes from a system property with a default.
 */
package com.galsanix.droid2droid;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The start: Robolectric is the phone, and this plays the host's part for the app's main screen,
 * printing the list's rows as they change and saving a picture of the screen at the end.
 * Run: mvn test -Dtest=Launcher [-Dseconds=40] [-Dnumber=15551230000] [-Dcontacts=stubs/contacts.txt]
 *      [-DupdatePort=3480] [-Dpicture=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher
{
	@Test
	public void start() throws Exception {
		Map<String, String> addressBook = new LinkedHashMap<String, String>();
		for (String line : Files.readAllLines(Paths.get(System.getProperty("contacts", "stubs/contacts.txt")))) {
			// Splits at the first space only, so a name may hold spaces: "15551230001 Front Desk"
			// gives the key 15551230001 and the name "Front Desk". Lines with no space, blank ones
			// included, are skipped.
			String[] fields = line.trim().split(" ", 2);
			if (fields.length == 2)
				addressBook.put(fields[0], fields[1]);
		}
		Host host = new Host(System.getProperty("number", "15551230000"), addressBook, Integer.getInteger("updatePort", 3480));
		host.startService();
		MainActivity main = host.launch(MainActivity.class);
		final List<List<String>> shown = new ArrayList<List<String>>();
		// shown holds one list inside a final container so the lambda can replace it; because it
		// starts empty, an empty list at the start is not printed.
		shown.add(new ArrayList<String>());
		host.runUntil(Integer.getInteger("seconds", 40) * 1000L, () -> {
			List<String> rows = Host.rows(main.lv);
			if (!rows.equals(shown.get(0))) {
				System.out.println("List (name | number | ping | WiFi):" + (rows.isEmpty() ? " empty" : ""));
				for (String row : rows)
					System.out.println("  " + row);
				shown.set(0, rows);
			}
			// Returning false makes runUntil keep going for the full time.
			return false;
		});
		View screen = main.getWindow().getDecorView();
		// The bitmap is ARGB_8888 at the decor view's own size; the NATIVE graphics mode is what
		// lets draw produce real pixels.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		String file = System.getProperty("picture", "target/screen.png");
		try (OutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality argument has no effect.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Saved the screen to " + file);
	}
}
