package org.lorrolio.ukrainianelections;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.SoundPool;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.util.Locale;
import java.util.Vector;

/**
 * Custom wheel view with its own render thread. Any thread may call redrawMe(); the loop in run()
 * draws at most one frame per 10 ms tick and also drives all the animations.
 */
public class SurfaceViewPresiki extends SurfaceView implements SurfaceHolder.Callback,
		Runnable, View.OnTouchListener {

	private SoundPool sp; //Sound pool to play effects
	private static int SOUND_ID_DRIP=0; //Drip sound
	private static int SOUND_ID_TOMB=1; //Tomb sound
	private static int SOUND_ID_STONE1=2; //Stone sound 1
	private static int SOUND_ID_STONE2=3; //Stone sound 2
	private static int SOUND_ID_METAL=4; //Metal sound
	private static int SOUND_ID_MAX=5; //max sounds id
	
	public static int PRESIK_NUMBER=23; //number of presidential candidates
	
	private Paint p = new Paint();
	private Paint p_frame = new Paint(); //paint for statistics chart frame
	private Context context;
	private int game_state = -2; //state of the game
	private SurfaceHolder holder;
	public int[] best_res = new int[10]; //array of best results
	public int best_res_size = 0; //number of results in array
	public Vector<Integer> results_vector=new Vector<Integer>(); //vector to store all results
	private volatile boolean redraw_flg = false; //flag for redraw need
	private int[] soundID=new int[SOUND_ID_MAX]; //array of sound ids

	public boolean useTargetSounds=true; //flag to enable target sounds
	public boolean useStoneSounds=true; //flag to enable stone sounds
	public boolean useVibrator=true; //flag to enable vibratior

	private int w;
	private int h; // game height
	
	Presik presiki[]=new Presik[PRESIK_NUMBER]; //structures with information about presiks
	MainActivity ma;

	/**
	 * Values used by the code: 3 is disabled (the start value), 0 is enabled, 1 is held down by a
	 * finger, 2 is the state after a vote is sent. enableVoting() only moves 3 to 0, so state 2
	 * stays until something else changes it.
	 */
	int knopka_pressed = 3;  //is the vote button is pressed. state of the button
	int pr_state=0; //collapsed/expanded state of the candidates information
	float pr_pos; //animation of moving presiks information area
	float pr_w; //animation of expanding presiks information area
	float wheel_pos=0; //Animation of moving main wheel to the left
	int photo_state=0; //zoomed/unzoomed state of th presek photo
	private int stat_dw;
	private int stat_dh;
	private int stat_state=0; //animation state of the statistics chart, 3 - chart is not drawn
	private int stat_width;
	private int stat_w_center;
	private int stat_cur_width;
	private int stat_height;
	private int stat_cur_height;
	private int stat_h_center;
	volatile float rotation_angle=0; //presiks wheel rotation angle
	float wheel_r=1; //wheel r Distance from screens center to the middle of the present rect
	float image_h=0; //height of the presik extended picture
	float image_w=0; //width of the presik extended picture
	volatile float wheel_speed=0; //current speed of the presiks wheel
	float new_wheel_speed=0; //new speed of the presiks wheel
	
	private Bitmap galochka_bmp; //picture of "selected" icon
	private Bitmap knopka_bmp; //picture of "vote" button
	private Bitmap knopka_dark_bmp; //picture of "vote" button in dark state
	private Bitmap knopka_gray_bmp; //picture of inactive "vote" button

	private SurfaceViewPresiki msv; //class instance, used for game cycle threat
	Thread thr; //game cycle thread, stopped when the view leaves its window

	RectF send_golos_rect=null; // presiks button vote rectangle
	private float photo_zoom=1; //scale of zoomed presik photo
	Rect photo_rect2=null; //zoomed presik photo render rectangle
	private Bitmap bg_image; //background image. Used for double buffering
	float touch_down_y=0; //finger position at the moment of touch
	
	//Publicly accessible enabler for vote button.
	public void enableVoting() {
		if (knopka_pressed == 3) //actually it is disabled
			knopka_pressed = 0; //enable it
	}

	String pres_names[]; //presidential candidates names
	String pres_info[]; //info about presidential candidates
	String send_voice_text;

	public SurfaceViewPresiki(Context cont, AttributeSet atr) {
		super(cont, atr);
		
		p_frame.setStyle(Paint.Style.STROKE);
		holder = getHolder();
		holder.addCallback(this);
		context = cont;
		setOnTouchListener(this);
		
		pres_names=getResources().getStringArray(R.array.pres_names);
		pres_info=getResources().getStringArray(R.array.pres_info);

		send_voice_text=getResources().getString(R.string.send_voice);
		BitmapFactory.decodeResource(context.getResources(), R.drawable.znamya);

		
		for (int i=0;i<PRESIK_NUMBER;i++)
			presiki[i]=new Presik();

		// Preload images for all candidates
		presiki[0].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr0);
		presiki[1].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr1);
		presiki[2].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr2);
		presiki[3].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr3);
		presiki[4].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr4);
		presiki[5].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr5);
		presiki[6].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr6);
		presiki[7].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr7);
		presiki[8].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr8);
		presiki[9].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr9);
		presiki[10].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr10);
		presiki[11].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr11);
		presiki[12].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr12);
		presiki[13].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr13);
		presiki[14].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr14);
		presiki[15].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr15);
		presiki[16].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr16);
		presiki[17].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr17);
		presiki[18].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr18);
		presiki[19].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr19);
		presiki[20].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr20);
		presiki[21].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr21);
		presiki[22].photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.pr22);
		
		galochka_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.galochka);
		knopka_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.knopka);
		knopka_dark_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.knopka_dark);
		knopka_gray_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.knopka_gray);

		p.setARGB(255, 255, 255, 255);

		msv = findViewById(R.id.surfaceViewPresiki);
		thr = new Thread(msv);
		thr.start();
	}
	
	//Sets link to the main activity
	public void setParent(MainActivity parent) {
		ma=parent;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		redrawMe();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		thr.interrupt(); //the view is gone, stop the game cycle
	}

	
	//Method request redraw only once, not to load cpu time.
	void redrawMe() {
		redraw_flg = true;
	}

	//Clears best results statistics
	public void clearBestResults() {
		best_res_size = 0;
		for (int i = 0; i < best_res.length; i++)
			best_res[i] = 0;
		
		results_vector.clear();
		
		if (stat_state!=3) //only if the chart is not switched off
			stat_state=0; //reset statistics widget
	}

	@Override
	public void run() { //game cycle
		while (true) {
			if (redraw_flg) { // only if redraw flag is set
				// The flag is cleared before drawing, so a request made during myDraw still
				// produces one more frame.
				redraw_flg = false;
				Canvas can = null; // canvas to render on
				try {
					can = holder.lockCanvas(); // acquire canvas
					// render current game state
					myDraw(can);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (can != null)
						holder.unlockCanvasAndPost(can); // release canvas
				}
			} 
			
			//Animation of wheel rotation
			wheel_speed-=wheel_speed*0.2F;
			if (Math.abs(wheel_speed)>0.001F) {
				rotation_angle+=wheel_speed;
				redraw_flg=true;
			}			
			
			//Animation of presiks information moving
			switch (pr_state) {
			case 0: //contracted state
				if (pr_pos<w+w*0.01F) { //not reached and position yet
					pr_pos+=w*0.1F;
					redraw_flg=true;
				} else if (pr_pos!=w+w*0.01F) {
					pr_pos=w+w*0.01F;
					redraw_flg=true;
				}
				if (pr_w>w-w*0.02F) { //not reached and position yet
					pr_w-=w*0.1F;
					redraw_flg=true;
				} else if (pr_w!=w-w*0.02F) {
					pr_w=w-w*0.02F;
					redraw_flg=true;
				}
				if (wheel_pos<0) { //not reached and position yet
					wheel_pos+=w*0.1F;
					redraw_flg=true;
				} else if (wheel_pos!=0){
					wheel_pos=0;
					redraw_flg=true;
				} 
				break;
			case 1: //expanded state		
				if (pr_pos>w*0.01f) { //not reached and position yet
					pr_pos-=w*0.1F;
					redraw_flg=true;
				} else if (pr_pos!=w*0.01f){
					pr_pos=w*0.01F;
					redraw_flg=true;
				} 
				if (pr_w<w*2-w*0.02F) { //not reached and position yet
					pr_w+=w*0.1F;
					redraw_flg=true;
				} else if (pr_w!=w*2-w*0.02F) {
					pr_w=w*2-w*0.02F;
					redraw_flg=true;
				}
				if (wheel_pos>-w) { //not reached and position yet
					wheel_pos-=w*0.1F;
					redraw_flg=true;
				} else if (wheel_pos!=-w) {
					wheel_pos=-w;
					redraw_flg=true;
				}
				break;
			} //switch
			
			//zoomed-unzomed photo state animation animation
			switch (photo_state) {
			// Zoom closes half of the remaining gap each tick (1 -> 1.5 -> 1.75 ...) and stops
			// within 0.01 of its target of 1 or 2.
			case 0: //dezoomed (unzoomed)
				if (photo_zoom-1>0.01F) { //not reached and position yet
					photo_zoom+=(1-photo_zoom)*0.5F;
					redraw_flg=true;
				}
				break;
			case 1: //zoomed
				if (photo_zoom-2<-0.01F) { //not reached and position yet
					photo_zoom+=(2-photo_zoom)*0.5F;
					redraw_flg=true;
				}
				break;
			} //switch
			
			try {
				Thread.sleep(10); // sleep to not increase cpu load
			} catch (InterruptedException e) {
				return; //interrupted when the view leaves its window
			}
			// A redraw request from the activity also moves a disabled vote button back to
			// enabled.
			if (ma!=null)
				if (ma.request_redraw) {
					enableVoting(); //clear vote button
					ma.request_redraw=false;
					redraw_flg=true;
				}
		} // whiletrue

	}

	// Method to draw background texture for a games universe
	private void drawBackGround() {
		Canvas bg_can = new Canvas(bg_image);
		// w and h hold half the canvas size. Many layout formulas use w*2 and h*2 for the full
		// width and height.
		w = bg_can.getWidth()/2; // game width
		// A size change puts the information area back in its contracted place. It does not change
		// pr_state.
		pr_w = w-w*0.02F; //initialize presiks information area expaning state
		pr_pos = w+w*0.01F; //initialize presiks information area position
		h = bg_can.getHeight()/2; // game height
		fs = 10; // font size for extra information, which should be
				// displayed on
		// the right side
		p.setTextSize(fs); // set this font to 'paint'
		target_r = h / 8; // target radius
		p.setARGB(255, 0, 0, 255); // bg color is blue
		bg_can.drawRect(bg_can.getClipBounds(), p); // draw blue background
		p.setARGB(255, 255, 255, 255); // white color
		Bitmap bg_bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.gerb); //Draw gerb
		p.setAntiAlias(true);
		p.setFilterBitmap(true);
		bg_can.drawBitmap(bg_bmp, (bg_can.getWidth()-bg_bmp.getWidth())*0.5F, (bg_can.getHeight()-bg_bmp.getHeight())*0.5F, p);
		
		bg_can.translate(bg_can.getWidth(), 0);
		bg_can.rotate(90);

	}
	
	private int fs; // text size for info on right side
	private int target_x;	//X coordinate of the target in free-fall game state
	private int target_y;	//Y coordinate of the target in free-fall game state
	private int target_r;	//Radius of the target in free-fall game
	
	public static Paint getFillTextPaint(float strokeWidth, int color, float textSize) {
	    Paint textPaint = new Paint();
	    textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    textPaint.setStyle(Paint.Style.FILL);
	    textPaint.setColor(color);
	    textPaint.setTextSize(textSize);
	    textPaint.setStrokeWidth(strokeWidth);
	    textPaint.setShadowLayer(0.002f, 0, 0, 0xff000000);
	    textPaint.setTypeface(Typeface.SANS_SERIF);
	    return textPaint;
	}
	
	public static Path getTextPath(float startX, float startY, float endX) {
	    Path textPath = new Path();
	    textPath.moveTo(startX, startY);
	    textPath.lineTo(endX, startY);
	    textPath.close();
	    return textPath;
	}
	
	/**
	 * Returns a "round" step size of at least ceil((end-start)/step_count). The values go 1, 2, 5,
	 * 10, 20, 25, 50, 100, 200, 250, 500... step_count must be non-zero, and a range of zero or
	 * less returns 1. Example: (0, 23, 10) gives a raw step of 3, which rounds up to 5.
	 */
	private int calcStep(int start, int end, int step_count) {
	// calc step
	int my_step = (end - start) / step_count;
	if ((end - start) % step_count != 0)
	my_step++;
	int temp = 1;
	int mul=0;
	// round steps: 1, 2, 5, 10, 20, 25, 50, 100, 200, 250, 500 ...
	while (temp < my_step) {
	switch (mul++) {
	case 0: temp *= 2; break;
	case 1: temp=temp*2+temp/2; break;
	case 2: temp *= 2; break;
	case 3: temp *= 2; break;
    case 4: temp+=temp/4; break;
    case 5: temp *= 2; break;
	} //switch
	// Multipliers cycle x2, x2, x1.25, x2, which gives 10->20->25->50->100 and so on.
	if (mul==6) //repeat from the third step
		mul=2;
	} //while 

	return temp;
	}
	
	/**
	 * Method draws results chart on the screen
	 * 
	 * @param can
	 *            - canvas to draw on
	 */
	private void drawStat(Canvas can) {
		// stat_state: 0 means start the frame at a quarter of its size, 1 means growing, 2 means
		// settled (no more size changes), 3 means the chart is switched off.
		if (stat_state!=3) { //state 3 - chart is not drawn
			stat_height=(h/4);
			stat_width=(w*2-w/4);
			stat_w_center=w;
			stat_h_center=h*2-stat_height/2-stat_height/8;
			
			switch (stat_state) {
			case 0: //Initial state, we need to initialize the chart frame
				stat_cur_width=stat_width/4;
				stat_cur_height=stat_height/4;
				
				stat_state=1;
				break;
			case 1: //growing state
				//Calculate intermediate size of the frame, using it's real size and an error correction
				int err_w=(stat_width-stat_cur_width)/3; //Actual error correction value
				int err_h=(stat_height-stat_cur_height)/3;
				
				stat_dw+=err_w;
				stat_dh+=err_h;
				stat_cur_width+=stat_dw+err_w;
				stat_cur_height+=stat_dh+err_h;
				
				if (Math.abs(stat_dw)<2 && Math.abs(stat_dh)<2 && Math.abs(err_w)<2 && Math.abs(err_h)<2) //next state if error corrections are small enough
					stat_state=2;
				break;
			}
			if ((stat_state==1) && (results_vector.size()>0)) //the frame is still growing
				redrawMe();
		
			//Draw background rectangle
			p.setARGB(255, 225, 198, 153);
			if (results_vector.size()>0)
				can.drawRect(stat_w_center-stat_cur_width/2, stat_h_center-stat_cur_height/2, stat_w_center+stat_cur_width/2, stat_h_center+stat_cur_height/2, p); //Draw background rectangle
			
			//Draw black rectangle
			int gap_h=(int) (p_frame.getTextSize()*2); //Gap between frames bottom and bottom of the text
			int gap_w=(int) (p_frame.getTextSize()*3); //Gap between frames left and bottom of the text
			int real_h=stat_cur_height-gap_h; //height of the chart with text gaps
			int real_w=stat_cur_width-gap_w; //width of thr chart with text gaps
			int bottom=stat_h_center+real_h/2-gap_h/4; //Bottom coordinate of the chart
			int left=stat_w_center-real_w/2+gap_w/3; //Left side coordinate of the chart
			p_frame.setARGB(255, 0, 0, 0); //Black color
			if (results_vector.size()>0)
				can.drawRect(left, bottom-real_h, left+real_w, bottom, p_frame); //draw rectangle
			
			//Draw the chart
			p.setARGB(255, 255, 0, 0); //Red color
			if (results_vector.size()>1) { //if there is enough data to be draw on chart

				int x1=0; //Coordinates of the previous point on the chart
				int y1=0; //Coordinates of the previous point on the chart
				
				//Calculate range
				int y_min=results_vector.elementAt(0); //Lowest score
				int y_max=y_min; //Highest score
				int i;
				for (i=0;i<results_vector.size();i++) { //custom min, max function. No default available here
					int res=results_vector.elementAt(i);
					if (y_min>res)
						y_min=res;
					if (y_max<res)
						y_max=res;
				} //for
				
				// Rounds y_min down to its leading digit times a power of ten. A value of 10 or
				// less, or a negative one, stays unchanged.
				int temp=0;
				while (y_min > 10) {
					y_min /=10;
					temp++;
				}
				for (i=0;i<temp;i++) //so for y_min=1234 temp=3 (1234 will become 1)
					y_min*=10; //And here it will back become 1000
				
				//Calculate step
				int step_y=calcStep(y_min, y_max, 5)*5;
				y_max=y_min+step_y;
				
				//Draw step lines
				
				for (i=1;i<=4;i++){ //draw last 4 horizontal lines (on the 5th position is rectangle border)
					can.drawLine(left, bottom-i*real_h/5, left+real_w, bottom-i*real_h/5, p_frame);
				} //for
				
				//draw 10 vertical lines on x axis
				if (results_vector.size()>1) {
					//calculate correction value tu take only each 10 position
					int step_x=calcStep(0, results_vector.size()-1, 10);

					for (i=step_x-1;i<results_vector.size();i+=step_x) {
						x1=left+i*real_w/(results_vector.size()-1);
						can.drawLine(x1, bottom, x1, bottom-real_h, p_frame); //vertical line
						String txt=""+(i+1);
						can.drawText(txt,x1-p_frame.measureText(txt)/2, bottom+p_frame.getTextSize(), p_frame);
					}
				}
				
				//Draw text on vertical axis
				for (i=0;i<=5;i++)
					can.drawText(""+((y_max-y_min)*i/5+y_min),stat_w_center-stat_cur_width/2, bottom-i*real_h/5+p_frame.getTextSize()/2, p_frame);
				
				//Draw scores chart
				p.setAntiAlias(true);
				p.setStrokeWidth(4);
				for (i=0;i<results_vector.size();i++) {
					//Draw point, calculating its location
					int x2=left+i*real_w/(results_vector.size()-1); //x coordinate of current point
					// The divisor (y_min-y_max) is negative, so larger scores go up from bottom.
					// All of this math is integer, so points snap to whole pixels.
					int y2=bottom+(results_vector.elementAt(i)-y_min)*real_h/(y_min-y_max); //y coordinate of current point
					
					if (i>0) { //For all but not first points we need to draw a line
						can.drawLine(x1,y1,x2,y2,p);
					}
					x1=x2;
					y1=y2;
				} //for
			} else if (results_vector.size()==1){ //if there is only one result
				// A single result has no range to scale against, so it is drawn in the middle of
				// the frame.
				int x1=left+real_w/2; //Coordinates of the previous point on the chart
				int y1=bottom-real_h/2; //Coordinates of the previous point on the chart
				
				can.drawLine(x1,bottom,x1,bottom-real_h, p_frame);
				can.drawLine(left,y1,left+real_w,y1, p_frame);
				String txt="1";
				can.drawText(txt,x1-p_frame.measureText(txt)/2, bottom+p_frame.getTextSize(), p_frame);

				txt=""+results_vector.elementAt(0);
				can.drawText(txt,stat_w_center-stat_cur_width/2, y1+p_frame.getTextSize()/2, p_frame);

				can.drawCircle(x1, y1, 5, p);
			}
		}
	}
	
	/**
	 * Method to flip bitmap
	 */
	public static Bitmap flip(Bitmap src, Direction type) {
		// create new matrix object
		Matrix matrix = new Matrix();
		// if vertical
		if (type == Direction.VERTICAL) {
			// y = y * -1
			matrix.preScale(1.0f, -1.0f);
		}
		// if horizonal
		else if (type == Direction.HORIZONTAL) {
			// x = x * -1
			matrix.preScale(-1.0f, 1.0f);
			// unknown direction
		} else {
			// return original
			return src;
		}

		// return bitmap
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);

	}

	public enum Direction {
		VERTICAL, HORIZONTAL;
	}

	//Returns number of candidates whose results are loaded
	float getLoadedCount() {
		
		if (ma!=null) {
			if (ma.total_voices>0) {
				for (int i=0;i<PRESIK_NUMBER;i++)
					if (!ma.presik_loaded[i])
						return i;
				
				return PRESIK_NUMBER;
			}
		}
		
		return 0;
	}
	
	/**
	 * Method renders geme universe on requested canvas
	 * 
	 * @param can
	 *            - canvas on which game should be rendered
	 */
	public void myDraw(Canvas can) {
		if (can != null) {
			if (bg_image == null
					|| can.getWidth() != bg_image.getWidth()
					|| can.getHeight() != bg_image.getHeight()) { //if background image was not initialized or game universe size is changed we need to redraw it
				bg_image = Bitmap.createBitmap(can.getWidth(), can.getHeight(), Bitmap.Config.ARGB_8888);
				drawBackGround(); //redraw it
			}
			can.drawBitmap(bg_image, new Rect(0, 0, bg_image.getWidth(), bg_image.getHeight()), new Rect(0, 0, can.getWidth(), can.getHeight()), p); // render
			
			wheel_r=1.2f*can.getHeight(); //wheel R
			// Example: a 800 px high canvas gives wheel_r=960 and a plate height of about 183.6.
			image_h=4.3982296F*wheel_r/PRESIK_NUMBER; //height of one candidate plate
			image_w=w*0.8f; //movable presik rect width. Needed to draw it's shadow in the right place
			p.setTextSize(image_w/20);

			p.setARGB(100, 0, 0, 0); //black shadow
			p.setAntiAlias(true);
			p.setFilterBitmap(true);
			//Draw shadow
			for (int i=0;i<PRESIK_NUMBER;i++) {
				float my_angle=(float) (rotation_angle+i*2*Math.PI/PRESIK_NUMBER); //calculate angle corresponding to the point of current photo
				float rect_h=(float) (image_h*Math.cos(my_angle))*0.75F; //height of the render rect
				if (rect_h<0) { //we need to draw only if not seen
					// The width narrows with depth: image_w when facing front (cos=1), image_w/2
					// when facing back (cos=-1).
					float rect_w=(float) (2.0f*image_w/(3-Math.cos(my_angle))); //With of the render rect
					float vert_pos=can.getHeight()*0.5F+((float) (wheel_r*Math.sin(my_angle))); //vertical position of the image
					// rect_h is negative here, so top and bottom swap sides compared with the
					// front-plate formula. That keeps top above bottom.
					Rect rect=new Rect((int)(wheel_pos+(w-rect_w)*0.5f),(int) (vert_pos+rect_h*0.5F),(int) (wheel_pos+(w+rect_w)*0.5f),(int) (vert_pos-rect_h*0.5f)); //Coordinates of the rect on the screen

					p.setARGB(100, 0, 0, 0); //black color
					can.drawRect(rect,p); //draw shadow
				}
			}

			Rect pres_name_rect=new Rect();
			Rect pres_result_rect=new Rect();
			for (int i=0;i<PRESIK_NUMBER;i++) {
				float my_angle=(float) (rotation_angle+i*2*Math.PI/PRESIK_NUMBER); //calculate angle corresponding to the point of current photo
				float rect_h=(float) (image_h*Math.cos(my_angle)); //height of the render rect
				if (rect_h>0) { //we need to draw only if visible
					float rect_w=(float) (2.0f*image_w/(3-Math.cos(my_angle))); //With of the render rect
					float vert_pos=can.getHeight()*0.5F+((float) (wheel_r*Math.sin(my_angle))); //vertical position of the image
					Rect rect=new Rect((int)(wheel_pos+(w-rect_w)*0.5f),(int) (vert_pos-rect_h*0.5F),(int) (wheel_pos+(w+rect_w)*0.5f),(int) (vert_pos+rect_h*0.5f)); //Coordinates of the rect on the screen
					presiki[i].pres_rect.set(rect);
					
					p.setARGB(240, 255, 255, 255); //whithe color
					can.drawRect(rect,p); //presik wheel part
					
					//Cross out candidates that can't be voted for
					if ((i==17) || (i==6) || (i==19) || (i==13)) {
						p.setARGB(200, 255, 0, 0); //red color
						p.setStrokeWidth(1);
						can.drawLine(rect.left, rect.top, rect.right, rect.bottom, p);
					}
					
					p.setStrokeWidth(0);
					int v_offset=(int) (rect.height()*0.05F); //vertical frame border offset
					
					p.setARGB(255, 255, 255, 255); //whithe color
					// The photo is a square. Its side is no more than the plate height minus two
					// text lines, and no more than half the plate width.
					float photo_w=Math.min(rect.height()-2*p.getTextSize(), rect.width()*0.5F); //Width of the photo on the screen
					
					// Spare vertical space goes 3/4 above the photo and 1/4 below it, which leaves
					// room for the name and result lines at the top.
					Rect photo_rect=new Rect(rect.left+v_offset, (int) (rect.top+(rect.height()-photo_w)*0.75F), (int) (rect.left+v_offset+photo_w), (int) (rect.bottom-(rect.height()-photo_w)*0.25F));
					can.drawBitmap(presiki[i].photo, new Rect(0,0,presiki[i].photo.getWidth(),presiki[i].photo.getHeight()), photo_rect, p); //Draw photo on it's place
					
					p.setARGB(255, 0, 0, 0); //black color
					//Show presik name
					p.getTextBounds(pres_names[i], 0, pres_names[i].length(), pres_name_rect);
					
					if (pr_state==0) { //Show it only if plates are contracted
						can.drawText(pres_names[i], rect.centerX()-pres_name_rect.centerX(), rect.top+p.getTextSize(), p);
						//Show votes statistics
						if (ma!=null) {
							if (ma.total_voices>0) {
								// Locale.US keeps a '.' decimal separator whatever the device
								// language is.
								String result=String.format(Locale.US,"%2.2f%% (%d)",100f*ma.presik_voices[i]/ma.total_voices, ma.presik_voices[i]);
								p.getTextBounds(result, 0, result.length(), pres_result_rect);
								can.drawText(result, rect.centerX()-pres_result_rect.centerX(), rect.top+2*p.getTextSize(), p);
							}
						}
					}
					
					//Draw vote box
					p.setStrokeWidth(2);
					p.setStyle(Paint.Style.STROKE);
					// The box is centred in the space right of the photo and sized to fit both
					// that width and the height below the name line.
					float golos_w=Math.min((rect.bottom-rect.top-2*p.getTextSize())*0.5F, 0.5F*(rect.right-photo_rect.right)); //Width of the vote box
					float golos_c_x=(rect.right+photo_rect.right)*0.5F;
					float golos_c_y=(rect.bottom+rect.top+p.getTextSize())*0.5F;
					presiki[i].golos_rect.set((int)(golos_c_x-golos_w*0.5f),(int)(golos_c_y-golos_w*0.5f),(int)(golos_c_x+golos_w*0.5f),(int)(golos_c_y+golos_w*0.5f));
					can.drawRect(presiki[i].golos_rect, p);
					
					p.setStrokeWidth(0);
					p.setStyle(Paint.Style.FILL);
				} else {
					// Hidden plates get an off-screen box and plate, so a tap does not reach them.
					presiki[i].golos_rect.set(-1,-1,-1,-1);
					presiki[i].pres_rect.set(-1,-1,-1,-1);
				} //if rect_h>0
				
				Rect common_rect=new Rect(0,0,0,0);
				if (ma!=null) {
					if (ma.total_voices>0) {
						p.setStrokeWidth(0);
						p.setStyle(Paint.Style.FILL);
						int lidx=getLeaderIdx(); //Index of the leader
						String common_str1=String.format(Locale.US, getResources().getString(R.string.total_voices)+": %d",ma.total_voices); //total voices
						String common_str2; //leader of current suvey
						// Only the last candidate's loaded flag is checked here, and it is taken
						// to mean the whole list has loaded.
						if (ma.presik_loaded[PRESIK_NUMBER-1])
							common_str2=String.format(Locale.US, getResources().getString(R.string.lider)+": %s %2.2f%%(%d)",pres_names[lidx],100f*ma.presik_voices[lidx]/ma.total_voices, ma.presik_voices[lidx]); //leader
						else
							common_str2=String.format(Locale.US, "%s %2.1f%%",getResources().getString(R.string.loading_results),100f*getLoadedCount()/PRESIK_NUMBER); //loading progress
						// The text size is chosen so the second line spans about 1.5w. Example:
						// w=400 and 40 characters give size 15.
						p.setTextSize(w*1.5F/common_str2.length());
						Rect common_str_rect=new Rect();
						p.getTextBounds(common_str1, 0, common_str1.length(), common_str_rect);
						common_rect.set((int) (pr_pos*1.01F),(int) (h*0.01F),(int) (w*1.99F),(int) (common_str_rect.height()*3+h*0.02F));
						p.setARGB(240, 255, 255, 255); //whithe color
						can.drawRect(common_rect, p);
						p.setARGB(255, 0, 0, 0); //black color
						can.drawText(common_str1, common_rect.left, common_rect.top+common_str_rect.height(), p);
						can.drawText(common_str2, common_rect.left, common_rect.top+2.5F*common_str_rect.height(), p);
					}
				}
				
				if (presiki[i].selected) { //If this presik is selected

					//Draw galochka
					can.drawBitmap(galochka_bmp, new Rect(0,0,galochka_bmp.getWidth(),galochka_bmp.getHeight()), new Rect(presiki[i].golos_rect.left,(int) (presiki[i].golos_rect.top-presiki[i].golos_rect.height()*0.1F),(int) (presiki[i].golos_rect.right+presiki[i].golos_rect.width()*0.2F),presiki[i].golos_rect.bottom), p); //draw img

					p.setStrokeWidth(0);
					p.setStyle(Paint.Style.FILL);
					
					// The top of the info panel follows the summary box. With no votes,
					// common_rect is empty, so the panel starts near the top.
					Rect info_rect=new Rect((int) (pr_pos*1.01F),(int) (common_rect.bottom+h*0.01F),(int) (w*1.99F),(int) (h*2-h*0.01F));
					p.setARGB(200, 255, 255, 255); //light white cover
					can.drawRect(info_rect, p);
					
					//Draw photo
					float photo2_w=photo_zoom*Math.min(info_rect.width()*0.3f,info_rect.height()*0.3F); //Width of selected presik
					photo_rect2=new Rect((int)(info_rect.centerX()-photo2_w*0.5f),(int) (info_rect.top+photo2_w*0.1F),(int) (info_rect.centerX()+photo2_w*0.5f),(int) (info_rect.top+photo2_w*1.1F)); //Render rectangle of selected presiks photo	
					p.setARGB(255, 255, 255, 255); //whithe color
					can.drawBitmap(presiki[i].photo, new Rect(0,0,presiki[i].photo.getWidth(),presiki[i].photo.getHeight()), photo_rect2, p);

					//Draw description
					TextPaint tp=new TextPaint();
					// This gives each character roughly a square cell, so the text fills the free
					// area. The floor of 400 characters stops short texts from getting huge.
					tp.setTextSize((float) Math.sqrt(info_rect.width()*(info_rect.height()-photo2_w)/Math.max(400, pres_info[i].length())) * 0.8F); //Try to cover a maximum of the left area with the info text
					
					StaticLayout mTextLayout=new StaticLayout(pres_info[i], tp, (int) (info_rect.width()-photo2_w*0.2F), Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
					can.save();
					can.translate(info_rect.left+photo2_w*0.1F, photo_rect2.bottom+photo2_w*0.1F);
					mTextLayout.draw(can);
					can.restore();

					//Show "votes" button if allowed
					if (ma!=null) {
						int knopka_y=(int) (h*2-4*p.getTextSize());
						
						p.setARGB(255, 255, 0, 0);
						// The rect is reset to null in the branches below that show no button, so a
						// tap there does not press anything.
						send_golos_rect=new RectF(photo_rect2.left,knopka_y,photo_rect2.right,(int) (knopka_y+4*p.getTextSize()));
						if (ma.load_state==1) {
							if (ma.presik_loaded[PRESIK_NUMBER-1]) {
								if (ma.voted_id==-1) {
									if ((i!=17) && (i!=6) && (i!=19) && (i!=13)) {
										if (knopka_pressed==1) {
											send_golos_rect=new RectF(photo_rect2.left+5,knopka_y+5,photo_rect2.right,(int) (knopka_y+4*p.getTextSize()));
											can.drawBitmap(knopka_dark_bmp, new Rect(0,0,knopka_dark_bmp.getWidth(),knopka_dark_bmp.getHeight()), send_golos_rect, p);
										} else {
											if (knopka_pressed==0)
												can.drawBitmap(knopka_bmp, new Rect(0,0,knopka_bmp.getWidth(),knopka_bmp.getHeight()), send_golos_rect, p);
											else
												can.drawBitmap(knopka_gray_bmp, new Rect(0,0,knopka_gray_bmp.getWidth(),knopka_gray_bmp.getHeight()), send_golos_rect, p);
										}

										can.drawText(send_voice_text, send_golos_rect.left+(send_golos_rect.width()-p.measureText(send_voice_text))*0.5f, send_golos_rect.bottom-p.getTextSize(), p);
									} else
										send_golos_rect=null;
								} else {
									String allready_voted_str=getResources().getString(R.string.allready_voted)+": "+pres_names[ma.voted_id];
									can.drawText(allready_voted_str, send_golos_rect.left+(send_golos_rect.width()-p.measureText(allready_voted_str))*0.5f, send_golos_rect.bottom-p.getTextSize(), p);
									send_golos_rect=null;
								}
							} else {
								String str=String.format("%s %2.1f%%",getResources().getString(R.string.loading_results),100f*getLoadedCount()/PRESIK_NUMBER);
								can.drawText(str, send_golos_rect.left+(send_golos_rect.width()-p.measureText(str))*0.5f, send_golos_rect.bottom-p.getTextSize(), p);
								send_golos_rect=null;
							}
						} else if (ma.load_state==2) {
							String str=getResources().getString(R.string.server_error);
							can.drawText(str, send_golos_rect.left+(send_golos_rect.width()-p.measureText(str))*0.5f, send_golos_rect.bottom-p.getTextSize(), p);
							send_golos_rect=null;
						} else
							send_golos_rect=null;
					}
				} //if
			} //for

			drawStat(can); //Draw statictic chart 
			
			p.setARGB(255, 255, 255, 255);
			if ((game_state > -2) && (game_state < 4)) { // target exists
			}

			if (game_state == 2) { // result calculation
				p.setARGB(50, 0, 0, 0); // dark shadow, a bit below the target
				can.drawCircle(target_x, target_y + 30, target_r, p);
				p.setARGB(255, 255, 0, 0); // red target
				can.drawCircle(target_x, target_y, target_r, p);
			}
			can.translate(can.getWidth(), 0);
			can.rotate(90);
		}
	} //method

	/**
	 * Returns the first index with the highest vote count, so a tie goes to the lower index. ma
	 * must be set.
	 */
	int getLeaderIdx() {
		int res=0;
		for (int i=0;i<PRESIK_NUMBER;i++)
			if (ma.presik_voices[i]>ma.presik_voices[res])
				res=i;
		
		return res;
	}
	
	private float finger_y;
	private long last_touch_time;
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN has no break and falls into ACTION_MOVE. Because finger_y was just set, the
		// angle change there is asin(0)=0.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			//Calculate rotation angle
			event.getX();
			finger_y=event.getY();
			
			last_touch_time=System.currentTimeMillis(); //to set vote flag in time
			wheel_speed=0;
			new_wheel_speed=0;
			touch_down_y=finger_y;
			
			boolean check_zoom=true;
			//Check vote
			if (knopka_pressed==0)
				if (send_golos_rect!=null)
					if (send_golos_rect.left<event.getX())
						if (send_golos_rect.right>event.getX())
							if (send_golos_rect.top<event.getY())
								if (send_golos_rect.bottom>event.getY()) {
									knopka_pressed=1; //press the button
									check_zoom=false;
								}
			//Check zoom
			
			if (check_zoom) {
				if (photo_rect2!=null) {
					if ((photo_rect2.left<event.getX()) && (photo_rect2.right>event.getX())) {
						if ((photo_rect2.top<event.getY()) && (photo_rect2.bottom>event.getY())) {
							if (photo_state==0)
								photo_state=1; //Zoom
							else
								photo_state=0; //Unzoom
						} else if (event.getX()>pr_pos) //check if clicked information bar
							if (pr_state==0)
								pr_state=1; //expand
							else
								pr_state=0; //contract
					} else if (event.getX()>pr_pos) //check if clicked information bar
						if (pr_state==0)
							pr_state=1; //expand
						else
							pr_state=0; //contract
				} else if (event.getX()>pr_pos) //check if clicked information bar
					if (pr_state==0)
						pr_state=1; //expand
					else
						pr_state=0; //contract
			}
			redrawMe();
		case MotionEvent.ACTION_MOVE:
			// The finger movement is turned into a wheel angle. Once myDraw has set wheel_r to
			// 1.2x the canvas height, |dy|/wheel_r stays below 1, so asin is defined.
			float dy_rad=(float) (Math.asin((event.getY()-finger_y)/wheel_r)); //Delta finger position in wheel radians
			rotation_angle+=dy_rad; //Rotation angle of a wheel in radians
			
			// Moving average with a factor of 0.5. On release it becomes the fling speed.
			new_wheel_speed+=(dy_rad-new_wheel_speed)*0.5F;
			
			finger_y=event.getY();
			
			redrawMe();
			break;
		case MotionEvent.ACTION_UP:
			//Check if vote button was pressed 
			if (knopka_pressed==1) {
				knopka_pressed=2;
				for (int i=0;i<PRESIK_NUMBER;i++)
					if (presiki[i].selected) {
						ma.vote(i);
						break;
					}
			}
			
			//Check if short tap on the presik (suqare around it)
			if (System.currentTimeMillis()-last_touch_time<250) //250 ms
				for (int i=0;i<PRESIK_NUMBER;i++) {
					if (presiki[i].pres_rect.left<event.getX())
						if (presiki[i].pres_rect.right>event.getX())
							if (presiki[i].pres_rect.top<event.getY())
								if (presiki[i].pres_rect.bottom>event.getY()) { //if tapped on this presik part of a wheel
									for (int j=0;j<PRESIK_NUMBER;j++)
										if (j!=i)
											presiki[j].selected=false;
										else
											presiki[j].selected=!presiki[j].selected;
									
									if (!presiki[i].selected) //no candidate is selected, so no vote button is shown
										send_golos_rect=null;
									break;
								}
				}
			
			
			wheel_speed=new_wheel_speed;
			redrawMe();
			break;
		}
		return true;
	}

}
