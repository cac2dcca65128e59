/*
 * Shows the phone_num_dialog layout while PeerManager discovers the device's own number, then
 * returns that number to the caller in a num extra with RESULT_OK and finishes.
 */
package com.galsanix.droid2droid;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

public class PhoneNumDialog extends Activity {
	EditText edit;
	PeerManager peerManager;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_num_dialog);
    }
    
	@Override
	public void onStart() {
		super.onStart();
		peerManager = new PeerManager(this);
		peerManager.discoverSelfNumber(new PeerManager.DiscoverSelfNumberCallback() {
			public void callback(String num) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("num", num);
				setResult(RESULT_OK, resultIntent);
				finish();
			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// Each onStart creates a fresh PeerManager, so each onStop closes it.
		peerManager.close();
	}
}
