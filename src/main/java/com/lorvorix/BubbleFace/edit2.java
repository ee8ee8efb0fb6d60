/*
 * A SurfaceView that lets the user place up to five fish-eye bubble effects on an image read from
 * app storage and then renders the result at output size. readFile loads and scales the image,
 * works out the on-screen rectangle and the scale eRate, and draws the first live bubble. Taps,
 * drags and two-finger pinches move or resize the live bubble. Each change converts the touch
 * point into image coordinates and redraws through startFishEye, which also starts a timed fade of
 * the bubble outline on background threads. Committed bubbles are baked into image[0], with a
 * pixel snapshot per step in tmpPix and their parameters in saveArgs, so removing one restores the
 * previous snapshot. savingBitmap replays the saved parameters on the full-size source.
 */
package com.lorvorix.BubbleFace;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Implements both gesture listener interfaces so the GestureDetector built in the constructor
 * reports taps and scrolls back to this view, and the holder callback so surfaceCreated can
 * repaint once the surface exists.
 */
public class edit2 extends SurfaceView implements SurfaceHolder.Callback, GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener{
    
	/**
	 * Also sizes pointXY, saveArgs and tmpPix, so bubble indices run 0..4; plusBubble stops adding
	 * once count reaches 4.
	 */
	public final static int BITMAPCOUNT = 5;	// 포인트로 쓸 비트맵의 개수
    
	/**
	 * After readFile these hold the size of the scaled working image, not the file's size, and
	 * every pixel buffer is w*h long.
	 */
	public int w, h;			// 편집을 위한 원본의 가로와 세로 값
    /**
     * image[0] holds the base pixels with committed bubbles baked in; image[1] receives each
     * startFishEye result and is the bitmap that background draws.
     */
    public Bitmap[] image; 	// 편집을 위한 이미지 2장(원본과 이펙트가 적용된 화면용 버퍼)
    public Bitmap[] point;		// 포인트로 사용할 비트맵 5장
    private Canvas canvas;              // 서피스뷰를 만들기 위한 캔버스
    private BitmapDrawable background;  // 뒷배경 이미지
    /**
     * Generation number bumped (mod 100) by every startFishEye; a fade thread compares its
     * snapshot with it to learn whether a newer redraw has happened.
     */
    private int threadCount;            // 스레드의 숫자를 세서 중복되어 실행되는 화면 처리를 막기 위해 카운터
    /**
     * Set to the current generation while a fade chain runs, or to -1 to make a running runnable2
     * chain stop.
     */
    private int threadCount2;           // 스레드의 숫자를 세서 중복되어 실행되는 화면 처리를 막기 위해 카운터
    private RelativeLayout.LayoutParams params;     // 서피스뷰를 구분 짓기 위한 레이아웃 넓이와 높이의 값
    private MSPR_IMG pImg;              // 이미지의 넓이와 높이를 가지는 변수
    private SurfaceHolder holder;        // 이펙트가 처리되는 화면을 받기 위한 서피스 홀더

    private final int ZOOM = 0;         // 두 손가락으로 이펙트 크기를 조절하는 모드
    private final int MOVE = 1;         // 한 손가락으로 이펙트를 이동하는 모드
    private int mode;                   // 들어온 터치 이벤트에 따라 처리하기 위한 모드 값
    public boolean isEditable = true;   // 편집 가능한 이미지인지 구분하기 위한 값
    public int[] bw;
    /**
     * Added to rate in both the preview and the save call, so both use the same effect strength.
     */
    private int rateRevision = 10;      // 이펙트 배율을 강제로 적용하기 위한 배율의 차이 값(ex:rate+10)
    private Handler handler = new Handler();   // UI 스레드에서 화면을 그리기 위한 핸들러

    /**
     * [0] and [1] are the effect center in image pixels measured from the image center (x right, y
     * up); [2] and [3] are the same point in screen pixels.
     */
    public int[] cxcy;                  // 이펙트의 센터 좌표값
    public int rate;                    // 이펙트의 배율
    public int radius;                  // 이펙트의 반지름 값

    /**
     * pix[0] is the input and pix[1] the output of the native effect call.
     */
    public int[][] pix;
    Bitmap saveBmp;
    public int[][] saveArgs;
    
