/*
 * Drives both camera screens through Robolectric. The main test opens CameraActivity from the main
 * bar's camera menu, taps to zoom, takes a shot, retakes, takes again and saves. It then hands the
 * result back to MainActivity and checks that the editor opens. The second test builds
 * CameraActivity2 directly and only takes and saves. Both expect the stored picture at 480 x 640.
 */
package com.lorvorix.BubbleFace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	@Before
	public void setUp() {
		App.fresh(true);
	}

	/** The camera screen's bar: take, cancel, save, retake. */
	private static View button(ViewGroup bar, int i) {
		return bar.getChildAt(i);
	}

	/**
	 * 480 wide and 640 tall is the default VGA working size taken short side first, the {480, 640}
	 * that DefTest expects from Def.P_SIZE.
	 */
	private static void assertTurnedPicture(Activity camera) throws Exception {
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());
		Bitmap stored = App.decode(camera.getFileStreamPath(Def.imageF));
		assertEquals(480, stored.getWidth());
		assertEquals(640, stored.getHeight());
	}

	@Test
	public void photoIsTakenReviewedSavedAndEdited() throws Exception {
		MainActivity main = App.main();
		App.bar(0).performClick();
		// Item 0 of the camera menu starts the camera screen for a result; MainActivityTest uses
		// item 1 for the gallery and item 2 for the size setting.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent take = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(CameraActivity.class.getName(), take.getComponent().getClassName());

		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, take).setup().get();
		SurfaceView preview = App.find(camera, SurfaceView.class);
		// The surface is marked as created, as the window system would report it, before the
		// camera field is read and the preview is tapped.
		App.surface(preview);
		// mCamera is read by reflection because the test reaches into the activity's own field.
		Camera device = ReflectionHelpers.getField(camera, "mCamera");
		preview.performClick();
		// After one tap on the preview the camera's zoom is 1.
		assertEquals(1, device.getParameters().getZoom());

		// Here the button bar is the second child of the preview's parent; in CameraActivity2
		// below it is the first.
		ViewGroup bar = (ViewGroup) ((ViewGroup) preview.getParent()).getChildAt(1);
		button(bar, 0).performClick();
		// Taking a shot hides take and shows save.
		assertEquals(View.GONE, button(bar, 0).getVisibility());
		assertEquals(View.VISIBLE, button(bar, 2).getVisibility());
		// Retake reverses that: take is back and save is hidden.
		button(bar, 3).performClick();
		assertEquals(View.VISIBLE, button(bar, 0).getVisibility());
		assertEquals(View.GONE, button(bar, 2).getVisibility());
		button(bar, 0).performClick();
		button(bar, 2).performClick();
		assertTurnedPicture(camera);

		// receiveResult delivers the camera's result intent to MainActivity as if that screen had
		// just returned.
		shadowOf(main).receiveResult(take, Activity.RESULT_OK, shadowOf(camera).getResultIntent());
		// The main screen loads the picture partly off the main thread, so the editor is checked
		// only after settling.
		App.settle(50);
		assertEquals(View.VISIBLE, App.find(main, edit2.class).getVisibility());
		assertTrue(MainActivity.addBtn.isEnabled());
		assertTrue(App.bar(3).isEnabled());
	}

	@Test
	public void olderCameraScreenTakesAndSaves() throws Exception {
		// CameraActivity2 is built without an intent, unlike CameraActivity above.
		CameraActivity2 camera = Robolectric.buildActivity(CameraActivity2.class).setup().get();
		SurfaceView preview = App.find(camera, SurfaceView.class);
		App.surface(preview);
		// Its bar has take at 0 and save at 2, the same order as CameraActivity.
		ViewGroup bar = (ViewGroup) ((ViewGroup) preview.getParent()).getChildAt(0);
		button(bar, 0).performClick();
		button(bar, 2).performClick();
		assertTurnedPicture(camera);
	}
}
