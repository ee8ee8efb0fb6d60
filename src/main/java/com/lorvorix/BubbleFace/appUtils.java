/*
 * Screen and UI helpers: reading the display size, fitting a 4:3 or 3:4 picture inside a point,
 * showing a one-button alert, and building button drawables from bitmap resources. Each public
 * drawable builder decodes a resource into a mutable bitmap and may recolor its pixels. It then
 * passes the bitmap and padding ratios from getRate to the private getDrawable, which pads the
 * image and makes pressed, enabled and fallback variants.
 */
package com.lorvorix.BubbleFace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

public class appUtils {

	public static Point getScreenResolution(Context context) {
		// Stays null if the window service or display cannot be read, so callers must check the
		// result.
		Point rtn = null;
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			rtn = new Point(display.getWidth(), display.getHeight());
		} catch (Exception e) {
		}
		return rtn;

	}

	public static Point getPictureSizeFor21(Point p) {
		// Fits a landscape 4:3 box inside p: if p is narrower than 4:3 the width is kept, e.g.
		// 480x800 gives 480x360, otherwise the height is kept, e.g. 1280x720 gives 960x720.
		if (p.x * 3 < p.y * 4)
			return new Point(p.x, p.x * 3 / 4);
		else
			return new Point(p.y * 4 / 3, p.y);
	}
	
	public static Point getPictureSize(Point p) {
		// Portrait 3:4 counterpart: if p is wider than 3:4 the height is kept, e.g. 720x720 gives
		// 540x720, otherwise the width is kept, e.g. 480x800 gives 480x640.
		if (p.y * 3 < p.x * 4)
			return new Point(p.y * 3 / 4, p.y);
		else
			return new Point(p.x, p.x * 4 / 3);
	}
	
	public static void showDialog(Activity ac, String ptitle, String pmsg) {
		// Any failure while building or showing is swallowed, in which case no dialog appears.
		try {
			AlertDialog.Builder ab = new AlertDialog.Builder(ac);
			ab.setTitle(ptitle);
			ab.setMessage(pmsg);
			ab.setPositiveButton(ac.getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
			ab.create();
			ab.show();
		} catch (Exception e) {
		}
	}
	
	public static void setLLParams(View view, int vw, int vh)
	{
		view.setLayoutParams(new LinearLayout.LayoutParams(vw, vh));
	}
	
	public static StateListDrawable getDrawable(Context context, int res, int w, int h)
	{
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), res);
		if (!bmp.isMutable()) bmp = bmp.copy(Bitmap.Config.ARGB_4444, true);
		double[] rate = getRate(w, h);
		
		return getDrawable(bmp, rate);
	}
	
	public static StateListDrawable getInvertedDrawable(Context context, int res, int w, int h)
	{
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), res);
		// Decoded resources may be immutable, and setPixels below needs a mutable bitmap, hence
		// the ARGB_4444 copy.
		if (!bmp.isMutable()) bmp = bmp.copy(Bitmap.Config.ARGB_4444, true);
		
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		
		int[] pixels = new int[width*height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		// invert the color channels, keep alpha
		for(int i=0;i<height;i++)
			for(int j=0;j<width;j++){
				// tmp keeps only the alpha byte, and the shift pair on the next line clears alpha,
				// leaving the 24-bit RGB value.
				int tmp=(pixels[i*width+j] >>>24)<<24;
				int rgb=(pixels[i*width+j] <<8>>>8);
				// Subtracting from 0xffffff inverts each channel, e.g. 0x3366cc becomes 0xcc9933.
				rgb=0xffffff-rgb;
				// The alpha and RGB bits never overlap, so XOR here joins them like OR.
				pixels[i*width+j]=tmp^rgb;
			}
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		
		double[] rate = getRate(w, h);
		
		return getDrawable(bmp, rate);
	}

	public static StateListDrawable getWhiteDrawable(Context context, int res, int w, int h)
	{
		Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), res);
		if (!bmp.isMutable()) bmp = bmp.copy(Bitmap.Config.ARGB_4444, true);
		
		int width = bmp.getWidth();
		int height = bmp.getHeight();
		
		int[] pixels = new int[width*height];
		bmp.getPixels(pixels, 0, width, 0, 0, width, height);
		// paint every pixel white, keep alpha
		for(int i=0;i<height;i++)
			for(int j=0;j<width;j++){
				int tmp=(pixels[i*width+j] >>>24)<<24;
				// tmp's low 24 bits are zero, so XOR sets every RGB bit to white while keeping
				// alpha, e.g. 0x80123456 becomes 0x80ffffff.
				tmp=0xffffff^tmp;
				pixels[i*width+j]=tmp;
			}
		bmp.setPixels(pixels, 0, width, 0, 0, width, height);
		
		double[] rate = getRate(w, h);
		
		return getDrawable(bmp, rate);
	}
	
	
	private static double[] getRate(int w, int h)
	{
		// Both axes start at 1.6 times the bitmap size, and the longer of w and h stretches its
		// own axis further, e.g. w=100, h=200 gives {1.6, 3.2}; equal sides leave both at 1.6.
		double[] rate = {1.6, 1.6};
		if (h > w) rate[1] *= (float)h / w;
		else rate[0] *= (float)w / h;
		return rate;
	}
	
	private static StateListDrawable getDrawable(Bitmap bmp, double[] rate)
	{
		StateListDrawable states = new StateListDrawable();
		int tmpW = bmp.getWidth();
		int tmpH = bmp.getHeight();
		// Rates from getRate are at least 1.6, so the canvas is larger than the source on both
		// axes and the centering offsets below are non-negative.
		Bitmap bmp0 = Bitmap.createBitmap(
				((int)(rate[0]*tmpW)),
				((int)(rate[1]*tmpH)),
				Bitmap.Config.ARGB_4444);
		int[] tmp = new int[tmpW*tmpH];
		bmp.getPixels(tmp, 0, tmpW, 0, 0, tmpW, tmpH);
		
		// center the source bitmap in a larger transparent bitmap
		int width = bmp0.getWidth();
		int height = bmp0.getHeight();
		int pixels[] = new int[width*height];
		int wDegree = width-tmpW;
		int hDegree = height-tmpH;
		
		for(int i=0;i<height;i++)
		{
			for(int j=0;j<width;j++){
				pixels[i*width+j]=0x00000000;
			}
		}		
		for(int i=0;i<tmpH;i++)
			for(int j=0;j<tmpW;j++)
				pixels[wDegree/2+j+(hDegree/2+i)*width]=tmp[i*tmpW+j];
		bmp0.setPixels(pixels, 0, width, 0, 0, width, height);
		
		// build the faded and the highlighted variants
		Bitmap bmp1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		Bitmap bmp2 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
		int tmp2;
		
		for(int i=0;i<height;i++)
			for(int j=0;j<width;j++){
				// Faded variant: each non-transparent pixel loses 100 alpha, clamped at 0, and
				// keeps its RGB, e.g. alpha 255 becomes 155 and alpha 80 becomes 0.
				tmp2=pixels[i*width+j]>>>24;
				if( tmp2 != 0)
				{
					tmp2=tmp2-100;
					if ( tmp2 < 0)
						tmp2=0;
				}
				tmp2 = tmp2 <<24;
				int rgb=(pixels[i*width+j] <<8>>>8);
				tmp2 = tmp2^rgb;
				pixels[i*width+j]=tmp2;				
			}
		bmp1.setPixels(pixels, 0, width, 0, 0, width, height);
		
		// The faded pass overwrote pixels, so the unchanged padded image is read back from bmp0.
		bmp0.getPixels(pixels, 0, width, 0, 0, width, height);
		for(int i=0;i<height;i++)
			for(int j=0;j<width;j++){
				tmp2=pixels[i*width+j]>>>24;
				if( tmp2 != 0)
				{
					tmp2 = tmp2 <<24;
					// Highlighted variant: each visible pixel keeps its alpha but takes the fixed
					// RGB 0xeebb00; transparent padding is left as it is.
					pixels[i*width+j]=tmp2^0xeebb00;
				}
			}
		bmp2.setPixels(pixels, 0, width, 0, 0, width, height);
		
		BitmapDrawable bd0 = new BitmapDrawable(bmp0);
		BitmapDrawable bd1 = new BitmapDrawable(bmp1);
		BitmapDrawable bd2 = new BitmapDrawable(bmp2);
		
		// StateListDrawable uses the first state that matches, so pressed must come before
		// enabled, and the empty set matches every other case, such as disabled.
		states.addState(new int[] {android.R.attr.state_pressed}, bd2);
		states.addState(new int[] {android.R.attr.state_enabled}, bd0);
		states.addState(new int[] {}, bd1);
		return states;
	}
}