    /**
     * Starts the outline fade after Def.circleAnimTime. If no startFishEye ran during the sleep,
     * it draws the outline slightly faded and hands over to runnable2. Otherwise it draws the
     * outline at full alpha and cancels any fade with threadCount2 = -1.
     */
    private Runnable runnable = new Runnable() {	
        
		public void run() {
            try {
                // Read on the background thread before sleeping, so the later comparison shows
                // whether a redraw happened in between.
                int tmpCount = threadCount;
                // 생성되는 증가되는 알파 값 부분
                Thread.sleep(Def.circleAnimTime);
                
                // Drawing is posted through handler, which belongs to the thread that built this
                // view, rather than done on this worker thread.
                handler.post(new Runnable() {
                    public void run() {
                        if (isEditable) {
                        	try {
                        		canvas = holder.lockCanvas();
								canvas.drawColor(Color.BLACK);
								// 반드시 편집모드에선 이미지 리필이 이루어져야 한다
								background.draw(canvas);
                                // Draws markers 0..count, the committed bubbles plus the live one.
                                for (int i = 0; i < count+1; i++){
                                    canvas.drawBitmap(point[i], pointXY[i][0]-Def.xRevision, pointXY[i][1]-Def.yRevision, null);
                                }
									if (tmpCount == threadCount) {
										threadCount2 = tmpCount;
										Paint paint = new Paint();
										paint.setARGB((Def.circleA - alfa),
												Def.circleR, Def.circleG,
												Def.circleB);
										// 원의 크기를 주위에 존재하는 터치 원보다 조금 더 크게 잡기하여 중심의 좌표가 center가 되어 원이 그려지게 한다
										canvas.drawCircle(pointXY[count][0],
												pointXY[count][1], radius * 2,
												paint);
										holder.unlockCanvasAndPost(canvas);
										new Thread(runnable2).start();

									} else {
										Paint paint = new Paint();
										paint.setARGB(Def.circleA,
												Def.circleR, Def.circleG,
												Def.circleB);
										// 원의 크기를 주위에 존재하는 터치 원보다 조금 더 크게 잡기하여 중심의 좌표가 center가 되어 원이 그려지게 한다
										canvas.drawCircle(pointXY[count][0],
												pointXY[count][1], radius * 2,
												paint);
										holder.unlockCanvasAndPost(canvas);
										// Resets the fade so the next chain starts from the same
										// alpha.
										alfa = 10;
										threadCount2 = -1;
									}

                            } catch (Exception e) {
                            }
                        }
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Amount subtracted from Def.circleA for the outline; each runnable2 step adds 10. With a
     * circleA of 100, the steps would draw alpha 80, 70, … 10 and then stop.
     */
    private int alfa = 10;
    /**
     * Bottom margin of the layout; touch points are kept at or above params.height - lim.
     */
    private int lim = 0;
    /**
     * Inset in pixels that keeps touch points just inside the image rectangle.
     */
    private int revision = 2;
    /**
     * Screen rectangle where the scaled image is drawn; set in readFile.
     */
    public int startX, startY,endX, endY;
    /**
     * One fade step every 5 ms; it restarts itself until alfa reaches Def.circleA, or until a
     * newer redraw changes threadCount2.
     */
    private Runnable runnable2 = new Runnable() {
        public void run() {
            try {
                int tmpCount = threadCount2;
                // 생성되는 증가되는 알파 값 부분
                Thread.sleep(5);
                handler.post(new Runnable() {
                    public void run() {
                        try {
                            if (isEditable) {
                                canvas = holder.lockCanvas();
								canvas.drawColor(Color.BLACK);
								// 반드시 편집모드에선 이미지 리필이 이루어져야 한다
								background.draw(canvas);
                                for (int i = 0; i < count+1; i++){

									canvas.drawBitmap(point[i],
											pointXY[i][0] - Def.xRevision,
											pointXY[i][1] - Def.yRevision,
											null);
                                }
								// Continues only if no redraw has cancelled or replaced this chain
								// since the step was scheduled.
								if (tmpCount == threadCount2
										&& threadCount2 != -1) {
									alfa = alfa + 10;
									if (Def.circleA > alfa) {
										Paint paint = new Paint();
										paint.setARGB(Def.circleA - alfa,
												Def.circleR, Def.circleG,
												Def.circleB);
										// 원의 크기를 주위에 존재하는 터치 원보다 조금 더 크게 잡기하여 중심의 좌표가 center가 되어 원이 그려지게 한다
										canvas.drawCircle(pointXY[count][0],
												pointXY[count][1], radius * 2,
												paint);
									}
									holder.unlockCanvasAndPost(canvas);
									// Only when alpha is still positive is another step started;
									// otherwise alfa goes back to 10 and the outline stays
									// invisible.
									if (Def.circleA > alfa) {
										new Thread(runnable2).start();
									} else {
										alfa = 10;
									}

								} else {
									background.draw(canvas);
									for (int i = 0; i < count + 1; i++) {
										canvas.drawBitmap(point[i],
												pointXY[i][0] - Def.xRevision,
												pointXY[i][1] - Def.yRevision,
												null);
									}
									Paint paint = new Paint();
									paint.setARGB(Def.circleA, Def.circleR,
											Def.circleG, Def.circleB);
									// 원의 크기를 주위에 존재하는 터치 원보다 조금 더 크게 잡기하여 중심의 좌표가 center가 되어 원이 그려지게 한다
									canvas.drawCircle(pointXY[count][0],
											pointXY[count][1], radius * 2,
											paint);

									holder.unlockCanvasAndPost(canvas);
									alfa = 10;

								}
                            }
                        } catch (Exception e) {
                        }

                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Screen position of each point marker; the row at index count follows the live bubble.
     */
    public int[][] pointXY;
    
    private GestureDetector gestureDetector;

    public int count; // 추가된 이펙트의 숫자
    private ProgressDialog dialog;


    /**
     * Upper bound on radius; new bubbles start at maxR/2 = 75.
     */
    private int maxR = 150;


    /**
     * Width and height of the working image, passed to the native effect in startFishEye.
     */
    static final class MSPR_IMG {
        int mHeight;
        int mWidth;

        public MSPR_IMG() {}
    }
    

    public edit2(Context context) {
        super(context);
    }

    
	/**
	 * Loads the five marker bitmaps and sets up gesture detection. readFile must run before the
	 * view is drawn or touched, because holder, background, cxcy and the pixel buffers are created
	 * there.
	 */
	public edit2(Context context, RelativeLayout.LayoutParams params) {
		super(context);

		setLayoutParams(params);
		lim = params.bottomMargin;

		this.params = params;

		image = new Bitmap[2];
		point = new Bitmap[BITMAPCOUNT];

		point[0] = BitmapFactory.decodeResource(getResources(),
				R.drawable.point_red);
		point[1] = BitmapFactory.decodeResource(getResources(),
				R.drawable.point_green);
		point[2] = BitmapFactory.decodeResource(getResources(),
				R.drawable.point_purple);
		point[3] = BitmapFactory.decodeResource(getResources(),
				R.drawable.point_orange);
		point[4] = BitmapFactory.decodeResource(getResources(),
				R.drawable.point_blue);

		pointXY = new int[BITMAPCOUNT][2];

		gestureDetector = new GestureDetector(context, this);

		setFocusable(true);

		isEditable = true;

	}

    
    /**
     * Rebuilds the whole editing state from Def.imageF. Because it clears count and resets all
     * markers, calling it again discards every bubble.
     */
    public void readFile(Context context) throws Exception{
        
        try {    
            //원본 파일을 읽어온다                    
            FileInputStream in = context.openFileInput(Def.imageF);
            // The buffer is sized from available() and filled with a single read.
            byte[] bmpByte = new byte[in.available()];
            in.read(bmpByte);
            in.close();
            image[0] = null;
            image[1] = null;
            
            image[0] = BitmapFactory.decodeByteArray(bmpByte, 0, bmpByte.length);

            Matrix matrix = new Matrix();
            float[] tmpxy=new float[3];
            
            //사용하여야 하는 새로운 사이즈 값
            tmpxy[0] = ((float)Def.E_SIZE[0])/image[0].getWidth();
            tmpxy[1] = ((float)Def.E_SIZE[1])/image[0].getHeight();
            // Uses the smaller axis factor so the image fits inside E_SIZE and keeps its aspect
            // ratio. For example, 2000x1000 into 800x800 gives 0.4 and 0.8, so 0.4, which yields
            // 800x400.
            tmpxy[2] = Math.min(tmpxy[0],tmpxy[1]);
            matrix.postScale(tmpxy[2], tmpxy[2]);
            
            w = image[0].getWidth();
            h = image[0].getHeight();
            
            image[0] = Bitmap.createBitmap(image[0], 0, 0, w, h, matrix, true);
            // setPixels in plusBubble and minusBubble needs a mutable bitmap, so an immutable
            // result is copied to a mutable RGB_565 one.
            if(!image[0].isMutable()) image[0] = image[0].copy(Bitmap.Config.RGB_565, true);
            w = image[0].getWidth();
            h = image[0].getHeight();
            // A second bitmap of the same size that serves as the display buffer.
            image[1]= Bitmap.createScaledBitmap(image[0], w, h, true);
            pix = new int[2][w*h];
            
            pImg = new MSPR_IMG();
            pImg.mWidth = w;
            pImg.mHeight = h;
            halfW = w/2;
            halfH = h/2;
            // Before the screen rectangle is known, the center is (0,0); [2] and [3] are
            // overwritten below with screen coordinates.
            cxcy = new int[4];
            cxcy[0] = 0;
            cxcy[1] = 0;
            cxcy[2] = w;
            cxcy[3] = h;
            rate = Def.maxRate/2;
            radius = maxR/2;
            count = 0;
            
            saveArgs = new int[BITMAPCOUNT][6];
            // {원의 반지름 , 배율, cx, cy, 스크린 x, 스크린 y}
            
            background = new BitmapDrawable(image[1]);

            // Screen pixels per image pixel, the largest scale that fits the layout. For example,
            // 800x400 in a 480x700 layout gives min(0.6, 1.75) = 0.6, so the image is drawn at
            // 480x240.
            eRate = Math.min((float)params.width/w, (float)params.height/h);
            int admobH=Def.admobHeight(params.width);
            startX = (params.width-(int)(w*eRate))/2;
            // Centers vertically with half of the ad height added. For example, (700 + 50 - 240) /
            // 2 = 255.
            startY = (params.height+admobH-(int)(h*eRate))/2;
            
            endX = startX+(int)(w*eRate);
            endY = startY+(int)(h*eRate);
            
            // If that shift pushes the image past the layout bottom, the image is pinned to the
            // bottom instead.
            if(endY>params.height){
            	endY = params.height;
            	startY = endY-(int)(h*eRate);
            }
            
            background.setBounds(startX, startY,endX, endY);
            
            //새롭게 만들어질 서피스뷰의 포인트의 위치 xy값
            for ( int  i =0 ; i<BITMAPCOUNT ; i++){
                pointXY[i][0] = (int)(w/2*eRate)+startX;
                pointXY[i][1] = (int)(h/2*eRate)+startY;
            }
            cxcy[2] = (int)(w/2*eRate)+startX;
            cxcy[3] = (int)(h/2*eRate)+startY;
            
            //임시 백업 파일
            tmpPix = new int[BITMAPCOUNT][w*h];
            // tmpPix[0] keeps the untouched image, which minusBubble restores when going back from
            // count 1 to 0.
            image[0].getPixels(tmpPix[count], 0, w, 0 , 0, w, h);
            
            //홀더 만들기
            holder = getHolder();
            holder.addCallback(this);
            holder.setFixedSize(getWidth(),getHeight());
            
            isEditable = true;
            
            // Resets the on-screen indicators for bubbles 1..4; indicator 0 stands for the
            // always-present live bubble.
            for (int i = 0; i < 4; i++) {
				MainActivity.bubbleImages[i + 1]
						.setImageResource(R.drawable.bubble_no);         
            }
            // 처음에는 최대 배율의 반의 배율을 가진다
			MainActivity.rateBar.setProgress(Def.maxRate / 2);
			MainActivity.saveUri = null;
            
            // If the surface does not exist yet, the lock fails inside startFishEye's catch, and
            // surfaceCreated repaints later.
            startFishEye();
            
        } catch (Exception e) {
            throw e;
        }
        
    }
    
    
    /**
     * While editing, this reruns the effect. After savingBitmap (isEditable false), it shows
     * saveBmp scaled into the same screen rectangle.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        if(isEditable)startFishEye();
        else {
            Bitmap tempBmp = Bitmap.createScaledBitmap(saveBmp, (int)(w*eRate), (int)(h*eRate), true);
            canvas = holder.lockCanvas();
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(tempBmp, startX, startY, null);
            holder.unlockCanvasAndPost(canvas);
            
        }
        
    }

  public float eRate;      //world-> 안드로이드 배율
  
    
    /**
     * Fingers counted by the switch below; a second ACTION_DOWN without a full release switches to
     * ZOOM.
     */
    private int downNo;
    /**
     * The gesture detector sees every event first, so taps and scrolls are handled there. This
     * method returns true so the view keeps getting the rest of each gesture.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
     
        if (isEditable) {
			int x;
			int y;
			int xL;
			int yL;
			float length;

			gestureDetector.onTouchEvent(event);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downNo++;
				mode = MOVE;
				if (downNo == 2) {
					mode = ZOOM;
				}
				break;

			case MotionEvent.ACTION_MOVE:

			    // A move falls through to the pinch code only in ZOOM mode with exactly two
			    // pointers; one-finger drags are left to onScroll.
			    if( mode != ZOOM || event.getPointerCount() != 2)
			        break;
			    
			case MotionEvent.ACTION_POINTER_2_DOWN:

				if (event.getAction() == MotionEvent.ACTION_POINTER_2_DOWN)
					downNo++;

				
				mode = ZOOM;
			
				/* 2개의 (x,y)좌표가 들어왔을때 */
                /* 거리를 구해서 반지름을 정한다 */

				xL = (int) Math.pow(event.getX(1) - event.getX(0), 2);
				yL = (int) Math.pow(event.getY(1) - event.getY(0), 2);
				length = (float) Math.sqrt(xL + yL);
				// Half the finger distance converted to image pixels. For example, fingers 300 px
				// apart with eRate 0.6 give 300 / 1.2 = 250, which is capped to maxR 150.
				length = length / (2 * eRate);
				if (length <= maxR) {
					radius = (int) length;
				} else {
					radius = maxR;
				}

				/* 좌표값을 구한다 */
				x = (int) (event.getX(1) + event.getX(0)) / 2;
				y = (int) (event.getY(1) + event.getY(0)) / 2;
				
                if(x<startX+revision)x=startX+revision;
                else{
                    if(x>endX-revision) x=endX-revision;
                }
                
                if(y<startY+revision)y=startY+revision;
                else{
                    if(y>endY-revision||y>params.height-lim){
                        y = Math.min(endY-revision, params.height-lim);
                    }
                }
                
				
				/*
				 * 이미지 중심을 (0,0)으로 하여 좌(-), 중간(0), 우(+)와 상(+), 중간(0), 하(-)로 중심 좌표를 잡는다.
				 */

				cxcy[0] = (int) ((x / eRate) - halfW) - (int) (startX / eRate);
				cxcy[1] = -(int) ((y / eRate) - halfH) + (int) (startY / eRate);
				/* 기존에 있는 원을 보여지게 하기위헤서 여기에 추가! */
				pointXY[count][0] = x;
				cxcy[2] = x;
				pointXY[count][1] = y;
				cxcy[3] = y;
				// 이펙트를 시작한다
				startFishEye();
				break;
			// Lifting one of two fingers returns to drag mode.
			case MotionEvent.ACTION_POINTER_2_UP:
			case MotionEvent.ACTION_POINTER_UP:
				/* 포인트를 떼면 이동 모드로 돌아간다 */
				downNo--;
				mode = MOVE;
				break;

			// Full release clears the finger count, so the next touch starts in MOVE.
			case MotionEvent.ACTION_UP:
				downNo = 0;
				break;

			}
		}
		return true;
	}
    
    
    public boolean onDoubleTap(MotionEvent event) {
        return false;
    }

    
    /**
     * Removes a bubble only on the up of the second tap, and only when count > 0, so the first
     * bubble slot is never removed.
     */
    public boolean onDoubleTapEvent(MotionEvent event) {
        try {
        if(count>0){
        if ( event.getAction() == MotionEvent.ACTION_UP) {    
            minusBubble();
        }
        } 
        } catch (Exception e) {
        }
        
        return false;
    }

    
    /**
     * Taps outside the inset image rectangle are ignored inside plusBubble.
     */
    public boolean onSingleTapConfirmed(MotionEvent event) {
        return plusBubble((int)event.getX(), (int)event.getY());
    }


    /**
     * Last screen position reached by dragging; plusBubble stores it as the committed bubble's
     * screen position.
     */
    private int[] tempXY=new int[2];
    
    public boolean onDown(MotionEvent event) {
        return false;
    }


    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
            float velocityY) {
    	return false;
    }


    public void onLongPress(MotionEvent event) {
        
    }


    /**
     * Uses e2's absolute position rather than the distance; drags are ignored while pinching.
     */
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
            float distanceY) {
        int eventY = (int)e2.getY();
        int eventX = (int)e2.getX();
        if(mode!=ZOOM){
            move(eventX, eventY);
            tempXY[0]=cxcy[2];
            tempXY[1]=cxcy[3];
        }
        return false;
    }


    public void onShowPress(MotionEvent event) {
    }


    public boolean onSingleTapUp(MotionEvent event) {
    	return false;
    }


    /**
     * Reads the base pixels from image[0] and applies the live bubble through the native call. The
     * result goes into image[1], which background draws, followed by all markers and the live
     * outline. The method then starts a new fade generation. Any exception, including a missing
     * surface, is swallowed.
     */
    public void startFishEye(){
        try{
            canvas = holder.lockCanvas();
            
            //백업된 데이터를 이미지로 푼다
            image[0].getPixels(pix[0], 0, w, 0, 0, w, h);
            pix[1] = ReadJni.fishEyeEffect(pImg.mWidth, pImg.mHeight, pix[0], pix[1], (int)(radius*2/eRate), rate+rateRevision, cxcy[0], cxcy[1]);
                          
            canvas.drawColor(Color.BLACK);

            image[1].setPixels(pix[1], 0, w, 0, 0, w, h);
            background.draw(canvas);

            for (int i = 0; i < count+1; i++){
                canvas.drawBitmap(point[i], pointXY[i][0]-Def.xRevision, pointXY[i][1]-Def.yRevision, null);
            }

            Paint paint = new Paint();
            paint.setARGB(Def.circleA, Def.circleR, Def.circleG, Def.circleB);
            // 원의 크기를 주위에 존재하는 터치 원보다 조금 더 크게 잡기하여 중심의 좌표가 center가 되어 원이 그려지게 한다
            canvas.drawCircle(pointXY[count][0], pointXY[count][1], radius*2, paint);
            // The new generation invalidates any pending runnable and stops a running runnable2
            // chain.
            threadCount++;
            threadCount%=100;
            threadCount2 =-1;
            
            // The thread sleeps before posting its drawing through handler, so that drawing
            // follows this frame.
            new Thread(runnable).start();
          
            holder.unlockCanvasAndPost(canvas);
            
        }catch(Exception e){
        }
    }

    
    /**
	 * 
	 * 이펙트를 이동 시킨다. 이미지의 센터를 중심으로 이펙트가 적용되기 때문에 (0,0)은 센터 좌표이다.
	 * 
	 * @param x
	 *            : 이동할 가로 좌표값
	 * @param y
	 *            : 이동할 세로 좌표값
	 */
    private void move(int x, int y){
        // Unlike the pinch path, which clamps, points outside the inset rectangle are ignored
        // here.
        if (y >= startY + revision && y <= endY - revision && y <= params.height-lim) {
            if(x>=startX+revision && x<=endX-revision){
                /*
                 * 이미지 중심을 (0,0)으로 하여 좌(-), 중간(0), 우(+)와 상(+), 중간(0), 하(-)로 중심 좌표를 잡는다.
                 */
                cxcy[0] = (int) ((x / eRate) - halfW) - (int) (startX / eRate);
                cxcy[1] = -(int) ((y / eRate) - halfH) + (int) (startY / eRate);
                
                /* 기존에 있는 원을 보여지게 하기위헤서 여기에 추가! */
                pointXY[count][0] = x;
                cxcy[2] = x;
                pointXY[count][1] = y;
                cxcy[3] = y;
                // 이펙트를 시작한다
                startFishEye();
            }
        }
    }

    public int halfW;   // 이미지의 가로 길이의 반
    public int halfH;   // 이미지의 세로 길이의 반

    /**
     * tmpPix[k] holds the image with bubbles 0..k-1 baked in, so removing a bubble restores the
     * previous row.
     */
    private int[][] tmpPix;
    
    /**
     * Commits the live bubble at index count and starts a new one at (x, y) with default size and
     * rate. It always returns false.
     */
    public boolean plusBubble(int x, int y){
        try {
            if (y >= startY + revision && y <= endY - revision
                    && y <= params.height - lim && x >= startX + revision
                    && x <= endX - revision) {
                if (count < 4) {
                    // Saved so that minusBubble can reopen this bubble and savingBitmap can replay
                    // it.
                    saveArgs[count][0] = radius;
                    saveArgs[count][1] = rate;
                    saveArgs[count][2] = cxcy[0];
                    saveArgs[count][3] = cxcy[1];
                    saveArgs[count][4] = tempXY[0];
                    saveArgs[count][5] = tempXY[1];
                    // image[1] still holds the last startFishEye output, so this snapshot and
                    // image[0] (set from pix[1]) both contain the bubble just committed, and later
                    // effects stack on top of it.
                    image[1].getPixels(tmpPix[count + 1], 0, w, 0, 0, w, h);

                    image[1].getPixels(pix[0], 0, w, 0, 0, w, h);
                    image[0].setPixels(pix[1], 0, w, 0, 0, w, h);

                    count++;
                    // At count 4 all five slots are in use, so adding is disabled.
                    if (count == 4) {
                        MainActivity.addBtn.setEnabled(false);
                    }
                    MainActivity.removeBtn.setEnabled(true);
                    MainActivity.bubbleImages[count].setImageResource(Def.R_bubble_image[count]);

                    /*
                     * 이미지 중심을 (0,0)으로 하여 좌(-), 중간(0), 우(+)와 상(+), 중간(0), 하(-)로
                     * 중심 좌표를 잡는다.
                     */
                    cxcy[0] = (int) ((x / eRate) - halfW) - (int) (startX / eRate);
                    cxcy[1] = -(int) ((y / eRate) - halfH) + (int) (startY / eRate);

                    radius = maxR / 2;
                    rate = Def.maxRate / 2;

                    /* 기존에 있는 원을 보여지게 하기위헤서 여기에 추가! */
                    pointXY[count][0] = x;
                    pointXY[count][1] = y;
                    cxcy[2] = x;
                    cxcy[3] = y;
                    
                    MainActivity.rateBar.setProgress(Def.maxRate / 2);

                    startFishEye();

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
        
    }
    
    /**
     * 만들어진 이펙트의 포인트를 지우다
     * 
     */
    public void minusBubble() {
        // Clears the discarded row to defaults, with its screen position at the image center.
        saveArgs[count][0] = maxR / 2;
        saveArgs[count][1] = Def.maxRate / 2;
        saveArgs[count][2] = 0;
        saveArgs[count][3] = 0;
        saveArgs[count][4] = (int) (w / 2 * eRate + startX);
        saveArgs[count][5] = (int) (h / 2 * eRate + startY);

        // Restores the image without the bubble being reopened, so startFishEye can draw it live
        // again.
        image[0].setPixels(tmpPix[count - 1], 0, w, 0, 0, w, h);

        MainActivity.bubbleImages[count].setImageResource(R.drawable.bubble_no);

        count--;
        MainActivity.addBtn.setEnabled(true);
        if (count == 0) {
            MainActivity.removeBtn.setEnabled(false);
        }

        /* 기존에 있는 원을 보여지게 하기위헤서 여기에 추가! */
        pointXY[count + 1][0] = (int) (w / 2 * eRate) + startX;
        pointXY[count + 1][1] = (int) (h / 2 * eRate) + startY;

        // Reloads the reopened bubble's saved size, rate and centers; its screen position comes
        // from tempXY at commit time.
        radius = saveArgs[count][0];
        rate = saveArgs[count][1];
        cxcy[0] = saveArgs[count][2];
        cxcy[1] = saveArgs[count][3];
        cxcy[2] = saveArgs[count][4];
        cxcy[3] = saveArgs[count][5];
        
        MainActivity.rateBar.setProgress(saveArgs[count][1]);
        startFishEye();
        
    }      

    /**
     * savingBitmap dismisses this dialog at its end, so it must be created first.
     */
    public void showDialog(Context context){
        dialog = new ProgressDialog(context);
        dialog.setMessage(context.getString(R.string.progress));
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        dialog.show();
        
    }

    
    /**
     * Rebuilds the result at output size from the source file by replaying saveArgs rows 0..count
     * in order. It sets isEditable false, so touches and fade redraws stop and surfaceCreated
     * later shows saveBmp.
     */
    public void savingBitmap(final String str,final Context context) throws Exception{
		isEditable = false;
		saveBmp = null;

		int i = 0;
		MSPR_IMG saveInput = new MSPR_IMG();
		int[] saveBasePix;
		int[] savePix;

		Bitmap tmpBmp = null;
		try {
			InputStream in = context.openFileInput(Def.imageF);
			byte[] bmpByte = new byte[in.available()];
			in.read(bmpByte);
			in.close();
			tmpBmp = BitmapFactory.decodeByteArray(bmpByte, 0, bmpByte.length);

		} catch (Exception e) {
			e.printStackTrace();
			SDLog.writeError(e);
			SDLog.put(e.toString());
			throw e;
		} catch (Error e) {
			e.printStackTrace();
			SDLog.writeError(e);
			SDLog.put(e.toString());
			throw e;
		}

		Matrix matrix = new Matrix();
		float[] resizeXY = new float[2];
		float[] tmpxy = new float[3];

		int pSize[] = Def.P_SIZE(str);

		resizeXY[0] = pSize[0];
		resizeXY[1] = pSize[1];

		/* world->android eRate */
		tmpxy[0] = resizeXY[0] / tmpBmp.getWidth();
		tmpxy[1] = resizeXY[1] / tmpBmp.getHeight();
		tmpxy[2] = Math.min(tmpxy[0], tmpxy[1]);

		matrix.postScale(tmpxy[2], tmpxy[2]);

		int tempw = tmpBmp.getWidth();
		int temph = tmpBmp.getHeight();
		tmpBmp = Bitmap.createBitmap(tmpBmp, 0, 0, tempw, temph, matrix, true);

		// Records the live bubble so that the replay loop covers it as well.
		saveArgs[count][0] = radius;
		saveArgs[count][1] = rate;
		saveArgs[count][2] = cxcy[0];
		saveArgs[count][3] = cxcy[1];

		saveInput.mWidth = tmpBmp.getWidth();
		saveInput.mHeight = tmpBmp.getHeight();

		saveBasePix = new int[saveInput.mWidth * saveInput.mHeight];
		savePix = new int[saveInput.mWidth * saveInput.mHeight];
		tmpBmp.getPixels(saveBasePix, 0, saveInput.mWidth, 0, 0,
				saveInput.mWidth, saveInput.mHeight);
		// 백업된 데이터를 이미지로 푼다
		saveBmp = Bitmap.createBitmap(saveInput.mWidth, saveInput.mHeight,
				Bitmap.Config.RGB_565);

		// Output-to-edit size ratio used to scale radius and centers. For example, 1600 over 800
		// gives 2, so cx 100 becomes 200.
		float saveRate = Math.min((float) pSize[0] / Def.E_SIZE[0],
				(float) pSize[1] / Def.E_SIZE[1]);

		// 저장된 이펙트를 하나씩 차례로 적용한다
		do {

			// Each pass takes the previous pass's pixels as input, so the bubbles stack exactly as
			// they did during editing; the loop runs at least once.
			savePix = ReadJni.fishEyeEffectSave(saveInput.mWidth,
					saveInput.mHeight, saveBasePix, savePix,
					(int) (saveArgs[i][0] * 2 * saveRate / eRate),
					saveArgs[i][1] + rateRevision,
					(int) (saveArgs[i][2] * saveRate),
					(int) (saveArgs[i][3] * saveRate));

			saveBmp.setPixels(savePix, 0, saveInput.mWidth, 0, 0,
					saveInput.mWidth, saveInput.mHeight);
			if (!saveBmp.isMutable())
				saveBmp = saveBmp.copy(Bitmap.Config.RGB_565, true);
			saveBmp.getPixels(saveBasePix, 0, saveInput.mWidth, 0, 0,
					saveInput.mWidth, saveInput.mHeight);
			i++;

		} while (i <= count);

		// Final size chosen by str and by whether the result is portrait.
		resizeXY = Def.getSize(str, (saveInput.mWidth < saveInput.mHeight));

		saveBasePix = null;
		savePix = null;

		/**
		 * 저장 크기에 맞추기 위해 가로와 세로 배율 중 더 작은 값을 따라간다
		 */
		/* world->android */
		tmpxy[0] = resizeXY[0] / saveBmp.getWidth();
		tmpxy[1] = resizeXY[1] / saveBmp.getHeight();
		// The smaller factor keeps the aspect ratio while fitting inside the final size.
		tmpxy[2] = Math.min(tmpxy[0], tmpxy[1]);

		int saveW = saveBmp.getWidth();
		int saveH = saveBmp.getHeight();

		saveW = (int) (saveW * tmpxy[2]);
		saveH = (int) (saveH * tmpxy[2]);

		saveBmp = Bitmap.createScaledBitmap(saveBmp, saveW, saveH, true);
		
		// Shows the saved image scaled into the editing rectangle.
		tmpBmp =  Bitmap.createScaledBitmap(saveBmp, (int)(w*eRate), (int)(h*eRate), true);
		canvas = holder.lockCanvas();
		canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(tmpBmp, startX,startY, null);

        holder.unlockCanvasAndPost(canvas);

        Log.e("w x h", saveBmp.getWidth() + "x" + saveBmp.getHeight());

		// Dismissal is posted through handler.
		handler.post(new Runnable() {

			public void run() {
				dialog.dismiss();
			}
		});
	}

	/**
	 * The w and h parameters shadow the image-size fields; nothing here uses them.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int w,
			int h) {

	}


	public void surfaceDestroyed(SurfaceHolder holder) {

	}

}
