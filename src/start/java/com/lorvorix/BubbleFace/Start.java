/*
 * Boots the app as the launcher would, under Robolectric, and saves a picture of the main window
 * as target/start.png. The launcher activity is found through the package's launch intent. The
 * activity it starts next is then built from the intent it recorded. After a short wait and some
 * main looper time, the decor view is drawn into a bitmap and written as a PNG.
 */
package com.lorvorix.BubbleFace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app as the launcher does, under Robolectric, and writes a PNG of its window once the
 * app has settled.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The launch intent carries the activity as a class name only, so the class is loaded by
		// name and cast; that cast is the unchecked one the annotation covers.
		Class<? extends Activity> launcher =
				(Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity first = Robolectric.buildActivity(launcher, launch).setup().get();
		// Robolectric records startActivity calls rather than running them, so the intent the
		// launcher sent has to be built into an activity by hand.
		Intent next = shadowOf(first).getNextStartedActivity();
		Activity main = Robolectric.buildActivity(
				(Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
				.setup().get();
		// at a first start the how-to panel is posted from a thread and slides in over the main screen
		Thread.sleep(100);
		// idleFor moves the paused main looper's clock ahead 500 ms, which runs the posts and
		// animation frames that fall due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		View window = main.getWindow().getDecorView();
		// The decor view has a size only because setup ran it through layout.
		Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(shot));
		File png = new File("target/start.png").getAbsoluteFile();
		FileOutputStream out = new FileOutputStream(png);
		shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Window of " + main.getClass().getSimpleName() + " written to " + png);
	}
}
