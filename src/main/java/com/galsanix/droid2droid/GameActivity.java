/*
 * Shared two-device drawing screen. Local touches are drawn in blue onto an off-screen 500x500
 * bitmap and queued as text points, and a sender thread batches those points into "POINT" messages
 * for the peer. Incoming POINT messages are drawn in red onto the same bitmap, and each change is
 * copied to the SurfaceView through updateSurface. A heartbeat thread sends "BEAT" every second
 * and closes the screen when none has arrived for over five seconds, while "CLEAR" and "BYE"
 * messages erase the peer's strokes or close the screen. When created outside portrait, the
 * activity only requests portrait and sets wrongOrientation; every lifecycle method then returns
 * early, because none of the peer setup was done.
 */
package com.galsanix.droid2droid;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

public class GameActivity extends Activity
{
	/**
	 * USER_ME and USER_OTHER index paints, lastDrawX and lastDrawY, so each side keeps its own
	 * color and pen position.
	 */
	static public final int USER_ME = 0;
	static public final int USER_OTHER = 1;
	/**
	 * Holds "x,y" or "DOWN x,y" tokens, capped at 4096; offer drops a point when the queue is full
	 * instead of blocking the touch thread.
	 */
	ArrayBlockingQueue<String> pointQueue;
	Peer peer;
	PeerManager peerManager;
	boolean wrongOrientation;
	boolean running;
	Thread heartbeatThread;
	/**
	 * Milliseconds of the last BEAT received; it is seeded in onCreate so the five-second timeout
	 * counts from startup.
	 */
	long lastBeatTime;
	Thread senderThread;
	Paint paints[];
	Bitmap tempBitmap;
	Canvas tempCanvas;
	/**
	 * The pen position is kept per user, so strokes from the two sides can interleave without
	 * being joined to each other.
	 */
	int lastDrawX[] = new int[2];
	int lastDrawY[] = new int[2];
	Surface surface;
	SurfaceHolder surfaceHolder;
	SurfaceView surfaceView;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Log.d("D2D", "GameActivity.onCreate");
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.game);
		lastBeatTime = new Date().getTime();
		pointQueue = new ArrayBlockingQueue<String>(4096);

        Resources res = this.getResources();
        Configuration config = res.getConfiguration();

        // In any non-portrait orientation this only asks for portrait and sets the flag, leaving
        // peerManager, peer and the bitmap unset.
        if(config.orientation != Configuration.ORIENTATION_PORTRAIT)  {
             this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
             wrongOrientation = true;
        }else{
        	peerManager = new PeerManager(this);
        	
    		peer = getIntent().getParcelableExtra("com.galsanix.droid2droid.Peer");
    		surfaceView = (SurfaceView) findViewById(R.id.SurfaceView01);
    		surfaceHolder = surfaceView.getHolder();
    		surfaceHolder.addCallback(new SurfaceHolder.Callback() {
				public void surfaceChanged(SurfaceHolder holder, int format,
						int width, int height) {
				}

				public void surfaceCreated(SurfaceHolder holder) {
					// A new surface starts blank, so the existing bitmap is pushed to it straight
					// away.
					surface = surfaceHolder.getSurface();
					updateSurface();
				}

				public void surfaceDestroyed(SurfaceHolder holder) {
					// With surface null, updateSurface skips drawing until the surface is created
					// again.
					surface = null;
				}
    		});

    		Log.d("D2D",surfaceView.getWidth()+","+surfaceView.getHeight());
    		
			// The canvas is a fixed 500x500 and starts white; strokes beyond those bounds are
			// clipped. The white fill is also the color that clear restores.
			tempBitmap = Bitmap.createBitmap(500, 500, Bitmap.Config.ARGB_8888);
			tempCanvas = new Canvas(tempBitmap);
			tempCanvas.drawARGB(255, 255, 255, 255);
			paints = new Paint[2];
			paints[USER_ME] = new Paint(0);
			paints[USER_ME].setARGB(255, 0, 0, 255);
			paints[USER_OTHER] = new Paint(0);
			paints[USER_OTHER].setARGB(255, 255, 0, 0);
	        
			Button clearButton = (Button) findViewById(R.id.Button01);
			clearButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// CLEAR tells the peer to erase its red copy of these strokes, then the blue
					// originals are erased here, so both screens drop the same lines.
					peerManager.sendMessage(peer, "CLEAR");
					clear(GameActivity.USER_ME);		
				}
			});

			surfaceView.setOnTouchListener(new View.OnTouchListener() {
	        	int lastX;
	        	int lastY;
				public boolean onTouch(View v, MotionEvent ev) {
					Log.d("D2D","sv onTouch "+ev);
					int x = (int)ev.getX();
					int y = (int)ev.getY();
					// A press only moves the pen; the "DOWN" prefix lets the receiver also start a
					// new stroke without drawing a line from the old position.
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						drawStart(x,y,USER_ME);
						pointQueue.offer("DOWN "+x+","+y);
					} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
						// Moves that land on the same pixel as the last one are neither drawn nor
						// sent.
						if (lastX != x || lastY != y) {
							lastX = x;
							lastY = y;
							
	        				drawPoint(x, y, USER_ME);
							
							pointQueue.offer(x+","+y);
						}
					}
					return false;
				}
			});
	        
	        
	        
	        peerManager.listenForMessage("POINT", new PeerMessageListener.Stub() { 
				public void callback(String from, String data, int type) {
					// Tokens are separated by spaces, and "DOWN" marks the next point as a stroke
					// start. For example "DOWN 10,20 15,25" gives drawStart(10,20) and then
					// drawPoint(15,25). Tokens without exactly one comma, or with non-numeric
					// parts, are skipped.
					String points[] = data.split(" ");
					if (points.length >= 1) {
						boolean isStart = false;
						for (int i = 0; i < points.length; i++) {
							if (points[i].equals("DOWN")) {
								isStart = true;
								continue;
							}
							String xy[] = points[i].split(",");
							if (xy.length == 2) {
								try {
									int x = Integer.parseInt(xy[0]);
									int y = Integer.parseInt(xy[1]);
									if (isStart) {
										isStart = false;
				        				drawStart(x, y, USER_OTHER);
									} else {
				        				drawPoint(x, y, USER_OTHER);
									}
								} catch (NumberFormatException ex) {

								}
							}
						}
					}
				}
			});
			
	        peerManager.listenForMessage("CLEAR", new PeerMessageListener.Stub() {
				public void callback(String from, String data, int type) {
					// Only the peer's red pixels are erased; local blue strokes stay.
					clear(USER_OTHER);
				}
			});
	        
			peerManager.listenForMessage("BEAT", new PeerMessageListener.Stub() {
				public void callback(String from, String data, int type) {
					lastBeatTime = new Date().getTime();
				}
			});
			
			peerManager.listenForMessage("BYE", new PeerMessageListener.Stub() {
				public void callback(String from, String data, int type) {
					// Shows a toast, then finishes the activity two seconds later through a
					// delayed post on uiHandler.
					displayToast(peer.displayName+" has left");
					uiHandler.postDelayed(new Runnable() {
						public void run() {
							finish();
						}}, 2000);
				}
			});
			
		
        }
        
	}
	
	// Erases the user's strokes by turning every pixel of their color back to white.
	synchronized void clear(int user) {
		// Pixels are matched on exact color, and lines are drawn without antialiasing, so they
		// hold exactly the paint color. Where the two users' lines cross, the pixel holds
		// whichever was drawn last, so clearing one user can leave gaps in the other's line. Being
		// synchronized, this does not overlap drawPoint or updateSurface.
		int color = paints[user].getColor();
		int n = tempBitmap.getWidth()*tempBitmap.getHeight();
		int pixels[] = new int[n];
		tempBitmap.getPixels(pixels, 0, tempBitmap.getWidth(), 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
		for (int i = n-1; i >= 0; i--)
			if (pixels[i] == color)
				pixels[i] = 0xffffffff;
		tempBitmap.setPixels(pixels, 0, tempBitmap.getWidth(), 0, 0, tempBitmap.getWidth(), tempBitmap.getHeight());
		updateSurface();
	}
	
	/**
	 * Only records the start position and draws nothing, so a single tap leaves no mark.
	 */
	void drawStart(int x, int y, int user)
	{
		lastDrawX[user] = x;
		lastDrawY[user] = y;
	}
	
	/**
	 * Draws a segment from the user's last position to (x,y), moves the pen there, and then
	 * recopies the whole bitmap to the screen.
	 */
	synchronized void drawPoint(int x, int y, int user)
	{
		tempCanvas.drawLine(lastDrawX[user], lastDrawY[user], x, y, paints[user]);
		lastDrawX[user] = x;
		lastDrawY[user] = y;
		updateSurface();
	}
	
	/**
	 * Copies the full bitmap to the top-left of the surface. lockCanvas can return null, for
	 * example while the surface is being torn down, and then the frame is skipped.
	 */
	synchronized void updateSurface()
	{
		if (surface != null) {
			Canvas canvas = surfaceHolder.lockCanvas();
			if (canvas != null) {
				canvas.drawBitmap(tempBitmap, 0, 0, paints[USER_ME]);
				surfaceHolder.unlockCanvasAndPost(canvas);
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		if (wrongOrientation)
			return;
		running = true;

        // The thread sends BEAT, sleeps one second, then checks how long it has been since the
        // peer's last BEAT. After five seconds of silence it posts a toast and a delayed finish,
        // and repeats both every second until running is cleared. An interrupt from onStop skips
        // the check, and the loop then exits.
        heartbeatThread = new Thread("heartbeat") {
        	public void run() {
        		while (running) {
        			peerManager.sendMessage(peer, "BEAT");
        			try {
        				Thread.sleep(1000);
        			} catch (InterruptedException e) {
        				continue;
        			}
        			if (new Date().getTime()-lastBeatTime > 5000) {
        				displayToast("Lost connection to "+peer.displayName);
        				uiHandler.postDelayed(new Runnable() {
        					public void run() {
        						finish();
        					}}, 2000);
        			}
        		}
        	}
        };
        heartbeatThread.start();
		
        // take blocks until at least one point exists, then everything already queued is drained
        // into one message. For example, a queue of "DOWN 5,5" and "6,6" is sent as "POINT DOWN
        // 5,5 6,6". The 100 ms sleep lets points build up between sends, and an interrupt ends a
        // take or sleep so the loop can see that running is false.
        senderThread = new Thread("sender") {
        	public void run() {
        		while (running)  {
        			try {
        				StringBuilder sb = new StringBuilder();
						sb.append(pointQueue.take());
						while (pointQueue.peek() != null)
							sb.append(" "+pointQueue.take());
        				peerManager.sendMessage(peer, "POINT "+sb);
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
        		}
        	}
        };
        senderThread.start();
        
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		if (wrongOrientation)
			return;
		
		// BYE is sent before the threads are stopped, so the peer learns of the exit at once
		// instead of waiting for its heartbeat timeout.
		peerManager.sendMessage(peer, "BYE");
		
		running = false;
        heartbeatThread.interrupt();
        senderThread.interrupt();

	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (wrongOrientation)
			return;
		
		peerManager.close();
		
	}
	
	/**
	 * Created along with the activity, so it handles messages on the main thread. What 0 shows
	 * msg.obj as a toast and reuses one Toast, cancelling the one on screen so the new text
	 * replaces it.
	 */
	Handler uiHandler = new Handler()
	{
		Toast toast;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				Log.d("D2D","Toast: "+msg.obj.toString());
				if (toast == null)
					toast = Toast.makeText(GameActivity.this, "", Toast.LENGTH_LONG);
				else
					toast.cancel();
				toast.setText(msg.obj.toString());
				toast.show();
				break;
			}
		}
	};
	
	/**
	 * Callable from any thread, because the toast itself is shown by uiHandler.
	 */
	void displayToast(String message) {
		uiHandler.obtainMessage(0, message).sendToTarget();
	}
}
