/*
 * Wraps two native fish-eye routines from the BubbleFace library, which is loaded once when the
 * class initializes. Each wrapper passes the caller's arrays to native code and returns the same
 * pixel array it was given.
 */
package com.lorvorix.BubbleFace;

public class ReadJni {
	static native int FishEyeEffect(int width, int height, int[] basePix, int[] pixel, int sqrt_w, int sqrt_h, int aveWidth, int aveHeight);
	static native int FishEyeEffectSave(int width, int height, int[] basePix, int[] pixel, int sqrt_w, int sqrt_h, int aveWidth, int aveHeight);
	
	static public int[] fishEyeEffect(int width, int height, int[] basePix, int[] pixel, int sqrt_w, int sqrt_h, int aveWidth, int aveHeight)
	{
		// The native int result is dropped; callers only get back the array they passed in.
		FishEyeEffect(width, height, basePix, pixel, sqrt_w, sqrt_h, aveWidth, aveHeight);
		return pixel;
	}
	
	static public int[] fishEyeEffectSave(int width, int height, int[] basePix, int[] pixel, int sqrt_w, int sqrt_h, int aveWidth, int aveHeight)
	{
		FishEyeEffectSave(width, height, basePix, pixel, sqrt_w, sqrt_h, aveWidth, aveHeight);
		return pixel;
	}
	
	static {
		// Runs before any native method can be called; if the library cannot be found, class
		// initialization fails.
		System.loadLibrary("BubbleFace");
	}

}
