package host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Stand-in for the display surface: the holder's lockCanvas draws on a bitmap the size of the
 * view, which stays readable as what the screen shows.
 */
@Implements(SurfaceView.class)
public class DisplaySurfaceShadow extends ShadowSurfaceView {
	@RealObject
	private SurfaceView view;
	private final Holder holder = new Holder();

	public class Holder extends FakeSurfaceHolder {
		public Bitmap bitmap;

		@Override
		public Canvas lockCanvas() {
			// A zero-sized view still gets a one-pixel canvas, whereas a real holder's lockCanvas
			// gives null while no valid surface exists.
			int w = Math.max(1, view.getWidth());
			int h = Math.max(1, view.getHeight());
			if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
			return new Canvas(bitmap);
		}
	}

	@Implementation
	@Override
	protected SurfaceHolder getHolder() {
		return holder;
	}

	/** Plays the window system: the surface is there, so its callbacks hear of it. */
	public void create() {
		for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
			callback.surfaceCreated(holder);
		}
	}

	public Bitmap shown() {
		return holder.bitmap;
	}
}
