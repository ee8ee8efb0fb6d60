/*
 * Runs the single screen of an image editor: it builds every view in code, loads a stored picture
 * into the edit2 view, lets the user tune a rate and a bubble count, runs processing, then saves
 * or shares the result. onCreate assembles a main layout and stacks three full-screen overlays
 * (info, how-to, settings) on top of it; these slide in and out with animations whose start and
 * end all report back to this activity. The static isClickable flag blocks input from the moment
 * an overlay starts moving until 200 ms after its animation ends. Pictures arrive from a camera
 * activity or the gallery through onActivityResult, which writes them to the private file
 * Def.imageF that edit2 reads. A chain of background threads started in onPause ends the process
 * if the activity stays away from the foreground long enough.
 */
package com.lorvorix.BubbleFace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.admob.android.ads.AdView;
import com.lorvorix.BubbleFace.Error.EditErrorDialog;
import com.lorvorix.BubbleFace.Error.ErrorDialog;
import com.lorvorix.BubbleFace.Error.ImageErrorDialog;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends Activity implements Animation.AnimationListener{

	private int fp = LayoutParams.FILL_PARENT;
	private int wc = LayoutParams.WRAP_CONTENT;
	private int white = Color.WHITE;
	private int black = Color.BLACK;
	/**
	 * Request codes passed to startActivityForResult; onActivityResult tells gallery and camera
	 * results apart by them.
	 */
	private int REQUEST_GALLERY = 1;
	private int CAMERA = 2;
	
	private Activity context;
	/**
	 * anim and actAnim record the animation currently running so onStop can cancel it; they are
	 * set in onAnimationStart and anim is cleared in onAnimationEnd.
	 */
	private boolean anim =false;
	private Animation actAnim;
	/**
	 * The view that a closing animation hides once it ends; each close handler sets it right after
	 * starting the animation.
	 */
	private View animV;

	public static ImageButton addBtn;
	/**
	 * Static flag that gates the buttons, the rate bar and the back key while an overlay animates;
	 * it is cleared before an animation starts and set again 200 ms after onAnimationEnd.
	 */
	public static boolean isClickable = true;
	
	private Handler handler = new Handler();
	/**
	 * reStart and onAnother stop the exit countdown: the foreground callbacks set reStart, and
	 * onAnother is set before another activity is launched; isFinish stops it once the activity is
	 * ending.
	 */
	private boolean reStart = false;
	private boolean isFinish =false;
	
 	/**
 	 * Steps taken by the exit countdown, at 100 ms each, so 3000 steps gives the five minutes.
 	 */
 	private int count =0;
 	// Exits the process after about 5 minutes in the background
 	private Runnable runnable = new Runnable(){
		// Each step runs on its own thread, sleeps 100 ms and then starts a new thread for the
		// next step instead of looping; as soon as any stop flag is true the step resets count to
		// zero and starts no successor, which ends the chain.
		public void run() {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if(!reStart && !onAnother && !isFinish){
				if(count<3000){
					count++;
					new Thread(runnable).start();
				}else{
					isFinish=true;
					Log.e("BubbleFace", "finish");
					// Kills the whole process, not just this activity, so every static field here
					// starts fresh on the next launch.
					System.exit(0);
				}
			}else{
				count =0;
			}
		}
 	};
 	
 	public static int visible = View.VISIBLE;
 	public static int gone = View.GONE;
 	
	/**
	 * Screen size in pixels, read once in onCreate; button widths, bar heights and animation
	 * distances are all derived from it.
	 */
	private Point mScreenResolution;
	
	@Override
	public void onStop() {    
	    super.onStop();
	    if(anim){
	    	actAnim.cancel();
	    	onAnimationEnd(actAnim);
	    }
	    mainLayout.setVisibility(visible);
	 }

	@Override
	public void onPause(){
		super.onPause();
		// Clearing reStart and starting the chain begins the exit countdown; any later onStart,
		// onRestart or onResume sets reStart back to true, so the next step stops it.
		reStart = false;
		new Thread(runnable).start();
	}

	@Override
	public void onStart(){
		super.onStart();
		// An overlay left open covers the whole screen, so the main layout under it is hidden
		// rather than drawn for nothing.
		if(setLayout.getVisibility()==visible || howToLayout.getVisibility()==visible ||
				infoLayout.getVisibility()==visible)   mainLayout.setVisibility(gone);
 		reStart = true;
		onAnother = false;
	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		reStart = true;
		onAnother = false;
	}
	
	public void onResume(){
		super.onResume();
		reStart = true;
		onAnother = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 // requestWindowFeature has to be called before any content is set, which is why both
		 // window calls come first.
		 this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 context = this;
		 mScreenResolution = appUtils.getScreenResolution(context);
		 
		 // The bottom bar is split into six button slots; a 480-pixel-wide screen gives 80-pixel
		 // buttons.
		 int btnW = mScreenResolution.x/6;
		 // The animations are built before the layouts so the listeners and the help intro below
		 // find them ready.
		 setAnim();
	     RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(fp, fp);
	     RelativeLayout.LayoutParams barParams = new RelativeLayout.LayoutParams(fp, Def.barHeight(mScreenResolution.y));
	     
	     try{
	    	 // The main layout becomes the content view and each overlay is then added on top of
	    	 // it, so the settings layout, added last, is drawn above the others.
	    	 setMainLayout(btnW);
	    	 this.setContentView(mainLayout);
	    	 
	    	 setInfoLayout(barParams);
	    	 this.addContentView(infoLayout, params);

	    	 setHowToLayout(params, barParams);
	    	 this.addContentView(howToLayout, params);

	    	 setSetLayout(barParams);
	    	 this.addContentView(setLayout, params);

	    	 // Opening and closing Def.imageF only checks that a stored picture exists;
	    	 // FileNotFoundException sends control to noImage and leaves the editor empty.
	    	 this.openFileInput(Def.imageF).close();
	    	 // A picture from an earlier session is loaded straight into the editor and the
	    	 // controls are enabled to match its bubble count.
	    	 eView.readFile(context);
	    	 editable();
	    	 eView.setVisibility(visible);

	     }catch(FileNotFoundException e){
	    	 noImage();
	     }catch (Exception e) {
	    	 // Any other failure discards the stored picture so the next launch starts without it,
	    	 // shows the image error screen and ends this activity.
	    	 deleteFile(Def.imageF);
	    	 Intent intent = new Intent();
	    	 intent.setClass(this,ImageErrorDialog.class);
	    	 startActivity(intent);
	    	 finish();
	    	 isFinish = true;
	     }catch (Error e) {
	    	 // Errors such as running out of memory get the general error screen instead, after
	    	 // the same cleanup.
	    	 deleteFile(Def.imageF);
	    	 Intent intent = new Intent();
	    	 intent.setClass(this,ErrorDialog.class);
	    	 startActivity(intent);
	    	 finish();
	    	 isFinish = true;
		}

	     //Move intro
	     if(!Def.isShowHelp(getApplication())){
	    	 new Thread(new Runnable(){
					public void run() {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// Input is blocked before the overlay appears, and onAnimationEnd releases
						// it.
						isClickable = false;
						handler.post(new Runnable(){
							public void run(){
								try{
									howToLayout.setVisibility(visible);
									howToLayout.startAnimation(upHowTo);
								}catch(Error e){
									// If showing the overlay throws an Error, "help" is written as
									// true before the activity closes, so the next launch skips
									// this intro.
									SharedPreferences pref = getSharedPreferences("help", Context.MODE_PRIVATE); 
									SharedPreferences.Editor editor = pref.edit();
									editor.putBoolean("help",true);
									editor.commit();
							    	finish();
							    	isFinish = true;
								}
							}
						});
					}
				}).start();
	     }
	}

	private void setMainLayout(int btnW) {
		// Width of the edit area, taken from the picture size helper rather than the raw screen
		// width.
		Point point = appUtils.getPictureSize(mScreenResolution);
		int barH = Def.barHeight(mScreenResolution.y);
		
		// Four-slot margin arrays for RLParams; with 80-pixel buttons, lMargin puts a button one
		// slot in from the left and lMargin2 two slots, rMargin and rMargin2 do the same from the
		// right, and the others keep views clear of the bar heights.
		int[] lMargin = new int[]{btnW, 0, 0, 0};
		int[] lMargin2 = new int[]{btnW*2, 0, 0, 0};
		int[] uMargin = new int[]{0, barH+10, 0, 0};
		int[] rMargin = new int[]{0, 0, btnW, 0};
		int[] rMargin2 = new int[]{0, 0, btnW*2, 0};
		int[] dMargin = new int[]{0, 0, 0, barH};
		int[] dMargin2 = new int[]{0, 0, 0, barH+10};
		
		//CameraBtn
		ImageButton cameraBtn = new ImageButton(context);
		// Camera and info buttons sit at the two edges of the bar; delete and remove step in from
		// the left, process and add step in from the right.
		cameraBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(context, R.drawable.camera, btnW, barH));
		setImageBtn(cameraBtn, btnW, barH);
		cameraBtn.setOnClickListener(cameraBtnListener);
		cameraBtn.setLayoutParams(RLParams.getParams(btnW, barH, RelativeLayout.ALIGN_PARENT_LEFT));
		//InfoBtn
		ImageButton infoBtn = new ImageButton(context);
		infoBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(context, R.drawable.info, btnW, barH));
		setImageBtn(infoBtn, btnW, barH);
		infoBtn.setOnClickListener(infoBtnListener);
		infoBtn.setLayoutParams(RLParams.getParams(btnW, barH, RelativeLayout.ALIGN_PARENT_RIGHT));
		//DelBtn
		delBtn = new ImageButton(context);
		delBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(context, R.drawable.dustbox, btnW, barH));
		setImageBtn(delBtn, btnW, barH);
		delBtn.setOnClickListener(delBtnListener);
		delBtn.setLayoutParams(RLParams.getParams(btnW, barH, RelativeLayout.ALIGN_PARENT_LEFT, lMargin));
		//ActBtn
		actBtn = new ImageButton(context);
		// The process button uses the white drawable while the other buttons use the inverted one;
		// editable and cleanImage switch its icon as the mode changes.
		actBtn.setBackgroundDrawable(appUtils.getWhiteDrawable(context, R.drawable.processing, btnW, barH));
		setImageBtn(actBtn, btnW, barH);
		actBtn.setOnClickListener(actBtnListener);
		actBtn.setLayoutParams(RLParams.getParams(btnW, barH, RelativeLayout.ALIGN_PARENT_RIGHT, rMargin));
		//AddBtn
		addBtn = new ImageButton(context);
		addBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(context, R.drawable.add, btnW, barH));
		setImageBtn(addBtn, btnW, barH);
		addBtn.setOnClickListener(addBtnListener);
		addBtn.setLayoutParams(RLParams.getParams(btnW, barH, RelativeLayout.ALIGN_PARENT_RIGHT, rMargin2));
		//RemoveBtn
		removeBtn = new ImageButton(context);
		removeBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(context, R.drawable.remove, btnW, barH));
		setImageBtn(removeBtn, btnW, barH);
		removeBtn.setOnClickListener(removeBtnListener);
		removeBtn.setLayoutParams(RLParams.getParams(btnW, barH, RelativeLayout.ALIGN_PARENT_LEFT, lMargin2));
		//Layout set_button
		RelativeLayout editLayout = new RelativeLayout(context);
		// The button bar spans the full width at the bottom of the screen with the bar height.
		editLayout.setLayoutParams(RLParams.getParams(fp, barH, RelativeLayout.ALIGN_PARENT_BOTTOM));
		editLayout.setBackgroundResource(R.drawable.bar1);
	    editLayout.addView(cameraBtn);
	    editLayout.addView(infoBtn);
	    editLayout.addView(delBtn);
	    editLayout.addView(actBtn);
	    editLayout.addView(addBtn);
	    editLayout.addView(removeBtn);
	    //RateBar
	    rateBar = new SeekBar(context);
	    // The rate bar sits 10 pixels above the button bar and starts at half of Def.maxRate, the
	    // same value the delete handler restores.
	    rateBar.setLayoutParams(RLParams.getParams(fp, wc, RelativeLayout.ALIGN_PARENT_BOTTOM, dMargin2));
	    rateBar.setMax(Def.maxRate);
	    rateBar.setProgress(Def.maxRate/2);
	    rateBar.setOnSeekBarChangeListener(rateBarListener);
	    //Bubble
	    bubbleLayout = new LinearLayout(context);
	    bubbleLayout.setGravity(Gravity.CENTER_HORIZONTAL);
	    bubbleLayout.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.ALIGN_PARENT_TOP, uMargin));
	    // One bubble indicator is made per edit2 bitmap slot, all showing the empty image; only
	    // the first is marked red here.
	    for(int i=0; i<bubbleImages.length; i++) {
	    	bubbleImages[i] = new ImageView(context);
			bubbleImages[i].setImageResource(R.drawable.bubble_no);
			bubbleImages[i].setPadding(Def.padding, 0, Def.padding, 0);
			bubbleLayout.addView(bubbleImages[i]);
	    }
	    bubbleImages[0].setImageResource(R.drawable.bubble_red);
	    
	    //AdView
	    AdView adView = new AdView(context);
	    adView.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.ALIGN_PARENT_TOP));
	    
	    //EditView
	    eViewParams = RLParams.getParams(point.x, mScreenResolution.y-barH, RelativeLayout.ALIGN_PARENT_BOTTOM, dMargin);
	    eView = new edit2(context, eViewParams);
	    // Hidden until a picture has been read into it.
	    eView.setVisibility(View.GONE);
		
	    //MainLayout
        mainLayout = new RelativeLayout(this);
        mainLayout.setBackgroundResource(R.drawable.default4);
        // Children added later draw above earlier ones, so the ad, the rate bar and the bubble row
        // stay visible over the edit view.
        mainLayout.addView(editLayout);
        mainLayout.addView(eView);
        mainLayout.addView(adView);
        mainLayout.addView(rateBar);
        mainLayout.addView(bubbleLayout);
	}

	private void setInfoLayout(RelativeLayout.LayoutParams barParams) {
		//InfoBar
	    TextView infoTitle = new TextView(context);
	    infoTitle.setText(R.string.infotitle);
	    infoTitle.setTextColor(white);
	    infoTitle.setTextSize(Def.titleSize);
	    infoTitle.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.CENTER_IN_PARENT));  
	    Button infoOk = new Button(context);
	    infoOk.setText(R.string.ok);
	    infoOk.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.ALIGN_PARENT_RIGHT));
	    infoOk.setOnClickListener(infoOkListener);
	    RelativeLayout infoBar = new RelativeLayout(context);
	    infoBar.setLayoutParams(barParams);
	    infoBar.setBackgroundResource(R.drawable.bar1);
	    infoBar.addView(infoTitle);
	    infoBar.addView(infoOk);
	    //ExpandalbeView
	    infoView = new ExpandableListView(context);
	    // The cache colour hint matches the white background so the list does not flash dark while
	    // it scrolls.
	    infoView.setCacheColorHint(white);
		infoLayout = new LinearLayout(context);
		infoLayout.setOrientation(LinearLayout.VERTICAL);
		infoLayout.setBackgroundColor(white);
		infoLayout.addView(infoBar);
		infoLayout.addView(infoView);
		infoLayout.setVisibility(View.GONE);
	}

	private void setHowToLayout(RelativeLayout.LayoutParams params, RelativeLayout.LayoutParams barParams) {
		//HowToBar
		TextView howToTitle = new TextView(context);
		howToTitle.setText(R.string.howToPlay);
		howToTitle.setTextColor(white);
		howToTitle.setTextSize(Def.titleSize);
		howToTitle.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.CENTER_IN_PARENT));  
		Button howToOk = new Button(context);
		howToOk.setText(R.string.ok);
		howToOk.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.ALIGN_PARENT_RIGHT));
		howToOk.setOnClickListener(howToOkListener);
		CheckBox help = new CheckBox(context);
		// The checkbox starts from the stored help setting, and each toggle writes straight back
		// to preferences through helpListener.
		help.setChecked(Def.isShowHelp(getApplication()));
		help.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.ALIGN_PARENT_LEFT));
		help.setOnCheckedChangeListener(helpListener);
		TextView showHelp = new TextView(context);
		showHelp.setText(R.string.showHelp);
		showHelp.setTextSize(Def.textSize);
		showHelp.setTextColor(white);
		showHelp.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.ALIGN_PARENT_BOTTOM));
		RelativeLayout barLayout = new RelativeLayout(context);
		barLayout.setLayoutParams(barParams);
		barLayout.setBackgroundResource(R.drawable.bar1);
		barLayout.addView(showHelp);
		barLayout.addView(help);
		barLayout.addView(howToTitle);
		barLayout.addView(howToOk);
		//Gallery
		LinearLayout layout = new LinearLayout(context);
		layout.setBackgroundColor(white);
	    howToGallery = new Gallery(context);
	    // The gallery gets its pictures from ImageAdapter; its LinearLayout wrapper supplies the
	    // white background.
	    howToGallery.setAdapter(new ImageAdapter(context));
	    layout.addView(howToGallery);
		//LieanrLayout
	    howToLayout = new LinearLayout(context);
	    howToLayout.setOrientation(LinearLayout.VERTICAL);
	    howToLayout.addView(barLayout);
	    howToLayout.addView(layout, params);
	    howToLayout.setVisibility(gone);
	}

	private void setSetLayout(RelativeLayout.LayoutParams barParams) {
		//setLayout
		setLayout = new LinearLayout(context);
		setLayout.setOrientation(LinearLayout.VERTICAL);
		setLayout.setBackgroundColor(white);
		//SetBar
		RelativeLayout setBar = new RelativeLayout(context);
		setBar.setLayoutParams(barParams);
		setBar.setBackgroundResource(R.drawable.bar1);
		TextView setTitle = new TextView(context);
		setTitle.setText(R.string.settingtitle);
		setTitle.setTextColor(white);
		setTitle.setTextSize(Def.titleSize);
		setTitle.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.CENTER_IN_PARENT));  
		Button setOk = new Button(context);
		setOk.setText(R.string.ok);
		setOk.setLayoutParams(RLParams.getParams(wc, wc, RelativeLayout.ALIGN_PARENT_RIGHT));
		setOk.setOnClickListener(setOkListener);
		setBar.addView(setTitle);
		setBar.addView(setOk);
		//Size
		TextView spinnerTitle = new TextView(context);
		spinnerTitle.setText(R.string.imagesize);
		spinnerTitle.setTextColor(black);
		spinnerTitle.setTextSize(Def.titleSize);
		//SizeSpinner
		setSpinner = new SizeSpinner(context);
		setLayout.addView(setBar);
		setLayout.addView(spinnerTitle);
		setLayout.addView(setSpinner);
		setLayout.setVisibility(gone);
	}
	
	private RelativeLayout.LayoutParams eViewParams;
	private LinearLayout infoLayout;
	private RelativeLayout mainLayout;
	private LinearLayout setLayout;
	public static LinearLayout howToLayout;
	private edit2 eView;
	private ExpandableListView infoView;
	private SizeSpinner setSpinner;
	public static Gallery howToGallery;
	public static SeekBar rateBar;
	private LinearLayout bubbleLayout;
	/**
	 * Static and sized by edit2.BITMAPCOUNT so there is one indicator per bitmap that edit2 can
	 * hold.
	 */
	public static ImageView[] bubbleImages = new ImageView[edit2.BITMAPCOUNT];
	private ImageButton actBtn;
	private ImageButton delBtn;
	private TranslateAnimation upInfo;
	private TranslateAnimation downInfo;
	public static TranslateAnimation upHowTo;
	public static TranslateAnimation downHowTo;
	private TranslateAnimation upSet;
	private TranslateAnimation downSet;
	private ScaleAnimation expandAnim;
	private ScaleAnimation reduceAnim;

	/**
	 * Every overlay gets its own slide-in (flag 0) and slide-out (flag 1) animation of 400 ms
	 * across the screen width, and the edit view gets a scale pair; this activity listens to all
	 * of them, which is how onAnimationEnd learns which one ended.
	 */
	private void setAnim() {
		int duration = 400;
		int vis =0;
		int inVis=1;
        upInfo = Def.getHorizontalAnim(duration, mScreenResolution.x, vis);
        upHowTo = Def.getHorizontalAnim(duration, mScreenResolution.x, vis);
        upSet = Def.getHorizontalAnim(duration, mScreenResolution.x, vis);
        upInfo.setAnimationListener(this);
        upHowTo.setAnimationListener(this);
        upSet.setAnimationListener(this);
        
        downInfo = Def.getHorizontalAnim(duration, mScreenResolution.x, inVis);
        downHowTo = Def.getHorizontalAnim(duration, mScreenResolution.x, inVis);
        downSet = Def.getHorizontalAnim(duration, mScreenResolution.x, inVis);
        downInfo.setAnimationListener(this);
        downHowTo.setAnimationListener(this);
        downSet.setAnimationListener(this);
        
        expandAnim = Def.getAnim(duration, mScreenResolution, vis);
        expandAnim.setAnimationListener(this);
        reduceAnim = Def.getAnim(duration, mScreenResolution, inVis);
        reduceAnim.setAnimationListener(this);
	}
	
	/**
	 * The button keeps its aspect ratio and never grows past one bar slot.
	 */
	private void setImageBtn(ImageButton iB, int w, int h){
		iB.setAdjustViewBounds(true);
		iB.setMaxHeight(h);
		iB.setMaxWidth(w);
	}
	
	/**
	 * Puts the screen into the no-picture state: everything except the camera and info buttons is
	 * disabled, and the rate bar and bubble row are hidden.
	 */
	private void noImage(){
		delBtn.setEnabled(false);
    	actBtn.setEnabled(false);
    	rateBar.setEnabled(false);
    	rateBar.setVisibility(View.GONE);
    	bubbleLayout.setVisibility(View.GONE);
    	addBtn.setEnabled(false);
    	removeBtn.setEnabled(false);
	}
	
	/**
	 * Puts the screen back into editing mode; add stays enabled only while edit2 holds fewer than
	 * four bubbles and remove only while it holds at least one, so a count of 4 disables add and 0
	 * disables remove.
	 */
	private void editable(){
		delBtn.setEnabled(true);
		actBtn.setBackgroundDrawable(appUtils.getWhiteDrawable(context, R.drawable.processing, mScreenResolution.x/6, Def.barHeight(mScreenResolution.y)));
		actBtn.setEnabled(true);
    	rateBar.setEnabled(true);
    	rateBar.setVisibility(View.VISIBLE);
    	bubbleLayout.setVisibility(View.VISIBLE);
    	if(eView.count<4)addBtn.setEnabled(true);
    	else   addBtn.setEnabled(false);
    	if(eView.count!=0)removeBtn.setEnabled(true);
    	else   removeBtn.setEnabled(false);
	}
	
	/**
	 * edit2 shows its own dialog and renders on a worker thread at the configured size, while the
	 * UI thread immediately hides the editing controls and turns the process button into the
	 * export button without waiting for the render.
	 */
	private void cleanImage(){
    	eView.showDialog(context);
    	new Thread(new Runnable() {
			public void run() {
				try{
					// The size string is read on the worker thread; if the settings file cannot be
					// read, the VGA default is used.
					eView.savingBitmap(getSettingSize(), context);
				}catch (Exception e) {
					e.printStackTrace();
			    	 // A failed render discards the stored picture and ends the activity behind an
			    	 // edit error screen.
			    	 Intent intent = new Intent();
			    	 intent.setClass(MainActivity.this, EditErrorDialog.class);
			    	 startActivity(intent);
			    	 deleteFile(Def.imageF);
			    	 finish();
			    	 isFinish = true;
			     }catch (Error e) {
			    	 e.printStackTrace();
			    	 Intent intent = new Intent();
			    	 intent.setClass(MainActivity.this,ErrorDialog.class);
			    	 startActivity(intent);
			    	 deleteFile(Def.imageF);
			    	 finish();
			    	 isFinish = true;
				}
			}
		}).start();
    	rateBar.setEnabled(false);
    	rateBar.setVisibility(View.GONE);
    	bubbleLayout.setVisibility(View.GONE);
    	addBtn.setEnabled(false);
    	removeBtn.setEnabled(false);
		actBtn.setBackgroundDrawable(appUtils.getInvertedDrawable(context, R.drawable.export, mScreenResolution.x/6, Def.barHeight(mScreenResolution.y)));
	}

	public static ImageButton removeBtn;
	
	/**
	 * Deleting asks for confirmation first; nothing happens while an animation holds isClickable
	 * false.
	 */
	private View.OnClickListener delBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
	    	if(isClickable){
				AlertDialog.Builder ad = new AlertDialog.Builder(context);
				ad.setMessage (R.string.delImage);
				ad.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// isClickable is cleared before setProgress, so the rate bar listener
							// ignores the reset and does not re-render a picture that is being
							// removed.
							isClickable =false;
							deleteFile(Def.imageF);
							rateBar.setProgress(Def.maxRate/2);
							actBtn.setBackgroundDrawable(appUtils.getWhiteDrawable(context, android.R.drawable.ic_menu_rotate, mScreenResolution.x/6, Def.barHeight(mScreenResolution.y)));
							noImage();
							eView.isEditable = true;
							
							// The edit view shrinks away, and because it becomes animV,
							// onAnimationEnd hides it when reduceAnim finishes.
							eView.startAnimation(reduceAnim);
							animV = eView;
						}
					});
				ad.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) { }
					});
				ad.create();
				ad.show();
	    	}
		}
	};
	
	private View.OnClickListener removeBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
				// The count check keeps removal from going below zero bubbles.
				if (eView.isEditable && eView.count > 0) eView.minusBubble();
		}
	};
	
	private View.OnClickListener addBtnListener = new View.OnClickListener() {
		public void onClick(View v) {
				// A new bubble is placed at the centre of the shown image: half the image size
				// scaled by eRate, plus the view offset; for w 640, eRate 0.5 and startX 40 the x
				// is 160 + 40 = 200.
				if (eView.isEditable)  eView.plusBubble((int) (eView.w/2*eView.eRate)+eView.startX, (int) (eView.h/2*eView.eRate)+eView.startY);
		}
	};
	
	private View.OnClickListener cameraBtnListener = new View.OnClickListener() {

		// Offers camera, album, settings and cancel; the indexes below match the order of the
		// items array, and cancel (3) only closes the dialog.
		public void onClick(View v) {
	    	if(isClickable){		
	    		CharSequence[] items	= { getString(R.string.topcambtn),
							    	    	getString(R.string.topalbumbtn),
							    	    	getString(R.string.topsettingbtn),
					    					getString(R.string.cancel) } ;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setItems(items, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
									if (item==0){
								    	Intent intent = new Intent();
								    	// Build.VERSION.SDK is a string and is parsed; above level
								    	// 7 CameraActivity is used, otherwise CameraActivity2.
								    	if(Integer.parseInt(Build.VERSION.SDK)>7)	intent.setClass(MainActivity.this, CameraActivity.class);
								    	else										intent.setClass(MainActivity.this, CameraActivity2.class);
								    	// onAnother is set before launching so the exit countdown
								    	// begun by the coming onPause stops at its next step.
								    	onAnother = true;
								    	startActivityForResult(intent, CAMERA);
									}else if (item==1){
										Intent intent = new Intent();
										// ACTION_GET_CONTENT with an image type lets the user pick
										// any picture; the result comes back under
										// REQUEST_GALLERY.
										intent.setType("image/*");
										intent.setAction(Intent.ACTION_GET_CONTENT);
										onAnother = true;
										startActivityForResult(intent, REQUEST_GALLERY);
									}else if (item==2) {
										isClickable =false;
										setLayout.setVisibility(visible);
										setLayout.startAnimation(upSet);
									}
							}
						});
					// Returning true consumes every key while the dialog is up; only back does
					// anything, and that is to dismiss it.
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if(event.getKeyCode()==KeyEvent.KEYCODE_BACK)
								dialog.dismiss();
							return true;
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
	    	}
    	}
	};
	
	private View.OnClickListener infoBtnListener = new View.OnClickListener(){
		public void onClick(View v) {
	    	if(isClickable){
				isClickable = false;
				infoLayout.setVisibility(visible);
				infoLayout.startAnimation(upInfo);
				// A new InfoList adapter is set each time the overlay opens.
				infoView.setAdapter(new InfoList(context));
	    	}
		}
	};
	
	private View.OnClickListener actBtnListener = new View.OnClickListener() {

		public void onClick(View v) {
			if(isClickable){
				// In editing mode the button starts processing; otherwise it offers save, mail or
				// cancel for the rendered picture.
				if(eView.isEditable){
		    		cleanImage();
				}else{
					CharSequence[] items	= { 
							getString(R.string.dlgsave),
							getString(R.string.dlgmail), 
							getString(R.string.dlgcancel) } ;
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setItems(items, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							if (item==0){
								saveBmp();
								// saveBmp leaves saveUri null on failure and shows its own toast,
								// so success is reported only when a URI came back.
								if(saveUri!=null)
								Toast.makeText(context, R.string.save_bitmap, Toast.LENGTH_SHORT).show();
							}else if (item==1){
								// A picture that was already saved is mailed from its existing URI
								// instead of being inserted again.
								if(saveUri==null)saveBmp();
								if(saveUri!=null){
									Intent it = new Intent(android.content.Intent.ACTION_SEND);
									it.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
									it.putExtra(Intent.EXTRA_TEXT, "");
									it.setType("image/jpeg");
									it.putExtra(Intent.EXTRA_STREAM, saveUri);
									onAnother = true;
									MainActivity.this.startActivity(it);
								}
							}else{
								// Cancelling returns to editing: the effect is redrawn, the
								// controls come back and the saved URI is forgotten so the next
								// export saves anew.
								eView.isEditable = true;
								eView.startFishEye();
								editable();
								saveUri = null;
							}
						}
					});
					builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							// Back is treated like cancel; other keys are swallowed by the true
							// return.
							if(event.getKeyCode()==KeyEvent.KEYCODE_BACK){
								dialog.dismiss();
								eView.isEditable = true;
								eView.startFishEye();
								editable();
								saveUri = null;
							}
							return true;
						}
					});
					AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	};
	
	
	private SeekBar.OnSeekBarChangeListener rateBarListener = new SeekBar.OnSeekBarChangeListener() {
		public void onStopTrackingTouch(SeekBar seekBar) {	}
		public void onStartTrackingTouch(SeekBar seekBar) {	}
		// Each move of the bar stores the new rate in edit2 and redraws the effect, except while
		// isClickable is false.
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if(isClickable){
				eView.rate =progress;
				eView.startFishEye();
			}
		}
	};
	
	private View.OnClickListener howToOkListener = new View.OnClickListener(){
		public void onClick(View v) {
	    	if(isClickable){
				isClickable = false;
				// The main layout is shown before the overlay slides away so it is already there
				// underneath.
				mainLayout.setVisibility(visible);
				howToLayout.startAnimation(downHowTo);
				animV = howToLayout;
	    	}
		}
	};

	private CompoundButton.OnCheckedChangeListener helpListener = new CompoundButton.OnCheckedChangeListener(){
		public void onCheckedChanged(CompoundButton compoundbutton, boolean flag) {
			// The checkbox value is written under key "help" in the "help" preferences file.
			SharedPreferences pref = getSharedPreferences("help", Context.MODE_PRIVATE); 
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("help",flag);
			editor.commit();
		}
	};
	
	
	private View.OnClickListener infoOkListener = new View.OnClickListener() {
		public void onClick(View arg0) {
	    	if(isClickable){
				isClickable = false;
				mainLayout.setVisibility(visible);
				infoLayout.startAnimation(downInfo);
				animV = infoLayout;
	    	}
		}
	};
	private View.OnClickListener setOkListener = new View.OnClickListener(){
		public void onClick(View v) {
	    	if(isClickable){
				isClickable = false;
				mainLayout.setVisibility(visible);
				setLayout.startAnimation(downSet);
				animV = setLayout;
		   	}
		}
	};

	//Adapt Animation
	public void onAnimationEnd(Animation animation) {
		infoLayout.setAnimation(null);
		howToLayout.setAnimation(null);
		setLayout.setAnimation(null);
		anim = false;
		if(eView!=null)eView.setAnimation(null);
		if(animation==downInfo || animation==downHowTo || animation==downSet || animation==reduceAnim)
		animV.setVisibility(gone);
		
		if(howToLayout.getVisibility()==visible || infoLayout.getVisibility()==visible || 
			  setLayout.getVisibility()==visible)   mainLayout.setVisibility(gone);
		new Thread(new Runnable() {
				public void run() {
					try {
						// Clicks are released 200 ms later on a background thread, so a tap made
						// as the overlay stops is still ignored.
						Thread.sleep(200);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	    			isClickable = true;
				}
			}).start();
	}
	public void onAnimationRepeat(Animation animation) {}
	/**
	 * Records the running animation so onStop can cancel it and finish the cleanup.
	 */
	public void onAnimationStart(Animation animation) {
		anim =true;
		actAnim = animation;
	}
	
	/**
	 * Back works in priority order: close the settings, how-to or info overlay if one is open,
	 * else leave the processed picture and return to editing, else end the process.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(event.getKeyCode()==KeyEvent.KEYCODE_BACK && isClickable){
	    	if(setLayout.getVisibility()==visible){
	    		isClickable = false;
	    		mainLayout.setVisibility(visible);
	    		setLayout.startAnimation(downSet);
	    		animV = setLayout;
	    	}else if(howToLayout.getVisibility()==visible){
	    		isClickable = false;
	    		mainLayout.setVisibility(visible);
	    		howToLayout.startAnimation(downHowTo);
	    		animV = howToLayout;
	    	}else if(infoLayout.getVisibility()==visible){
	    		isClickable = false;
	    		mainLayout.setVisibility(visible);
				infoLayout.startAnimation(downInfo);
				animV = infoLayout;
	    	}else if(eView!=null && !eView.isEditable){
					eView.isEditable = true;
					eView.startFishEye();
					editable();
					saveUri = null;
	    	}else{
	    		isFinish = true;
	    		System.exit(0);
	    	}
		}
		// Every key is reported as not handled, whatever branch ran above.
		return false;
	}
	
	/**
	 * Reads the saved image size text from Def.sizeF in chunks of up to Def.maxByteSize bytes; any
	 * failure, including a missing file, returns "VGA(640x480)".
	 */
	public String getSettingSize(){
		//set imagesize VGA
		byte[] w = new byte[Def.maxByteSize];
		try{
			InputStream in = this.openFileInput(Def.sizeF);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int size = 0;
			while((size=in.read(w))>0){
				out.write(w, 0, size);
			}
			out.close();
			in.close();
			return out.toString();
		}catch(Exception e){return "VGA(640x480)";}
	}
	
	//camera&gallery用のstatic変数
	public static Uri saveUri = null;
	/**
	 * Static so the exit countdown sees it; it is set before the camera, the gallery or the share
	 * chooser is opened and cleared again when this activity returns to the foreground.
	 */
	public static boolean onAnother = false;
	
	//ギャラリーとカメラからの処理
	protected void onActivityResult(int requestCode,int resultCode,Intent data) {
		// The old picture is deleted first because the new one is written in append mode below.
		if (resultCode == RESULT_OK && requestCode == REQUEST_GALLERY) {
			try {
				this.deleteFile(Def.imageF);
				/* Rotate 回転角度を調べる */
				int orientation = 0;
			    // The media store orientation column gives the picture's stored rotation in
			    // degrees; with no cursor it stays 0.
			    Cursor cursor = MediaStore.Images.Media.query(getContentResolver(), data.getData(), new String[] {
			    		MediaStore.Images.ImageColumns.ORIENTATION
			    }, null, null );
			    if ( cursor != null ) {
			    	cursor.moveToFirst();
			    	// Degrees become quarter turns: 270 gives 3 and 90 gives 1.
			    	orientation = cursor.getInt(0) / 90; //  0-0  1-90  2-180  3-270
			    	Log.e("orientaition : ", "" + orientation * 90);
			    	cursor.close();
			    }
			    
				InputStream is = this.getContentResolver().openInputStream(data.getData());
				BitmapFactory.Options options = new BitmapFactory.Options();
				// The first decode reads only the picture's dimensions, without loading pixels, to
				// pick a sample size.
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeStream(is, null, options);
				
				String sizeStr = getSettingSize();
	    		int[] pSize = Def.P_SIZE(sizeStr);
	    		// The target width and height are swapped once per quarter turn, so 640x480
	    		// becomes 480x640 for one or three turns and stays the same for two.
	    		for (int i = 0; i < orientation; ++i)
	    		{
	    			int z = pSize[0];
	    			pSize[0] = pSize[1];
	    			pSize[1] = z;
	    		}
	    		// The sides are divided as integers before becoming floats, so a 2592x1944 picture
	    		// against 640x480 gives 4 and 4, and the larger quotient wins.
	    		float scaleW = options.outWidth / pSize[0];
	    		float scaleH = options.outHeight / pSize[1];
	    		float scale = Math.max(scaleW, scaleH);
				is.close();
			    options.inJustDecodeBounds = false;
				// BitmapFactory decodes at 1/inSampleSize of each side, so a scale of 4 gives a
				// quarter-width picture; the stream is reopened because the bounds pass used up
				// the first one.
				options.inSampleSize = (int) scale;
				is = this.getContentResolver().openInputStream(data.getData());
				Bitmap bmp = BitmapFactory.decodeStream(is, null, options);
				//回転
				if (bmp != null)
				{
					Matrix mat = new Matrix();
					// The picture is rotated by the stored orientation so it is upright before it
					// is compressed.
					mat.postRotate(orientation * 90);					
					bmp = Bitmap.createBitmap(
									   bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), mat, true);
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					// Stored as JPEG at quality 80 in the private file Def.imageF, which
					// edit2.readFile loads next.
					bmp.compress(Bitmap.CompressFormat.JPEG, 80, os);
			    	final byte[] putBmpByte = os.toByteArray();
			    	os.close();
			    	is.close();
			    	OutputStream out = this.openFileOutput(Def.imageF,Context.MODE_APPEND);
			    	out.write(putBmpByte, 0, putBmpByte.length);
			    	out.close();
			    	eView.readFile(context);
					editable();
					eView.setVisibility(visible);
				}else{
					is.close();
					// A null decode means the chosen item was not a readable picture; the editor
					// keeps its current state.
					Toast.makeText(this,R.string.not_image_error, Toast.LENGTH_SHORT).show();
				}
				}catch(Exception e){
					 e.printStackTrace();
					 // Failures are logged through SDLog, and the partly written picture file is
					 // deleted.
					 SDLog.put(e.toString()); SDLog.writeError(e);
					 Toast.makeText(this,R.string.gallery_error, Toast.LENGTH_SHORT).show();
					 this.deleteFile(Def.imageF);
				}catch(Error e){
					// An Error, such as running out of memory while decoding, ends the activity
					// behind the general error screen.
					Intent intent = new Intent();
					intent.setClass(this,ErrorDialog.class);
					startActivity(intent);
					finish();
					isFinish = true;
				}	
		}else if(resultCode == RESULT_OK && requestCode == CAMERA) {
			try{
				 // The camera activity leaves its picture in Def.imageF; reading it is posted back
				 // to the UI thread from a short-lived thread, so it runs after this callback
				 // returns.
				 new Thread(new Runnable() {
						public void run() {
							try { Thread.sleep(1); } catch (InterruptedException e) { e.printStackTrace(); }
							handler.post(new Runnable() {
								public void run() {
									try {
										// The edit view is hidden while it reloads and shown again
										// once the controls match the new picture; any failure
										// here just ends the activity.
										eView.setVisibility(View.GONE);
										eView.readFile(context);
										editable();
										Thread.sleep(1);
										eView.setVisibility(visible);
									} catch (Exception e1) {
										finish();
										isFinish = true;
									}catch (Error e1) {
										finish();
										isFinish = true;
									}
								}
							});
						}
					}).start();
			}catch(Exception e){
		    	 // Failures while starting the reload discard the stored picture and show an error
		    	 // screen as in onCreate.
		    	 Intent intent = new Intent();
		    	 intent.setClass(this,ImageErrorDialog.class);
		    	 startActivity(intent);
		    	 this.deleteFile(Def.imageF);
		    	 finish();
		    	 isFinish = true;
		    }catch (Error e) {
		    	 Intent intent = new Intent();
		    	 intent.setClass(this,ErrorDialog.class);
		    	 startActivity(intent);
		    	 this.deleteFile(Def.imageF);
		    	 finish();
		    	 isFinish = true;
			}
		}
	}
	
	//bitmapの保存
	private void saveBmp(){
		// Inserts edit2's rendered bitmap into the media store through ImageManager and keeps the
		// returned URI in saveUri for mail and for the save toast.
		try{
			ImageManager im = new ImageManager();
			ContentResolver cr = this.getContentResolver();
			saveUri = im.addImage(cr, eView.saveBmp);
		}catch (Exception e){
			e.printStackTrace();
			SDLog.put(e.toString()); SDLog.writeError(e);

			// On any failure saveUri is reset so callers see that nothing was saved, and the user
			// gets a toast.
			saveUri = null;
			showToast();
		}catch (Error e) {
			e.printStackTrace();
			SDLog.put(e.toString()); SDLog.writeError(e);
			saveUri = null;
			showToast();
		}
	}
	
	private void showToast(){
		// The application context is used for the toast, so it does not depend on this activity
		// still being shown.
		Toast.makeText(getApplicationContext(), R.string.not_save_bitmap, Toast.LENGTH_SHORT).show();
	}
}
