/*
 * Runs a full-screen camera screen: a preview surface, a bottom bar of four buttons, an ad view
 * and a zoom-level label. Pressing the shutter starts autofocus, whose callback calls takePicture;
 * the picture callback stores the JPEG bytes and switches the bar from the before() layout to the
 * after() layout. Export rotates and re-encodes the bytes, writes them to a private file and
 * returns RESULT_OK, while retake or Back restarts the preview. The nested CameraView opens the
 * camera when its surface is created, picks preview and picture sizes, and releases the camera
 * when the surface is destroyed. The flags shutterFlag, backFlag and isClickable are shared by the
 * listeners and decide which actions work in each phase.
 */
package com.lorvorix.BubbleFace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.admob.android.ads.AdView;
import com.lorvorix.BubbleFace.Error.CameraErrorDialog;
import com.lorvorix.BubbleFace.Error.ErrorDialog;
import com.lorvorix.BubbleFace.Error.ImageErrorDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CameraActivity extends Activity {
	private Camera mCamera;
	private Camera.Parameters cameraParam;
	private ImageButton takeBtn;
	private ImageButton actBtn;
	private Button retakeBtn;
	private Button cancelBtn;
	private byte[] bmpByte;
	private Intent intent;
	/**
	 * True from the picture callback until retake or Back resets it; while it is true, zoom taps
	 * are ignored and Back returns to the preview.
	 */
	private boolean shutterFlag = false;
	private Point mScreenResolution;
	private ImageView zoomVol; 
	/**
	 * Minimum preview width and height that setCameraParams will accept.
	 */
	private int iW = 640;
	private int iH = 480;
	/**
	 * Makes surfaceCreated open the camera only once; the error paths reset it.
	 */
	private boolean initialized = false;
	/**
	 * False between the shutter press and the picture callback, so Back and zoom taps do nothing
	 * while a capture is in progress.
	 */
	private boolean backFlag = true;
	/**
	 * Current zoom step, which cycles from 0 up to the camera's max-zoom and back to 0.
	 */
	private int vol = 0;
	/**
	 * Cleared on the shutter press so repeated shutter or cancel taps are ignored; after() sets it
	 * again.
	 */
	private boolean isClickable = true;

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Finishing here means the activity never resumes, so leaving the screen discards any captured
	 * picture.
	 */
	public void onPause() {
		super.onPause();
		finish();
	}

	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		// for full screen
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		w.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mScreenResolution = appUtils.getScreenResolution(this);
		// Picture size derived from the screen, used only to size the preview view.
		Point point = appUtils.getPictureSize(mScreenResolution);

		RelativeLayout layout = new RelativeLayout(this.getApplication());
		layout.setBackgroundColor(Color.BLACK);
        this.setContentView(layout);
		
		CameraView cameraView = new CameraView(this.getApplication());
		// The bottom margin equal to the bar height keeps the preview above the button bar.
		cameraView.setLayoutParams(RLParams.getParams(point.x, point.y,
				RelativeLayout.ALIGN_PARENT_BOTTOM, new int[] { 0, 0, 0,
						Def.barHeight(mScreenResolution.y) }));

		// bottom menu
		RelativeLayout btnBar = new RelativeLayout(this.getApplication());
		btnBar.setLayoutParams(RLParams.getParams(ViewGroup.LayoutParams.FILL_PARENT,
				Def.barHeight(mScreenResolution.y), RelativeLayout.ALIGN_PARENT_BOTTOM));
		btnBar.setBackgroundResource(R.drawable.bar1);

		// bottom menu
		this.takeBtn = new ImageButton(this.getApplication());
		this.takeBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(this.getApplication(), R.drawable.camera, mScreenResolution.x / 6,
						Def.barHeight(mScreenResolution.y)));
		this.takeBtn.setLayoutParams(RLParams.getParams(mScreenResolution.x / 6, Def.barHeight(mScreenResolution.y), RelativeLayout.CENTER_HORIZONTAL));
		// Both buttons are disabled before autofocus so a second tap cannot start another capture;
		// the focus callback then takes the picture.
		this.takeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(isClickable){
					isClickable = false;
					backFlag = false;
					takeBtn.setEnabled(false);
					cancelBtn.setEnabled(false);
					mCamera.autoFocus(autoFocusListener);
				}
			}
		});

		// bottom menu
		this.cancelBtn = new Button(getApplication());
		this.cancelBtn.setLayoutParams(RLParams.getParams(
				mScreenResolution.x / 6, Def.barHeight(mScreenResolution.y),
				RelativeLayout.ALIGN_PARENT_LEFT));
		this.cancelBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(this
				.getApplication(), R.drawable.back, mScreenResolution.x / 6,
				Def.barHeight(mScreenResolution.y)));
		this.cancelBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if(isClickable){
					finish();
				}
			}
		});

		// bottom menu
		this.actBtn = new ImageButton(this.getApplication());
		this.actBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(this
				.getApplication(), R.drawable.export,
				mScreenResolution.x / 6, Def.barHeight(mScreenResolution.y)));
		this.actBtn.setAdjustViewBounds(true);
		this.actBtn.setMaxHeight(Def.barHeight(mScreenResolution.y));
		this.actBtn.setLayoutParams(RLParams.getParams(
				mScreenResolution.x / 6, Def.barHeight(mScreenResolution.y),
				RelativeLayout.ALIGN_PARENT_RIGHT));
		// Any Exception opens ImageErrorDialog. If editPicture fails, bmpByte is null and
		// bmpByte.length throws, so that case reaches the image-error path too.
		this.actBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				actBtn.setEnabled(false);
				retakeBtn.setEnabled(false);
				OutputStream out = null;
				try {
					editPicture();

					// The old file is deleted before opening in MODE_APPEND, so the file holds
					// only this picture.
					deleteFile(Def.imageF);
					out = openFileOutput(Def.imageF, MODE_APPEND);
					out.write(bmpByte, 0, bmpByte.length);
					out.close();
					bmpByte = null;
					intent = getIntent();
					setResult(RESULT_OK, intent);
					finish();

				} catch (Exception e) {
					deleteFile(Def.imageF);
					if(out != null){
						try{
							out.close();
						}catch(Exception ee){
							
						}
					}
					e.printStackTrace();
					SDLog.writeError(e);
					SDLog.put(e.toString());

					// -> Image Error
					intent = new Intent();
					intent.setClass(CameraActivity.this,
							ImageErrorDialog.class);
					startActivity(intent);
					finish();
				} catch (Error e) {
					e.printStackTrace();
					SDLog.writeError(e);
					SDLog.put(e.toString());
					// -> Error
					intent = new Intent();
					intent.setClass(CameraActivity.this, ErrorDialog.class);
					System.gc();
					startActivity(intent);
					finish();
				}
			}
		});

		// bottom menu
		this.retakeBtn = new Button(this.getApplication());
		this.retakeBtn.setLayoutParams(RLParams.getParams(
				mScreenResolution.x / 6, Def.barHeight(mScreenResolution.y),
				RelativeLayout.ALIGN_PARENT_LEFT));
		this.retakeBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(this
				.getApplication(), R.drawable.back, mScreenResolution.x / 6,
				Def.barHeight(mScreenResolution.y)));
		// Same steps as Back after a capture: restart the preview, clear shutterFlag and restore
		// the shutter layout.
		this.retakeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startPreview();
				shutterFlag = false;
				before();
			}
		});

		// add bottom menu
		btnBar.addView(this.takeBtn);
		btnBar.addView(this.cancelBtn);
		btnBar.addView(this.actBtn);
		btnBar.addView(this.retakeBtn);

		// Starts in the shutter layout; this must run after all four buttons exist.
		before();
		
		//ADMOB
		AdView ad = new AdView(this);
		ad.setLayoutParams(RLParams.getParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.ALIGN_PARENT_TOP));
		
		layout.addView(cameraView);
		layout.addView(btnBar);
		layout.addView(ad);
		
		// tapping the preview steps through the zoom levels
		cameraView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Camera.Parameters param = mCamera.getParameters();
				String zoomSupported = param.get("zoom-supported");
				String zoomV = param.get("zoom");
				String maxZoom = param.get("max-zoom");
				
				if( "true".equals(zoomSupported) && zoomV != null && maxZoom != null && shutterFlag == false && backFlag == true ){
					int max = param.getInt("max-zoom");
					if( vol < max){
						vol++;
					}else{
						vol = 0;
					}
					
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(Color.WHITE);
					paint.setTextSize(16);
					String volS = vol + "/" + max;
					
					// The label bitmap is 10% larger than the text, and drawing at y = -ascent
					// puts the top of the text at the bitmap's top edge.
					int w = (int)(1.1*paint.measureText(volS));
					int h = (int)(1.1*(paint.descent() - paint.ascent()));
					Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bm);
					canvas.drawText(volS, 0, -paint.ascent(), paint);
					
					zoomVol.setImageBitmap(bm);

					// The label stays fully visible for 1 s, fades out over the next 1 s, and
					// fillAfter keeps it hidden afterwards.
					AlphaAnimation aa = new AlphaAnimation(1.0f , 0.0f ) ;
					int offset = 1000;
					int duration = 1000;
					aa.setStartOffset(offset) ;
					aa.setDuration(duration) ;
					aa.setFillAfter(true);
					zoomVol.setAnimation(aa) ;
					
					// Picture-time zoom is scaled from the preview step by integer division:
					// taking-picture-zoom-max 30 and max 5 give rate 6, so step 3 sets 18. It is
					// left untouched unless its maximum exceeds max.
					if(param.get("taking-picture-zoom")!=null && param.get("taking-picture-zoom-max")!=null){
						if(param.getInt("taking-picture-zoom-max") > max){
							int rate = param.getInt("taking-picture-zoom-max")/max;
							param.set("taking-picture-zoom", vol*rate);
						}
					}
					
					param.set("zoom", vol);
					mCamera.setParameters(param);

				}
			}
		});
		
		// zoom level overlay
		LinearLayout layoutZoom = new LinearLayout(this.getApplication());
		ViewGroup.LayoutParams p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		zoomVol = new ImageView(this.getApplication());
		
		addContentView(layoutZoom, p);
		layoutZoom.setGravity(Gravity.RIGHT);
		layoutZoom.addView(zoomVol);

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes every key. During capture both flags are false, so Back does
		// nothing.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// After a capture, Back acts like the retake button instead of leaving.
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

	/**
	 * The picture is taken whether or not focusing succeeded.
	 */
	private Camera.AutoFocusCallback autoFocusListener = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			takePicture();
		}
	};

	/**
	 * cameraParam is a separate snapshot of the starting parameters; surfaceDestroyed restores it.
	 */
	private void setCameraParams() {
		Camera.Parameters param = mCamera.getParameters();
		cameraParam = mCamera.getParameters();

		// For each listed size, the inner loop keeps moving iniS to any other size that is
		// strictly smaller on both sides, at least iW by iH, and about 4:3 (|3w - 4h| < 5). The
		// first result that passes the same checks is applied. For "1280x960,640x480", 1280x960
		// moves to 640x480 (1920 = 1920), which is then set.
		try {
			// Preview Size
			String tmpS = param.get("preview-size-values").concat(",");
			String[] tmpSize = tmpS.split(",");
			for (int i = 0; i < tmpSize.length; i++) {
				String[] iniS = tmpSize[i].split("x");
				for (int j = 0; j < tmpSize.length; j++) {
					if (j != i) {
						String[] s = tmpSize[j].split("x");
						if (Integer.parseInt(iniS[0]) > Integer.parseInt(s[0])
								&& Integer.parseInt(iniS[1]) > Integer
										.parseInt(s[1])) {
							if (Integer.parseInt(s[0]) >= iW
									&& Integer.parseInt(s[1]) >= iH){
								if(Math.abs(Integer.parseInt(s[0])*3 - Integer.parseInt(s[1])*4) < 5 ){
									iniS = s;
								}
							}
						}
					}
				}
				if(Math.abs(Integer.parseInt(iniS[0])*3 - Integer.parseInt(iniS[1])*4) < 5 ){
					if(Integer.parseInt(iniS[0]) >= iW
							&& Integer.parseInt(iniS[1]) >= iH){
						param.setPreviewSize(Integer.parseInt(iniS[0]), Integer
								.parseInt(iniS[1]));
						SDLog.put("previewsize : " + iniS[0]+ "X" + iniS[1]);
						break;
					}
				}
			}

			// Picture Size
			String tmpPS = param.get("picture-size-values").concat(",");
			String[] tmpPSize = tmpPS.split(",");
			for (int i = 0; i < tmpPSize.length; i++) {
				String[] iniS2 = tmpPSize[i].split("x");
				// The setting file is read again on every pass of the outer loop.
				String setSize = getSettingSize();
				int[] pSize = Def.P_SIZE(setSize);
				for (int j = 0; j < tmpPSize.length; j++) {
					if (j != i) {
						String[] s = tmpPSize[j].split("x");
						if (Integer.parseInt(iniS2[0]) > Integer
								.parseInt(s[0])
								&& Integer.parseInt(iniS2[1]) > Integer
										.parseInt(s[1])) {
							if (Integer.parseInt(s[0]) >= pSize[1]
									&& Integer.parseInt(s[1]) >= pSize[0]
									&& Integer.parseInt(s[0]) > Def.E_SIZE[1]
									&& Integer.parseInt(s[1]) > Def.E_SIZE[0]){
								if(Math.abs(Integer.parseInt(s[0])*3 - Integer.parseInt(s[1])*4) < 5 ){
									iniS2= s; 
								}
							}
						}
					}
				}
				
				if(Math.abs(Integer.parseInt(iniS2[0])*3 - Integer.parseInt(iniS2[1])*4) < 5 ){
					if (Integer.parseInt(iniS2[0]) >= pSize[1]
							&& Integer.parseInt(iniS2[1]) >= pSize[0]
							&& Integer.parseInt(iniS2[0]) > Def.E_SIZE[1]
							&& Integer.parseInt(iniS2[1]) > Def.E_SIZE[0]) {
						param.setPictureSize(Integer.parseInt(iniS2[0]), Integer
								.parseInt(iniS2[1]));
						SDLog.put("picturesize : " + iniS2[0]+ "X" + iniS2[1]);
						break;
					}
				}
			}

		} catch (Exception e) {
		}

		// This is applied even if a missing key or a parse failure stopped the search partway,
		// keeping whichever sizes were set before the failure.
		mCamera.setParameters(param);
	}

	/**
	 * Does nothing when no camera is open; failures are logged and not rethrown.
	 */
	private void startPreview() {
		if (mCamera == null) {
			return;
		} else {
			try {
				mCamera.startPreview();
			} catch (Exception e) {
				Log.e("errorPreview", "" + e.toString());
				SDLog.put(e.toString());
			}
		}
	}

	/**
	 * Only the JPEG callback is supplied; it keeps the bytes, clears the capture state and shows
	 * the review buttons.
	 */
	synchronized void takePicture() {
		if (mCamera != null) {
			mCamera.takePicture(null, null, new Camera.PictureCallback() {
				@Override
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
	 * Shutter layout: shutter and cancel are shown and enabled, export and retake are hidden.
	 */
	private void before() {
		takeBtn.setVisibility(View.VISIBLE);
		takeBtn.setEnabled(true);
		cancelBtn.setVisibility(View.VISIBLE);
		cancelBtn.setEnabled(true);
		actBtn.setVisibility(View.GONE);
		retakeBtn.setVisibility(View.GONE);
	}

	/**
	 * Review layout; it also sets isClickable again so the next capture can start.
	 */
	private void after() {
		takeBtn.setVisibility(View.GONE);
		cancelBtn.setVisibility(View.GONE);
		actBtn.setVisibility(View.VISIBLE);
		retakeBtn.setVisibility(View.VISIBLE);
		isClickable = true;
	}

	/**
	 * The surface callbacks own the camera's lifecycle: open on create, restart on change, release
	 * on destroy.
	 */
	class CameraView extends SurfaceView implements SurfaceHolder.Callback {
		public SurfaceHolder surfaceHolder;

		public CameraView(Context context) {
			super(context);
			surfaceHolder = this.getHolder();
			surfaceHolder.addCallback(this);
			// Push-buffer surfaces are what the camera preview needs on older Android versions.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		/**
		 * Reopens the camera if it was released, reapplies its parameters and restarts the
		 * preview. Any failure releases the camera, opens CameraErrorDialog and ends the process.
		 */
		public void surfaceChanged(SurfaceHolder holder, int format, int w,
				int h) {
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
				if (mCamera != null)
					mCamera.release();
				mCamera = null;
				initialized = false;
				intent = new Intent();
				intent.setClass(CameraActivity.this, CameraErrorDialog.class);
				startActivity(intent);
				System.exit(0);
			}
		}

		/**
		 * The camera is opened, rotated 90 degrees and bound to the holder before the sizes are
		 * chosen and the preview starts. A failure at any step follows the same release, dialog
		 * and exit path as surfaceChanged.
		 */
		public void surfaceCreated(SurfaceHolder holder) {
			try {
				if (!initialized) {
					initialized = true;
					try {
						mCamera = Camera.open();
						mCamera.setDisplayOrientation(90);
						mScreenResolution = appUtils
								.getScreenResolution(CameraActivity.this
										.getApplication());
						mCamera.setPreviewDisplay(holder);
					} catch (Exception e) {
						Log.e("opneError","" + e.toString());
						throw e;
					}
				}
				setCameraParams();
				startPreview();
			} catch (Exception e) {
				e.printStackTrace();
				SDLog.writeError(e);
				SDLog.put(e.toString());
				if (mCamera != null)
					mCamera.release();
				mCamera = null;
				initialized = false;
				intent = new Intent();
				intent.setClass(CameraActivity.this, CameraErrorDialog.class);
				startActivity(intent);
				System.exit(0);
			}
		}

		/**
		 * The saved parameters are restored before stopping the preview, and release runs in
		 * finally so the camera is freed even if restoring throws.
		 */
		public void surfaceDestroyed(SurfaceHolder holder) {
			if (mCamera != null) {
				try {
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

	/**
	 * Decodes the captured JPEG, rotates it 90 degrees clockwise and re-encodes it at quality 80
	 * back into bmpByte. On any exception bmpByte becomes null, which the export handler then
	 * hits.
	 */
	synchronized void editPicture() {
		try {
			Bitmap bm = BitmapFactory.decodeByteArray(bmpByte, 0, bmpByte.length);
			Matrix matrix = new Matrix();
			matrix.setRotate(90);
			bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.JPEG, 80, baos);
			bmpByte = baos.toByteArray();
		} catch (Exception e) {
			e.printStackTrace();
			SDLog.writeError(e);
			SDLog.put(e.toString());
			bmpByte = null;
		}
	}

	/**
	 * Reads the whole size file as a string in chunks of Def.maxByteSize. A missing or unreadable
	 * file gives "VGA(640x480)", while an empty file gives "". The result goes to Def.P_SIZE.
	 */
	public String getSettingSize(){
		byte[] w = new byte[Def.maxByteSize];
		InputStream in = null;
		ByteArrayOutputStream out = null;
		String sizeName = "";
		try{
			in = openFileInput(Def.sizeF);
			out = new ByteArrayOutputStream();
			int size=0;
			while((size=in.read(w))>0){
				out.write(w,0,size);
			}
			
			out.close();
			in.close();
			sizeName = out.toString();
		}catch(Exception e){
			sizeName = "VGA(640x480)";
		}
		return sizeName;
	}
}
