/*
 * Builds a prompt in code from intent extras: the text extra becomes the message, the title extra
 * the title, and each comma-separated entry in choices a bold button. A button with a matching
 * PendingIntent in the Actions array sends it and finishes; the others return their label as
 * choice with RESULT_OK.
 */
package com.galsanix.droid2droid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PromptDialog extends Activity {
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		Log.d("D2D", "PromptDialog.onCreate");
        Intent intent = getIntent();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView text = new TextView(this);
        text.setText(intent.getStringExtra("text"));
        text.setPadding(20, 20, 20, 20);
        layout.addView(text);
        
        // Default result when the user leaves without a tap. The caller also gets it after an
        // action button, which finishes without setting a result.
        setResult(RESULT_CANCELED, new Intent().putExtra("choice", ""));
        
        Parcelable[] actions = intent.getParcelableArrayExtra("com.galsanix.droid2droid.Actions");

        LinearLayout buttonRow = new LinearLayout(this);
        buttonRow.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
        
        View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View v) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("choice", ((Button)v).getText());
				setResult(RESULT_OK, resultIntent);
				finish();
			}
        };
        
        String allChoices = intent.getStringExtra("choices");
        String[] choices = allChoices.split(",");
        // Splits 250 pixels evenly with integer division: three choices give 83 each.
        int buttonWidth = 250 / choices.length;
        for (int i = 0; i < choices.length; i++) {
        	String choice = choices[i];
        	Button button = new Button(this);
        	button.setText(choice);
        	buttonRow.addView(button);
        	button.setWidth(buttonWidth);
        	button.setTypeface(Typeface.DEFAULT_BOLD);
        	final PendingIntent action;
        	// Action i belongs to choice i; a missing array, a shorter array or a null entry falls
        	// back to the shared listener that returns the label.
        	if (actions == null || i >= actions.length || (action = (PendingIntent)actions[i]) == null)
        		button.setOnClickListener(listener);
        	else {
        		button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Log.d("D2D", "Button: " + button.getText() + " broadcasting intent " + action);
						try {
							action.send();
						} catch (PendingIntent.CanceledException e) {
							e.printStackTrace();
						}
						finish();
					}
        		});
        	}
        }
        layout.addView(buttonRow);
        
        setContentView(layout);
        
        setTitle(intent.getStringExtra("title"));
    }
}
