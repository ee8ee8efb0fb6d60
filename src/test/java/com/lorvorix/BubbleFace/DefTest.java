/*
 * Checks the size tables against the size array resource. Def.P_SIZE gives the working size short
 * side first and never above 480 x 640. Def.getSize gives the saved size in landscape order, or
 * swapped for portrait. appUtils.getPictureSize fits a 3:4 box into a screen. Unknown labels fall
 * back to VGA in both tables.
 */
package com.lorvorix.BubbleFace;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Point;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The size tables that the size setting, the camera and the save rest on. */
@RunWith(RobolectricTestRunner.class)
public class DefTest {
	private static final String[] LABELS = {
		"QQVGA(160x120)", "QVGA(320x240)", "VGA(640x480)", "SVGA(800x600)", "XGA(1024x768)"};

	@Test
	public void workingSizeIsShortSideFirstAndCappedAtVga() {
		// SVGA and XGA map to the same {480, 640} as VGA, so the working picture stays at VGA
		// however large the label.
		int[][] expected = {{120, 160}, {240, 320}, {480, 640}, {480, 640}, {480, 640}};
		for (int i = 0; i < LABELS.length; i++) assertArrayEquals(expected[i], Def.P_SIZE(LABELS[i]));
		assertArrayEquals(new int[] {480, 640}, Def.P_SIZE("unknown"));
		// Ties LABELS to the size array resource, so these strings must match it exactly and in
		// order.
		assertArrayEquals(LABELS, App.context().getResources().getStringArray(R.array.size));
	}

	@Test
	public void savedSizeFollowsTheLabelAndTheOrientation() {
		float[][] wide = {{160, 120}, {320, 240}, {640, 480}, {800, 600}, {1024, 768}};
		for (int i = 0; i < LABELS.length; i++) {
			assertArrayEquals(wide[i], Def.getSize(LABELS[i], false), 0f);
			// true swaps the pair: VGA gives {480, 640} instead of {640, 480}.
			assertArrayEquals(new float[] {wide[i][1], wide[i][0]}, Def.getSize(LABELS[i], true), 0f);
		}
		assertArrayEquals(new float[] {640, 480}, Def.getSize("unknown", false), 0f);
	}

	@Test
	public void pictureAreaIsTheLargestThreeByFourBox() {
		// In a 480 x 800 screen the width limits, and 480 * 4 / 3 gives 640 tall. In 800 x 480 the
		// height limits, and 480 * 3 / 4 gives 360 wide.
		assertEquals(new Point(480, 640), appUtils.getPictureSize(new Point(480, 800)));
		assertEquals(new Point(360, 480), appUtils.getPictureSize(new Point(800, 480)));
	}
}
