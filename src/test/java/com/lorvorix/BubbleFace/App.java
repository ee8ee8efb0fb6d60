/*
 * Holds what the Robolectric tests share. It resets MainActivity's static state and the help
 * preference, builds the main screen, and waits for the app's threads and the main looper. It also
 * finds views by type, marks a view's surface as created, and makes striped JPEG pictures that it
 * stores where the editor reads them. Tests call fresh first, may store a picture, build
 * MainActivity, and settle after any step that hands work to the app's own threads.
 */
package com.lorvorix.BubbleFace;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import host.DisplaySurfaceShadow;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** What the tests share: a fresh start, the window system's part, and a striped picture. */
class App {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** A user who has already ticked "don't show at start" (or not), and no state left over. */
	static void fresh(boolean hideHelp) {
		// These are static fields of MainActivity, so building a new activity does not reset them;
		// without this, a value one test leaves behind reaches the next.
		MainActivity.isClickable = true;
		MainActivity.saveUri = null;
		MainActivity.onAnother = false;
		// commit writes synchronously, so the value is stored before the next activity reads it.
		context().getSharedPreferences("help", Context.MODE_PRIVATE).edit().putBoolean("help", hideHelp).commit();
	}

	static MainActivity main() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Lets the app's own threads post, the main looper run its animations, and the threads end. */
	static void settle(long ms) throws InterruptedException {
		// The first sleep gives the app's threads time to post. idleFor then runs those posts and
		// 500 ms of frames. The second sleep and a plain idle, which runs what is due without
		// moving the clock, pick up posts made in the meantime.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The editing bar: camera, info, delete, action, add, remove. */
	static View bar(int i) {
		// addBtn is static and set by a built MainActivity, so a main screen must exist before
		// this is called; the index counts among addBtn's siblings.
		return ((ViewGroup) MainActivity.addBtn.getParent()).getChildAt(i);
	}

	static <T extends View> T find(View root, Class<T> type) {
		// Depth-first search, root included, that returns the first match in child order, or null
		// when nothing matches.
		if (type.isInstance(root)) return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	static <T extends View> T find(Activity activity, Class<T> type) {
		return find(activity.getWindow().getDecorView(), type);
	}

	/** Plays the window system: the view's surface has been created. */
	static DisplaySurfaceShadow surface(View view) {
		// The cast holds only for views whose shadow class is DisplaySurfaceShadow; the tests use
		// it on a SurfaceView and on edit2.
		DisplaySurfaceShadow shadow = Shadow.extract(view);
		shadow.create();
		return shadow;
	}

	/** A picture with vertical stripes, so that any lens shows. */
	static Bitmap stripes(int w, int h) {
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		Paint paint = new Paint();
		// The bands are 8 pixels wide and alternate colour: x = 0 is red, x = 8 blue, x = 16 red
		// again, since x % 16 is 0 only on every other band.
		for (int x = 0; x < w; x += 8) {
			paint.setColor(x % 16 == 0 ? Color.RED : Color.BLUE);
			canvas.drawRect(x, 0, x + 8, h, paint);
		}
		return bmp;
	}

	static byte[] jpeg(int w, int h) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 90, so decoded pixels differ slightly from the stripes while the width
		// and height come back exactly.
		stripes(w, h).compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	static Bitmap decode(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// decodeByteArray returns null when the bytes are no picture.
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/** The picture the editor keeps, as a camera or gallery pick leaves it. */
	static void stored(int w, int h) throws Exception {
		// Writes into the app's private files directory under Def.imageF, the file MainActivity
		// reads at start; the tests pass a portrait size such as 240 x 320.
		Files.write(context().getFileStreamPath(Def.imageF).toPath(), jpeg(w, h));
	}
}
