package host;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;

/**
 * Stand-in for the camera device: focus succeeds at once, a shot is a real JPEG of the current
 * picture size, and the parameters report zoom support.
 */
@Implements(Camera.class)
public class CameraShadow extends ShadowCamera {
	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected Camera.Parameters getParameters() {
		Camera.Parameters param = super.getParameters();
		if (param.get("zoom-supported") == null) {
			param.set("zoom-supported", "true");
			param.set("max-zoom", 4);
			param.set("zoom", 0);
		}
		return param;
	}

	@Implementation
	@Override
	protected void autoFocus(Camera.AutoFocusCallback callback) {
		// Reports success at once on the calling thread, where a real camera answers later and may
		// report failure.
		callback.onAutoFocus(true, camera);
	}

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
			Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap bmp = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.rgb(90, 140, 200));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// The shutter and raw callbacks are ignored, though a real camera also calls them when
		// they are given.
		if (jpeg != null) jpeg.onPictureTaken(out.toByteArray(), camera);
	}
}
