package com.admob.android.ads;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the ad service's banner view: an empty view that shows no ads.
 */
public class AdView extends View {
	public AdView(Context context) {
		super(context);
	}
}
