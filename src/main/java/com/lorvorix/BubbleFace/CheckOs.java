/*
 * Launch step that logs the platform SDK level, then starts MainActivity and finishes itself.
 */
package com.lorvorix.BubbleFace;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

public class CheckOs extends Activity{
	private int status=7;  
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Build.VERSION.SDK is a string, so it is parsed before logging.
		int version = Integer.parseInt(Build.VERSION.SDK);
		Intent intent = new Intent();
		Log.e("sdkVer",version+"");
		intent.setClass(this, MainActivity.class);			
		startActivity(intent);
		finish();
	}
}
