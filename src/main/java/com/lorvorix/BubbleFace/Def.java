/*
 * Holds app-wide static settings (screen and preview sizes, text sizes, file names, bubble
 * drawables, circle colour and timing) and small helpers that other classes call directly. The
 * helpers map a resolution label to a pixel size, read the stored help preference, draw multi-line
 * help text into a rounded bitmap and wrap it in a layout that fades out, and compute bar and ad
 * heights. They also build slide and scale animations. All of them are static and keep no state
 * between calls; the private VIS value picks the "show" direction of each animation.
 */
package com.lorvorix.BubbleFace;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class Def {

	public static int[] E_SIZE = {240,320};
	public static int[] D_SIZE = {320,417};
	
	public static int xRevision = 12;
	public static int yRevision = 12;
	public static int maxRate = 50;
	
	public static int titleSize = 21;
	public static int textSize = 8;
	
	public static int maxByteSize = 1024;
	public static String imageF = "BubbleFace.jpeg";
	public static String sizeF = "size.txt";
	
	/**
	 * InfoList uses each entry as an index into its title (listNum) and value (valueNum) string
	 * arrays, one group per entry, so both arrays must have the same length.
	 */
	public static int[] listNum = {1, 2, 3};
	public static int[] valueNum = {1, 2, 3};
	
	// set bubble image
	public static int[] R_bubble_image={
		R.drawable.bubble_red,
		R.drawable.bubble_green,
		R.drawable.bubble_purple,
		R.drawable.bubble_orange,
		R.drawable.bubble_blue
		};
	
	public static int circleR = 255;
	public static int circleB = 255;
	public static int circleG = 255;
	/**
	 * Channel values run from 0 to 255; an alpha of 127 is about half opacity.
	 */
	public static int circleA = 127;
	public static int circleAnimTime = 1000;
	
	public static int padding = 5;
	
	/**
	 * Status value meaning "show"; any other status passed to the animation builders gives the
	 * reverse, hiding animation.
	 */
	private static int VIS=0;
	
	/**
	 * Returns {short side, long side} for an exact label match. SVGA, XGA and any unmatched label
	 * all give {480,640}. name must not be null, because equals is called on it.
	 */
	public static int[] P_SIZE(String name) {
		// preview image size data
		// {small one, large one}
		int[] QQVGA = {120,160};
		int[] QVGA = {240,320};
		int[] VGA = {480,640};
		int[] SVGA = {480,640};
		int[] def = {480,640};

		if (name.equals("QQVGA(160x120)")) {
			return QQVGA;
		} else if (name.equals("QVGA(320x240)")) {
			return QVGA;
		} else if (name.equals("VGA(640x480)")) {
			return VGA;
		} else if (name.equals("SVGA(800x600)")) {
			return SVGA;
		} else if (name.equals("XGA(1024x768)")) {
			return VGA;
		}
		return def;
	}

	
	public static boolean isShowHelpFor21(Context con){
		boolean isShow = false;
		con.getSharedPreferences("help", Context.MODE_PRIVATE);
		
		return isShow;
	}
	
	/**
	 * Reads the boolean "help" from the private "help" preferences and returns false when it has
	 * never been stored.
	 */
	public static boolean isShowHelp(Context con){
		SharedPreferences pref = con.getSharedPreferences("help", Context.MODE_PRIVATE);
		return pref.getBoolean("help", false);

	}
	
    /**
     * The bitmap is sized from the text. Each newline-separated line is measured at size 25, the
     * width is 1.1 times the widest line, and the height is lineHeight times the line count. For
     * example, a widest line of 200 px gives a width of 220. An empty string gives a width of 0,
     * which Bitmap.createBitmap rejects.
     */
    public static Bitmap makeHelpMsg(String num){
    	
    	Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    	p.setColor(Color.WHITE);
    	p.setTextSize(25);
    	String[] lines = num.split("\\n");
    	int maxWidth = 0;
    	// One row is 10% taller than the font's ascent-to-descent span, so the bitmap keeps slack
    	// below the last line.
    	int lineHeight = (int)(1.1*(p.descent() - p.ascent()));
		for(int i = 0; i<lines.length; i++){
			if(p.measureText(lines[i]) > maxWidth){
				maxWidth = (int)p.measureText(lines[i]);
			}
		}
		int width = (int)(maxWidth*1.1);
		int height = lineHeight * lines.length;
    	Bitmap bmp = Bitmap.createBitmap(width, height, Config.ARGB_8888);
    	Canvas canvas = new Canvas(bmp);
        
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);

        paint.setColor(Color.LTGRAY);
        canvas.drawRoundRect(
        		new RectF(0, 0, width,height), 
        		10,10, paint);

        // bitmapにテキストを描画
        for(int i = 0; i<lines.length; i++){
            // The baseline is set so the first line's top sits 5% down the bitmap. Each later line
            // moves down by the unscaled descent-minus-ascent, which is less than the 1.1× row
            // height used for the bitmap.
            canvas.drawText(
            		lines[i],
            		(int)(width*0.05), 
            		(int)(height*0.05 - p.descent()) - p.ascent() +  i * (p.descent() - p.ascent()), 
            		p
            		);        	
        }

    	return bmp;
    }



    /**
     * The image is centred and stays fully opaque for 5 s, then fades to transparent over 1 s.
     * fillAfter keeps it invisible once the fade ends.
     */
    public static LinearLayout getHelpView(Context con, Bitmap bmp){
    	LinearLayout l = new LinearLayout(con);
    	ImageView view = new ImageView(con);
    	l.addView(view);
    	l.setGravity(Gravity.CENTER);
    	view.setImageBitmap(bmp);
    	    	
    	AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
    	anim.setStartOffset(5000);
    	anim.setDuration(1000);    	
    	anim.setFillAfter(true);
    	l.setAnimation(anim);
    	return l;
    }

    public static int barHeight(int yy){
    	// Uses integer division, so yy=480 gives 8+48 = 56.
    	return 8+yy/10;
    }
    
    /**
     * Scales a 48 px height from a 320-wide baseline, so xx=480 gives 72.
     */
    public static int admobHeight(float xx){
		final float scale = xx/320;
        return (int) (48f * scale);
    }
    
	/**
	 * The offsets are absolute pixels from the view's place. With VIS the view slides up from
	 * yy+10 below into place; otherwise it slides from its place down by yy+10.
	 */
	public static TranslateAnimation getAnim(int duration, int yy, int status) {
		TranslateAnimation tAnim;
		int ho = 10;
		if (status == VIS) {
			tAnim = new TranslateAnimation(0f, 0f, yy + ho, 0f);
		} else {
			tAnim = new TranslateAnimation(0f, 0f, 0f, yy + ho);
		}
		tAnim.setDuration(duration);
		tAnim.setRepeatCount(0);
		return tAnim;
	}

	/**
	 * The horizontal counterpart of getAnim: with VIS it slides in from xx+10 to the right,
	 * otherwise it slides out by the same distance.
	 */
	public static TranslateAnimation getHorizontalAnim(int duration, int xx, int status) {
		TranslateAnimation tAnim;
		int ho = 10;
		if (status == VIS) {
			tAnim = new TranslateAnimation(xx + ho, 0f, 0f, 0f);
		} else {
			tAnim = new TranslateAnimation(0f, xx + ho, 0f, 0f);
		}
		tAnim.setDuration(duration);
		tAnim.setRepeatCount(0);
		return tAnim;
	}

	/**
	 * Grows from 0 to full size (VIS) or shrinks to 0 around the pivot p/2 in pixels. Integer
	 * division rounds odd sizes down.
	 */
	public static ScaleAnimation getAnim(int duration, Point p, int status) {
		ScaleAnimation tAnim;
		
		if (status == VIS) {
			tAnim = new ScaleAnimation(0f, 1f, 0f, 1f, p.x/2, p.y/2);
		} else {
			tAnim = new ScaleAnimation(1f, 0f, 1f, 0f, p.x/2, p.y/2);
		}
		tAnim.setDuration(duration);
		tAnim.setRepeatCount(0);
		return tAnim;
	}
	

	/**
	 * Returns {x, y}: ishLonger true puts the smaller side first, false the larger. For example,
	 * QVGA with true gives {240,320} from 480/2 and 640/2. An unmatched label falls back to the
	 * VGA pair.
	 */
	public static float[] getSize(String name, boolean ishLonger) {
		float[] resizeXY = new float[2];
		float[] VGA = { 480, 640 };

		if (name.equals("QQVGA(160x120)")) {
			if(ishLonger){
				resizeXY[0] = VGA[0] / 4;
				resizeXY[1] = VGA[1] / 4;
			}else{
				resizeXY[0] = VGA[1] / 4;
				resizeXY[1] = VGA[0] / 4;
			}
		} else if (name.equals("QVGA(320x240)")) {
			if(ishLonger){
				resizeXY[0] = VGA[0] / 2;
				resizeXY[1] = VGA[1] / 2;
			}else{
				resizeXY[0] = VGA[1] / 2;
				resizeXY[1] = VGA[0] / 2;
			}
		} else if (name.equals("VGA(640x480)")) {
			if(ishLonger){
				resizeXY[0] = VGA[0];
				resizeXY[1] = VGA[1];
			}else{
				resizeXY[0] = VGA[1];
				resizeXY[1] = VGA[0];
			}
		} else if (name.equals("SVGA(800x600)")) {
			if(ishLonger){
				resizeXY[0] = 600f;
				resizeXY[1] = 800f;
			}else{
				resizeXY[0] = 800f;
				resizeXY[1] = 600f;
			}
		} else if (name.equals("XGA(1024x768)")) {
			if(ishLonger){
				resizeXY[0] = 768f;
				resizeXY[1] = 1024f;
			}else{
				resizeXY[0] = 1024f;
				resizeXY[1] = 768f;
			}
		}else{
			if(ishLonger){
				resizeXY[0] = VGA[0];
				resizeXY[1] = VGA[1];
			}else{
				resizeXY[0] = VGA[1];
				resizeXY[1] = VGA[0];
			}
		}
		return resizeXY;
	}

}
