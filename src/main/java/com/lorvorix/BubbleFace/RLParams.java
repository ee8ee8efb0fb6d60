/*
 * Builds RelativeLayout.LayoutParams of a given width and height that center the view both ways
 * and add one or two more rules, or one rule plus margins.
 */
package com.lorvorix.BubbleFace;

import android.widget.RelativeLayout;

public class RLParams {
	public static RelativeLayout.LayoutParams getParams(int vw, int vh, int rule)
	{
		RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams(vw, vh);
		ret.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ret.addRule(RelativeLayout.CENTER_VERTICAL);
		ret.addRule(rule);
		return ret;
	}
	
	public static RelativeLayout.LayoutParams getParams(int vw, int vh, int rule, int rule2)
	{
		// Reuses the three-argument overload, so the result carries both centering rules plus rule
		// and rule2.
		RelativeLayout.LayoutParams ret = getParams(vw, vh, rule);
		ret.addRule(rule2);
		return ret;
	}
	
	public static RelativeLayout.LayoutParams getParams(int vw, int vh, int rule, int[] margin)
	{
		RelativeLayout.LayoutParams ret = new RelativeLayout.LayoutParams(vw, vh);
		ret.addRule(RelativeLayout.CENTER_HORIZONTAL);
		ret.addRule(RelativeLayout.CENTER_VERTICAL);
		ret.addRule(rule);
		// margin must hold at least four values, read as left, top, right, bottom; a shorter array
		// throws ArrayIndexOutOfBoundsException.
		ret.setMargins(margin[0], margin[1], margin[2], margin[3]);
		return ret;
	}
}
