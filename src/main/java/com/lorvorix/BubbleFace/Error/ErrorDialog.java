/*
 * Builds an error screen entirely in code: the message text above a button, stacked in a vertical
 * LinearLayout, with the title set to the error string. The button starts MainActivity and closes
 * this screen. Subclasses change only the message field, from an instance initializer that runs
 * after this class's default and before onCreate uses it.
 */
package com.lorvorix.BubbleFace.Error;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorvorix.BubbleFace.MainActivity;
import com.lorvorix.BubbleFace.R;

/**
 * Error screen: tells what failed and goes back to the main screen. The subclasses only set the
 * message; this one is for Errors such as running out of memory.
 */
public class ErrorDialog extends Activity {
	/**
	 * Resource id of the text shown; the out-of-memory message stays only when no subclass
	 * replaces it.
	 */
	protected int message = R.string.overmemory_error;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.error);
		TextView text = new TextView(this);
		text.setText(message);
		Button toTitle = new Button(this);
		toTitle.setText(R.string.to_title);
		toTitle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(ErrorDialog.this, MainActivity.class);
				startActivity(intent);
				// Finishing here removes the error screen from the back stack, so back from the
				// main screen does not return to it.
				finish();
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(toTitle);
		setContentView(layout);
	}
}
