/*
 * Drives GameActivity against a phone at the relay. Touches are drawn locally in blue and must
 * reach the peer as POINT messages, while the peer's points are drawn in red. Clear wipes only the
 * local strokes and sends CLEAR to the peer, and a CLEAR from the peer wipes the rest. A BYE from
 * the peer, and later silence from it, each end the game with a toast. A landscape start is locked
 * to portrait with no PeerManager.
 */
package com.galsanix.droid2droid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameActivityTest extends PhoneCase
{
	/**
	 * ARGB ints as Bitmap.getPixel returns them: opaque blue for this phone's strokes, opaque red
	 * for the peer's, and white for a cleared board.
	 */
	static final int BLUE = 0xff0000ff, RED = 0xffff0000, WHITE = 0xffffffff;

	/**
	 * The Peer goes into the intent as an extra under this key, marked onTcp.
	 */
	GameActivity play() throws Exception {
		Peer alice = new Peer(ALICE, "Alice");
		alice.onTcp = true;
		return host.launch(new Intent(host.app, GameActivity.class).putExtra("com.galsanix.droid2droid.Peer", alice));
	}

	// A finger on the window, at board coordinates.
	static void touch(GameActivity game, int action, int x, int y) {
		// Adding the surface view's place in the window makes board point 10,20 land on pixel
		// 10,20 of the bitmap.
		int[] at = new int[2];
		game.surfaceView.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		game.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0));
	}

	// The points that reached the peer, however the sender grouped them.
	static String points(Host.Phone peer) {
		StringBuilder sb = new StringBuilder();
		// Joining the tails makes " DOWN 10,20 40,20" followed by " 80,20" read the same as one
		// line holding all three points.
		for (String line : peer.received)
			if (line.startsWith("FROM " + SELF + " POINT "))
				sb.append(line.substring(("FROM " + SELF + " POINT").length()));
		return sb.toString();
	}

	@Test
	public void drawsClearsAndWatchesThePeer() throws Exception {
		Host.Phone alice = new Host.Phone(ALICE);
		GameActivity game = play();
		// BEAT from the peer counts as a sign of life; the later game that gets no BEAT ends with
		// Lost connection.
		alice.send("SEND " + SELF + " BEAT");
		touch(game, MotionEvent.ACTION_DOWN, 10, 20);
		touch(game, MotionEvent.ACTION_MOVE, 40, 20);
		touch(game, MotionEvent.ACTION_MOVE, 80, 20);
		touch(game, MotionEvent.ACTION_UP, 80, 20);
		assertEquals(BLUE, game.tempBitmap.getPixel(30, 20));
		// DOWN marks where the stroke starts, and the move and up points follow as x,y pairs.
		assertTrue(host.runUntil(3000, () -> points(alice).equals(" DOWN 10,20 40,20 80,20")));
		alice.send("SEND " + SELF + " POINT DOWN 10,60 80,60");
		assertTrue(host.runUntil(3000, () -> game.tempBitmap.getPixel(30, 60) == RED));

		Host.click(game, "Clear");
		assertEquals(WHITE, game.tempBitmap.getPixel(30, 20));
		assertEquals(RED, game.tempBitmap.getPixel(30, 60));
		assertTrue(host.runUntil(3000, () -> alice.got("FROM " + SELF + " CLEAR") != null));
		alice.send("SEND " + SELF + " BEAT");
		alice.send("SEND " + SELF + " CLEAR");
		assertTrue(host.runUntil(3000, () -> game.tempBitmap.getPixel(30, 60) == WHITE));
		assertNotNull(alice.got("FROM " + SELF + " BEAT"));

		alice.send("SEND " + SELF + " BYE");
		assertTrue(host.runUntil(3000, () -> "Alice has left".equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.runUntil(3000, () -> host.find(GameActivity.class) == null));
		assertTrue(host.runUntil(3000, () -> alice.got("FROM " + SELF + " BYE") != null));

		// No BEAT is sent to this game, so within eight seconds it must report the lost connection
		// and finish.
		play();
		assertTrue(host.runUntil(8000, () -> ("Lost connection to Alice").equals(ShadowToast.getTextOfLatestToast())));
		assertTrue(host.runUntil(3000, () -> host.find(GameActivity.class) == null));

		// With the screen turned to landscape, the game must ask for portrait and leave
		// peerManager unset.
		RuntimeEnvironment.setQualifiers("+land");
		GameActivity turned = play();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, turned.getRequestedOrientation());
		assertNull(turned.peerManager);
	}
}
