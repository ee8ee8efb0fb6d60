/*
 * Tests ReadJni.fishEyeEffect on a 100 x 80 picture whose pixels hold their own index, so each
 * output value names the source pixel sampled there. The tests check that the lens changes only
 * pixels inside the radius and that more strength samples nearer the centre. They also check that
 * aveWidth and aveHeight move the centre from the middle with y counted upward, and that every
 * sample stays inside the picture.
 */
package com.lorvorix.BubbleFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The native lens, called as edit2 calls it. Each base pixel holds its own index. */
@RunWith(RobolectricTestRunner.class)
public class ReadJniTest {
	private static final int W = 100, H = 80;

	private static int[] lens(int radius, int strength, int aveWidth, int aveHeight) {
		int[] base = new int[W * H];
		for (int i = 0; i < base.length; i++) base[i] = i;
		// A zeroed output array of the same size is passed next to the base, and the returned
		// array is what the tests read.
		return ReadJni.fishEyeEffect(W, H, base, new int[W * H], radius, strength, aveWidth, aveHeight);
	}

	private static double fromCentre(int index, int cx, int cy) {
		return Math.hypot(index % W - cx, index / W - cy);
	}

	@Test
	public void magnifiesInsideTheCircleOnly() {
		int[] pix = lens(20, 35, 0, 0);
		int cx = W / 2, cy = H / 2;
		for (int i = 0; i < pix.length; i++) {
			if (fromCentre(i, cx, cy) >= 20) assertEquals(i, pix[i]);
		}
		// The centre pixel samples itself.
		assertEquals(cy * W + cx, pix[cy * W + cx]);
		int inside = cy * W + cx + 10;
		// A pixel 10 right of the centre samples one nearer than 10, so the picture is magnified
		// there.
		assertTrue(fromCentre(pix[inside], cx, cy) < 10);
		// the sample lies on the same ray, to the right of the centre
		assertEquals(cy, pix[inside] / W);
	}

	@Test
	public void strongerLensReachesNearerTheCentre() {
		int inside = (H / 2) * W + W / 2 + 10;
		// On that same row, strength 60 samples a lower index than strength 10, nearer the centre
		// to the left.
		assertTrue(lens(20, 60, 0, 0)[inside] < lens(20, 10, 0, 0)[inside]);
	}

	@Test
	public void centreIsAnOffsetWithYUpAndSamplesStayInThePicture() {
		int[] pix = lens(15, 35, 30, 20);
		for (int i = 0; i < pix.length; i++) {
			// Offset (30, 20) puts the centre at x 50 + 30 = 80 and y 40 - 20 = 20; with radius
			// 15, no row from 40 down is touched.
			if (i / W >= H / 2) assertEquals(i, pix[i]);
			assertTrue(pix[i] >= 0 && pix[i] < W * H);
		}
		// A pixel 8 right of that centre is changed.
		assertNotEquals((H / 2 - 20) * W + W / 2 + 30 + 8, pix[(H / 2 - 20) * W + W / 2 + 30 + 8]);
		// a lens over the corner is clipped to the picture
		pix = lens(30, 60, W / 2, H / 2);
		// Offset (50, 40) puts the centre at the top-right corner (100, 0). The bottom-right pixel
		// lies far outside and keeps its value, while (95, 0), 5 from the centre, changes.
		assertEquals(W * H - 1, pix[W * H - 1]);
		assertNotEquals(W - 5, pix[W - 5]);
	}
}
