/*
 * Full-screen camera screen that shows a live preview, captures a photo after autofocus, rotates
 * it by 90 degrees, re-encodes it as JPEG and writes it to a private app file before returning
 * RESULT_OK to its caller. The inner CameraView's surface callbacks own the Camera: surfaceCreated
 * opens it, picks preview and picture sizes and starts the preview, and surfaceDestroyed releases
 * it. The take button calls autoFocus, whose callback calls takePicture, and the picture callback
 * stores the bytes and switches the button bar from the before() layout to the after() layout. The
 * flags shutterFlag, backFlag and isClickable decide which taps and back presses act in each
 * phase.
 */
package com.lorvorix.BubbleFace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorvorix.BubbleFace.Error.CameraErrorDialog;
import com.lorvorix.BubbleFace.Error.ErrorDialog;
import com.lorvorix.BubbleFace.Error.ImageErrorDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity2 extends Activity {
	/**
	 * True once a picture has been captured and the preview is frozen on it; the back key then
	 * resumes the preview instead of leaving.
	 */
	private boolean shutterFlag = false;
	private Camera mCamera;
	/**
	 * Captured JPEG bytes, replaced by the rotated JPEG in editPicture and cleared after they are
	 * written to the file.
	 */
	private byte[] bmpByte;
	private Intent intent;

	/**
	 * Minimum preview width and height accepted by setCameraParams.
	 */
	private int iW = 640;
	private int iH = 480;
	private Point mScreenResolution;
	private boolean initialized = false;
	/**
	 * False from the take tap until the picture callback, so back presses and zoom taps do nothing
	 * while a capture is in progress.
	 */
	private boolean backFlag = true;
	/**
	 * Current zoom step, cycled by taps on the preview.
	 */
	private int vol = 0;
	private boolean isClickable = true;

	private Camera.Parameters cameraParam;
	private RotateAnimation anim;
	private ImageButton takeBtn;
	private ImageButton cancelBtn;
	private ImageButton actBtn;
	private ImageButton retakeBtn;

	/**
	 * The focus result is ignored, so a picture is taken whether or not focusing succeeded.
	 */
	private Camera.AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			takePicture();
		}
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Finishing on every pause means returning to this screen always starts a new instance.
		finish();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mScreenResolution = appUtils.getScreenResolution(this);

		Point point = new Point(mScreenResolution.y, mScreenResolution.x);
		point = appUtils.getPictureSize(point);

		RelativeLayout mainLayout = new RelativeLayout(getApplication());
		mainLayout.setBackgroundColor(Color.BLACK);
		setContentView(mainLayout);

		CameraView mCameraView = new CameraView(getApplication());
		mCameraView.setLayoutParams(RLParams.getParams(point.y, point.x,
				RelativeLayout.ALIGN_PARENT_RIGHT, new int[] { 0, 0, Def.barHeight(mScreenResolution.x), 0 }));

		RelativeLayout buttonBarLayout = new RelativeLayout(getApplication());
		buttonBarLayout.setLayoutParams(RLParams.getParams(Def.barHeight(mScreenResolution.x),
				RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.ALIGN_PARENT_RIGHT));
		buttonBarLayout.setBackgroundColor(Color.WHITE);
		// The drawable set here replaces the white background set on the previous line.
		buttonBarLayout.setBackgroundResource(R.drawable.bar2);

		takeBtn = new ImageButton(getApplication());
		takeBtn.setImageResource(R.drawable.camera);
		takeBtn.setAdjustViewBounds(true);
		takeBtn.setMaxHeight(Def.barHeight(mScreenResolution.x));
		takeBtn.setMaxWidth(Def.barHeight(mScreenResolution.x));
		takeBtn.setLayoutParams(RLParams.getParams(Def.barHeight(mScreenResolution.x),
				Def.barHeight(mScreenResolution.x), RelativeLayout.CENTER_HORIZONTAL));
		// Both buttons, isClickable and backFlag are locked before autoFocus so nothing else can
		// act until the picture callback calls after().
		takeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isClickable) {
					isClickable = false;
					backFlag = false;
					takeBtn.setEnabled(false);
					cancelBtn.setEnabled(false);
					mCamera.autoFocus(autoFocusListener);	
				}
			}
		});

		cancelBtn = new ImageButton(getApplication());
		cancelBtn.setImageResource(R.drawable.back);
		cancelBtn.setAdjustViewBounds(true);
		cancelBtn.setMaxHeight(Def.barHeight(mScreenResolution.x));
		cancelBtn.setMaxWidth(Def.barHeight(mScreenResolution.x));
		cancelBtn.setLayoutParams(RLParams.getParams(Def.barHeight(mScreenResolution.x),
				Def.barHeight(mScreenResolution.x), RelativeLayout.ALIGN_PARENT_BOTTOM));
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (isClickable) {
					finish();
				}
			}
		});

		actBtn = new ImageButton(getApplication());
		actBtn.setImageResource(R.drawable.export);
		actBtn.setAdjustViewBounds(true);
		actBtn.setMaxHeight(Def.barHeight(mScreenResolution.x));
		actBtn.setLayoutParams(RLParams.getParams(Def.barHeight(mScreenResolution.x),
				Def.barHeight(mScreenResolution.x), RelativeLayout.ALIGN_PARENT_TOP));
		actBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actBtn.setEnabled(false);
				retakeBtn.setEnabled(false);
				OutputStream out = null;

				// If editPicture failed it left bmpByte null, so bmpByte.length throws a
				// NullPointerException that the Exception branch turns into the image error
				// dialog.
				try {
					editPicture();

					// The old file is deleted first, so MODE_APPEND writes into an empty file and
					// only this picture's bytes end up in it.
					deleteFile(Def.imageF);
					out = openFileOutput(Def.imageF, MODE_APPEND);
					out.write(bmpByte, 0, bmpByte.length);
					out.close();

					bmpByte = null;

					intent = getIntent();
					CameraActivity2.this.setResult(RESULT_OK, intent);
					finish();
				} catch (Exception e) {
					deleteFile(Def.imageF);
					try {
						if (out != null) {
							out.close();
						}
					} catch (Exception f) {
					}
					e.printStackTrace();
					SDLog.writeError(e);
					SDLog.put(e.toString());
					intent = new Intent();
					intent.setClass(CameraActivity2.this, ImageErrorDialog.class);
					startActivity(intent);
					finish();
				} catch (Error e) {
					e.printStackTrace();
					SDLog.writeError(e);
					SDLog.put(e.toString());
					intent = new Intent();
					intent.setClass(CameraActivity2.this, ErrorDialog.class);
					System.gc();
					startActivity(intent);
					finish();
				}
			}
		});

		retakeBtn = new ImageButton(getApplication());
		retakeBtn.setImageResource(R.drawable.back);
		retakeBtn.setAdjustViewBounds(true);
		retakeBtn.setMaxHeight(Def.barHeight(mScreenResolution.x));
		retakeBtn.setMaxWidth(Def.barHeight(mScreenResolution.x));
		retakeBtn.setLayoutParams(RLParams.getParams(Def.barHeight(mScreenResolution.x),
				Def.barHeight(mScreenResolution.x), RelativeLayout.ALIGN_PARENT_BOTTOM));
		// Taking a picture stops the preview, so retaking restarts it and restores the pre-capture
		// buttons.
		retakeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPreview();	
				shutterFlag = false;
				before();
			}
		});

		buttonBarLayout.addView(takeBtn);
		buttonBarLayout.addView(cancelBtn);
		buttonBarLayout.addView(actBtn);
		buttonBarLayout.addView(retakeBtn);

		// Rotating from 270 to 270 degrees over 1 ms with fillAfter acts as a fixed 270-degree
		// turn around the centre of a barHeight-sized square, so the button icons stay rotated.
		anim = new RotateAnimation(270, 270, RotateAnimation.ABSOLUTE,
				Def.barHeight(mScreenResolution.x) / 2, RotateAnimation.ABSOLUTE,
				Def.barHeight(mScreenResolution.x) / 2);
		anim.setDuration(1);
		anim.setFillAfter(true);

		before();

		mainLayout.addView(buttonBarLayout);
		mainLayout.addView(mCameraView);
		
		// A tap steps the zoom up to max-zoom and then wraps to 0 (max 3 gives 0→1→2→3→0). This
		// only happens when zoom-supported is "true", both zoom keys exist, no picture is shown
		// and no capture is running.
		mCameraView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Camera.Parameters param = mCamera.getParameters();
				String flag = param.get("zoom-supported");
				String zVol = param.get("zoom");
				String zMax = param.get("max-zoom");
				if ("true".equals(flag) && zVol != null && zMax != null && !shutterFlag && backFlag) {
				int max = param.getInt("max-zoom");
				if (vol < max) {
					vol++;
				} else {
					vol = 0;
				}
				if(param.get("taking-picture-zoom") != null && param.get("taking-picture-zoom-max") != null){
					// The capture zoom is scaled by an integer ratio: picture max 60 and preview
					// max 10 give rate 6, so vol 4 sets 24.
					if(param.getInt("taking-picture-zoom-max")>max){
						int rate = param.getInt("taking-picture-zoom-max")/max;
						param.set("taking-picture-zoom", vol * rate);
					}
				}
				param.set("zoom", vol);
				mCamera.setParameters(param);
				}
			}
		});
	}

	/**
	 * Back discards a captured shot and resumes the preview, or leaves the screen before capture,
	 * and does nothing during a capture. Returning true consumes every key, including keys other
	 * than back.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (shutterFlag) {
				startPreview();	
				shutterFlag = false;
				before();
			} else if (!shutterFlag && backFlag) {
				finish();
			}
		}
		return true;
	}

	// Chooses 4:3 preview and picture sizes no smaller than the requested ones.
	private void setCameraParams() {
		Camera.Parameters param = mCamera.getParameters();
		// An unmodified copy of the parameters, which surfaceDestroyed restores before release.
		cameraParam = mCamera.getParameters();
		try {
			String[] tmpSize;
			String[] preSize;
			String[] picSize;
			String workSize;

			// For each listed size i, the inner loop swaps tmpSize for any other size that is
			// smaller in both dimensions, at least iW×iH and 4:3, where |3w−4h|<5. Because tmpSize
			// keeps changing, the search moves toward smaller sizes. The first result that passes
			// the check is applied. For example, 640x480 gives |1920−1920|=0 and is kept, while
			// 800x480 gives 480 and is rejected.
			preSize = param.get("preview-size-values").split(",");
			for (int i = 0; i < preSize.length; i++) {
				tmpSize = preSize[i].split("x");
				for (int j = 0; j < preSize.length; j++) {
					if (j != i) {
						workSize = preSize[j];
						if (Integer.parseInt(tmpSize[0]) > Integer.parseInt(workSize.split("x")[0])
								&& Integer.parseInt(tmpSize[1]) > Integer.parseInt(workSize.split("x")[1])
								&& Integer.parseInt(workSize.split("x")[0]) >= iW
								&& Integer.parseInt(workSize.split("x")[1]) >= iH
								&& Math.abs((Integer.parseInt(workSize.split("x")[0]) * 3)
										- (Integer.parseInt(workSize.split("x")[1]) * 4)) < 5) {
							tmpSize = workSize.split("x");
						}
					}
				}
				if (Math.abs((Integer.parseInt(tmpSize[0]) * 3) - (Integer.parseInt(tmpSize[1]) * 4)) < 5
						&& Integer.parseInt(tmpSize[0]) >= iW && Integer.parseInt(tmpSize[1]) >= iH) {
					param.setPreviewSize(Integer.parseInt(tmpSize[0]), Integer.parseInt(tmpSize[1]));
					SDLog.put("previewsize : " + tmpSize[0] + "X" + tmpSize[1]);
					break;
				}
			}

			// This search works like the preview one. The lower bounds come from Def.P_SIZE of the
			// saved size setting, with its indices swapped against width and height, and sizes
			// must also be strictly larger than Def.E_SIZE.
			picSize = param.get("picture-size-values").split(",");
			for (int i = 0; i < picSize.length; i++) {
				tmpSize = picSize[i].split("x");
				workSize = getSettingSize();
				int[] p_size = Def.P_SIZE(workSize);
				for (int j = 0; j < picSize.length; j++) {
					if (j != i) {
						workSize = picSize[j];
						if (
								Integer.parseInt(tmpSize[0]) > Integer.parseInt(workSize.split("x")[0])
								&& Integer.parseInt(tmpSize[1]) > Integer.parseInt(workSize.split("x")[1])
								&& Integer.parseInt(workSize.split("x")[0]) >= p_size[1]
								&& Integer.parseInt(workSize.split("x")[1]) >= p_size[0]
								&& Integer.parseInt(workSize.split("x")[0]) > Def.E_SIZE[1]
								&& Integer.parseInt(workSize.split("x")[1]) > Def.E_SIZE[0]
								&& Math.abs((Integer.parseInt(workSize.split("x")[0]) * 3) - (Integer.parseInt(workSize.split("x")[1]) * 4)) < 5) {
							tmpSize = workSize.split("x");
						}
					}
				}
				if (Math.abs((Integer.parseInt(tmpSize[0]) * 3) - (Integer.parseInt(tmpSize[1]) * 4)) < 5
						&& Integer.parseInt(tmpSize[0]) >= p_size[1] && Integer.parseInt(tmpSize[1]) >= p_size[0]
						&& Integer.parseInt(tmpSize[0]) > Def.E_SIZE[1] && Integer.parseInt(tmpSize[1]) > Def.E_SIZE[0]) {
					param.setPictureSize(Integer.parseInt(tmpSize[0]), Integer.parseInt(tmpSize[1]));
					SDLog.put("picturesize : " + tmpSize[0] + "X" + tmpSize[1]);
					break;
				}
			}
		} catch (Exception e) {
		}

		// A missing key or a parse failure above is swallowed, so whatever sizes were set before
		// it still get applied here.
		mCamera.setParameters(param);
	}

	private void startPreview() {
		if (mCamera != null) {
			try {
				mCamera.startPreview();
			} catch (Exception e) {
				Log.e("errorPreview", "" + e.toString());
				SDLog.put(e.toString());
			}
		}
	}

	synchronized void takePicture() {
		if (mCamera != null) {
			// Only the JPEG callback is supplied; the shutter and raw callbacks are null.
			mCamera.takePicture(null, null, new Camera.PictureCallback() {
				public void onPictureTaken(byte[] data, Camera camera) {
					bmpByte = data;
					shutterFlag = true;
					backFlag = true;
					after();
				}
			});
		}
	}

	/**
	 * Pre-capture layout: take and cancel are shown, enabled and rotated, and export and retake
	 * are hidden with their animations cleared.
	 */
	private void before() {
		takeBtn.setVisibility(View.VISIBLE);
		takeBtn.setEnabled(true);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setEnabled(true);
		actBtn.setVisibility(View.GONE);
		retakeBtn.setVisibility(View.GONE);
		takeBtn.startAnimation(anim);
		cancelBtn.startAnimation(anim);
		actBtn.setAnimation(null);
		retakeBtn.setAnimation(null);
	}

	/**
	 * Post-capture layout; isClickable is re-armed here so a capture can follow a retake.
	 */
	private void after() {
		takeBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
		actBtn.setVisibility(View.VISIBLE);
		retakeBtn.setVisibility(View.VISIBLE);
		isClickable = true;

		takeBtn.setAnimation(null);
		cancelBtn.setAnimation(null);
		actBtn.startAnimation(anim);
		retakeBtn.startAnimation(anim);
	}

	synchronized void editPicture() {
		try {
			// The bytes are decoded, rotated 90 degrees through the Matrix and re-compressed as
			// JPEG at quality 80. Any exception leaves bmpByte null for the caller to trip on.
			Bitmap bitmap = BitmapFactory.decodeByteArray(bmpByte, 0, bmpByte.length);
			Matrix mtx = new Matrix();
			
			mtx.setRotate(90);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), mtx, false);

			ByteArrayOutputStream imageData = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 80, imageData);
			bmpByte = imageData.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			SDLog.writeError(e);
			SDLog.put(e.toString());
			bmpByte = null;
		}
	}

	/**
	 * The whole of Def.sizeF is read in Def.maxByteSize chunks and returned as a string. Any
	 * failure, such as the file not existing, returns "VGA(640x480)".
	 */
	public String getSettingSize() {
		String result = "VGA(640x480)";
		byte[] w = new byte[Def.maxByteSize];
		InputStream in;
		ByteArrayOutputStream out;
		int size;
		try {
			in = openFileInput(Def.sizeF);
			out = new ByteArrayOutputStream();
			while (true) {
				size = in.read(w);
				if (size <= 0) {
					break;
				}
				out.write(w, 0, size);
			}
			out.close();
			in.close();
			return out.toString();
		} catch (Exception e) {
			return result;
		}
	}

	class CameraView extends SurfaceView implements SurfaceHolder.Callback {
		public SurfaceHolder surfaceHolder;

		public CameraView(Context context) {
			super(context);
			surfaceHolder = getHolder();
			surfaceHolder.addCallback(this);
			// Push-buffer surfaces are what older Android versions need to display a camera
			// preview.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * The camera is reopened if needed, its current parameters are reapplied and the preview
		 * is restarted. A failure releases the camera, opens CameraErrorDialog and exits the
		 * process.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
			try {
				if (mCamera == null) {
					mCamera = Camera.open();
				}
				Camera.Parameters parameters = mCamera.getParameters();
				mCamera.setParameters(parameters);
				mCamera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
				SDLog.writeError(e);
				SDLog.put(e.toString());
				if (mCamera != null) {
					mCamera.release();
				}
				mCamera = null;
				initialized = false;
				intent = new Intent();
				intent.setClass(CameraActivity2.this, CameraErrorDialog.class);
				startActivity(intent);
				System.exit(0);
			}
		}

		public void surfaceCreated(SurfaceHolder holder) {
			try {
				// initialized limits opening the camera and attaching the preview display to once
				// per instance, while sizes are reselected and the preview restarted on every
				// call.
				if (!initialized) {
					initialized = true;


					try {
						mCamera = Camera.open();
						mScreenResolution = appUtils.getScreenResolution(getApplication());
						mCamera.setPreviewDisplay(holder);
					} catch (Exception e) {
						Log.e("opneError", "" + e.toString());
						// The exception is rethrown so the outer handler releases the camera and
						// shows the error dialog.
						throw e;
					}

				}
				setCameraParams();
				startPreview();
			} catch (Exception e) {
				e.printStackTrace();
				SDLog.writeError(e);
				SDLog.put(e.toString());
				if (mCamera != null) {
					mCamera.release();
				}
				mCamera = null;
				initialized = false;
				intent = new Intent();
				intent.setClass(CameraActivity2.this, CameraErrorDialog.class);
				startActivity(intent);
				System.exit(0);
			}
		}

		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				try{
					// Restoring the saved parameters and stopping the preview may throw. Release
					// in finally still runs and clears mCamera.
					mCamera.setParameters(cameraParam);
					mCamera.stopPreview();
				} catch (Exception e) {
				} finally {
					mCamera.release();
					mCamera = null;
				}
			}
		}
	}
}
