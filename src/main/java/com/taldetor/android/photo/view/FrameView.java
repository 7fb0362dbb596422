/*
 * Shows a user photo under a decorative frame overlay, lets the user drag, zoom and rotate the
 * photo and apply colour effects, and renders the result at frame resolution to a PNG. The
 * constructor loads both bitmaps and fits each to the screen height minus offset, centred. Each
 * effect method stores its own colour matrix and calls initPaint, which combines them into the
 * paint's colour filter and redraws. zoom and rotate change scale or rotateCount and call
 * initData, while dragging moves xpos/ypos. onDraw draws the rotated photo in onDrawRect and then
 * the upright frame in frameRect, and save repeats that layout in frame-bitmap pixels.
 */
package com.taldetor.android.photo.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.taldetor.android.L;
import com.taldetor.android.PhotoContext;
import com.taldetor.android.R;
import com.taldetor.android.SinContext;
import com.taldetor.android.photo.Effects;
import com.taldetor.android.photo.FrameActivity;
import com.taldetor.android.photo.frame.Frame;
import com.taldetor.android.util.PhotoUtils;
import com.taldetor.android.util.Utils;

import dalvik.system.VMRuntime;

import java.io.File;

public class FrameView extends View {
	
	/**
	 * Values for rotate(type): REDO adds one rotateFactor step and UNDO removes one; any other
	 * value leaves the angle unchanged but still recomputes the layout.
	 */
	public final static int ROTATE_UNDO = 1;
	public final static int ROTATE_REDO = 2;
	
	private Bitmap imageBitmap = null;
	
	private Bitmap frameBitmap = null;
	
	/**
	 * Pixels taken off the screen height before fitting and centring both the photo and the frame.
	 */
	private int offset = 50;
	
	/**
	 * Top-left screen position of the photo, moved by dragging and shifted by initData so zooming
	 * keeps the centre fixed.
	 */
	int xpos = 0, ypos = 0;
	
	int currentWidth = 0, currentHeight = 0;
	
	int scaledWidth = 0, scaledHeight = 0;
	
	int origWidth = 0, origHeight = 0;
	
	/**
	 * Touch point minus photo origin at ACTION_DOWN, so ACTION_MOVE keeps the grabbed point under
	 * the finger.
	 */
	int offsetX = 0, offsetY = 0;
	
	private float imageScaleFactor = 1.0f;  
	
	/**
	 * Destination of the photo in onDraw; it must be reset whenever xpos, ypos or the current size
	 * change.
	 */
	private Rect onDrawRect = new Rect();
	
	/**
	 * Zoom multiplier set by zoom(), from 0 at progress 1 up to 6 at progress 100.
	 */
	private float scale = 1.0f;
	
	private int rotateFactor = 10;// rotate by 10 degrees
	
	/**
	 * Net rotation steps; the drawn angle is rotateCount * rotateFactor, so -3 gives -30 degrees.
	 */
	private int rotateCount = 0;
	
	//effect
	private float saturation = 1f;
	/**
	 * Each array is a 20-value ColorMatrix for one effect, or null when that effect is off;
	 * getColorMatrix combines the non-null ones.
	 */
	private float[] brightness = null;
	private float[] contrast = null;
	private float[] blackAndWhite = null;
	private float[] hue = null;
	private float[] invert = null;
	private float[] colorize = null;
	private float[] sepia = null;
	
	//seekbar progress for effects
	private int zoomProgress = 50;
	/**
	 * Slider positions kept only for the getters, so callers can restore their sliders.
	 */
	private int saturationProgress = 50;
	private int brightnessProgress = 100;
	private int contrastProgress = 50;
	private int blackAndWhiteProgress = 120;
	private int hueProgress = 120;
	private int invertProgress = 120;
	private int blurProgress = 50;
	
	
	/**
	 * Colour stops for interpColor; it starts and ends with red so the range wraps back to its
	 * start.
	 */
	private int[] mainColors = null;
	/**
	 * Index into Frame.frames, or -1 to use Frame.downloadedBitmap.
	 */
	private int frameId = 0;
	
	private Paint paint = new Paint();
	
	 private int xposFrame = 0, yposFrame = 0;
	 
	 private int scaledFrameWidth = 0, scaledFrameHeight = 0;
	 
	 /**
	  * Screen pixels per frame pixel; save divides screen positions and sizes by it to reach
	  * frame-bitmap coordinates.
	  */
	 private float frameScaleFactor = 0;  
	 
	 private int frameOrigWidth = 0, frameOrigHeight = 0;  
	 
	 private Rect frameRect=new Rect();
	 
	 private final int MAX_ZOOM = 5;
	 	 
	public FrameView(final Context context, int frameId) {
		super(context);
		
		try {
			
			this.frameId = frameId;
			
			// The photo must load before its size is read below; if it stays null, getWidth throws
			// and the catch shows a toast and finishes the activity, so context must be a
			// FrameActivity.
			initOrigBitmap(Frame.LANDSCAPE_IMAGE_WIDTH,Frame.LANDSCAPE_IMAGE_HEIGHT);
			
			initFrameProperties();
	
			origWidth = imageBitmap.getWidth();
	    	origHeight = imageBitmap.getHeight();
			
	    	// Fits the photo inside the screen width and height minus offset. Example: screen
	    	// 480x800, image 1024x768 gives min(0.469, 750/768=0.977)=0.469, so 480x360 at xpos 0,
	    	// ypos (750-360)/2=195.
	    	imageScaleFactor = Math.min((float) SinContext.getContext(null).getScreenWidth() / origWidth, (float) (SinContext.getContext(null).getScreenHeight() - offset) / origHeight);
	        
	        scaledWidth = (int) (origWidth * imageScaleFactor);
	        
	        scaledHeight = (int) (origHeight * imageScaleFactor);
	        
	        currentWidth = scaledWidth;
	        
	        currentHeight = scaledHeight;
	        
	        xpos = (SinContext.getContext(null).getScreenWidth()-scaledWidth)/2;
	    	ypos = (SinContext.getContext(null).getScreenHeight()-offset-scaledHeight)/2;
	        
	    	onDrawRect.set(xpos, ypos, currentWidth+xpos, currentHeight+ypos);
	    	
	    	mainColors = new int[] {
					  Color.RED, Color.MAGENTA, Color.BLUE, Color.CYAN,
					  Color.GREEN, Color.YELLOW, Color.RED
					};
	    	
		} catch (Exception e) {
			e.printStackTrace();
			Utils.showToastShort(context, context.getResources().getString(R.string.msg_faild));
			((FrameActivity)context).finish();
		}
	}

	/**
	 * Decodes the frame only when none is held, from the resource table or the downloaded bitmap,
	 * then fits and centres it with the same rule as the photo.
	 */
	public void initFrameProperties() {
		  //init frameBitmap
        
        if(frameBitmap == null){
        	if(frameId != -1){
		        Resources res=getContext().getResources();            
	            frameBitmap = BitmapFactory.decodeResource(res, Frame.frames[frameId]);
        	}else{
	        	frameBitmap = Frame.downloadedBitmap;
        	}
        }    
        
        frameOrigWidth = frameBitmap.getWidth();
    	frameOrigHeight = frameBitmap.getHeight();
        
    	frameScaleFactor = Math.min((float) SinContext.getContext(null).getScreenWidth() / frameOrigWidth, (float) (SinContext.getContext(null).getScreenHeight() - offset) / frameOrigHeight);
                
        scaledFrameWidth = (int) (frameOrigWidth * frameScaleFactor);
        
        scaledFrameHeight = (int) (frameOrigHeight * frameScaleFactor);
        
        xposFrame = (SinContext.getContext(null).getScreenWidth()-scaledFrameWidth)/2;
    	yposFrame = (SinContext.getContext(null).getScreenHeight()-offset-scaledFrameHeight)/2;
        
    	frameRect.set(xposFrame, yposFrame, scaledFrameWidth+xposFrame, scaledFrameHeight+yposFrame);
	}

	/**
	 * Loads the photo once, scaled to the requested bounds and the stored orientation; a failure
	 * leaves imageBitmap null for the constructor to catch.
	 */
	private void initOrigBitmap(int outWidth,int outHeight) {
		if (imageBitmap == null) {
			try {
				imageBitmap = PhotoUtils.getScaledBitmapFromRealPath(PhotoContext.getContext().getOriginalImagePath(), outWidth,outHeight,PhotoContext.getContext().getImageOrientation());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
		
	private void initPaint(){
		ColorMatrixColorFilter colorMatrix = new ColorMatrixColorFilter(getColorMatrix());
	    
		paint.setColorFilter(colorMatrix);

	    invalidate();
	}
	/**
	 * Starts from the saturation matrix and right-multiplies each non-null effect in this fixed
	 * order. Since setConcat(a, b) applies b before a, blackAndWhite acts on pixels first and
	 * saturation last; reordering the array changes the result because the matrices don't commute.
	 */
	private ColorMatrix getColorMatrix(){
		ColorMatrix cm = new ColorMatrix();

	    float[][] effects = new float[][]{brightness,hue,invert,colorize,contrast,sepia,blackAndWhite};
	    
	    ColorMatrix cm1 = new ColorMatrix();
	    cm1.setSaturation(saturation);
	    cm.set(cm1);
	    
	    for(int i=0;i<effects.length;i++){
	    	if(effects[i] != null){
	    		ColorMatrix cm2 = new ColorMatrix();
	    		cm2.set(effects[i]);
	    		
	    		cm.setConcat(cm, cm2);
	    	}
	    }
	    return cm;
	}
	
	/**
	 * Progress 0 is ignored. 50 gives 1, 75 gives 1+25*5/50=3.5, 100 gives 6, 25 gives 0.5.
	 */
	public void zoom(int progress){
		
		if(progress!=0){
			if (progress >= 50) {
				scale = ((progress - 50) * 5f / 50f) + 1f;
			}
			if (progress < 50) {
				scale = 1f - ((50 - progress) * 1f / 50f);
			}
			
			initData();
			
			invalidate();
		}
	}

	/**
	 * -1 keeps the current saturation but still rebuilds the paint; 0 gives 0 (grey), 100 gives 2.
	 */
	public void saturation(int progress) {

		if(progress != -1){
			if (progress >= 50) {
				saturation = 1f + ((progress - 50) * 1f / 50.0f);
			}
			if (progress < 50) {
				saturation = 1f - ((50 - progress) * 1f / 50f);
			}
		}
		
		initPaint();
	}

	public void brightness(int progress) {
		
		if(progress != -1){
			// Centres the slider at 100: progress 150 adds 50 to each of red, green and blue, 0
			// subtracts 100.
			progress=progress-100;
	
			float b = progress;
	
			brightness = new float[] { 
					1, 	0, 	0, 	0, b, 
					0, 	1, 	0,	0, b, 
					0, 	0, 	1,	0, b, 
					0, 	0, 	0, 	1, 0 
			};
		}
		initPaint();
	}

	/**
	 * A fixed matrix; each call replaces the same array, so repeated calls don't stack.
	 */
	public void sepiaTone() {

		sepia = new float[] { 
				0.14f, 0.45f,0.05f, 0f, 0f, 
				0.12f, 0.39f,0.04f, 0f, 0f, 
				0.08f, 0.28f,0.03f, 0f, 0f, 
				0f,    0f,   0f,  1f, 0f };
		
		initPaint();
	}

	public void blackAndWhite(int progress) {

	    float m = progress;
	    float t = -30720f;

	    // Every colour row is m*(R+G+B)+t, so all three channels get the same value and the image
	    // turns grey; the colour filter clamps results to 0..255.
	    blackAndWhite = new float[] {m, m, m, 0, t,
	                                 m, m, m, 0, t,
	                                 m, m, m, 0, t,
	                                 0, 0, 0, 1, 0};

	    initPaint();
	}

    public void contrast(int progress) {
        float con = 0.6f;
        
        // With -1 the existing contrast matrix is kept and only the paint is rebuilt. Progress 75
        // gives 1.5, 0 gives 0.
        if(progress != -1){
	        if (progress >= 50) {
	            con = (progress - 50)*1f / 50.0f + 1f;
	        }
	
	        if (progress < 50) {
	            con = 1f - (50 - progress)*1f / 50f;
	        }
	
	        contrast=new float[] {
	                con, 0, 0, 0, 0,
	                0, con, 0, 0, 0,
	                0, 0, con, 0, 0,
	                0, 0, 0, 1f, 0
	        };
        }
        
        initPaint();
    }

	public void invert(int progress,boolean isinvert) {

		// progress/255 picks a colour along mainColors: 51 gives 0.2, p=1.2, so 20% of the way
		// from MAGENTA to BLUE.
		float value = (float) progress / 0xff;

		int c = interpColor(mainColors, value);

		int a = (c >> 24) & 0xff;

		int r = (c >> 16) & 0xff;

		int g = (c >> 8) & 0xff;

		int b = c & 0xff;

		// The stops are opaque, so a is 255: invert gets an alpha row of -0.001 per channel plus
		// 255, and colorize gets 0.333 per channel plus 0.
		float x = (float) a / 255 * (isinvert?-0.001f:0.333333f);
		float t = a * ((isinvert)?1:0);
		
		float scale=(isinvert)?-1:1;
		
		// Invert negates each channel and adds the picked colour; colorize keeps the channels and
		// adds it. Each writes its own array, so both can be active together.
		if(isinvert){
			invert = new float[] {
	                scale,0,0,0,r,
	                0,scale,0,0,g,
	                0,0,scale,0,b,
	                x,x,x,0,t
	        };
		}else{
			colorize = new float[] { 
					scale,0,0,0,r,
	                0,scale,0,0,g,
	                0,0,scale,0,b,
	                x,x,x,0,t
	        };
		}
		
		initPaint();
	}

	/**
	 * Rotates hue by progress degrees with the luminance weights below, so 0 leaves colours
	 * unchanged.
	 */
	public  void hue(int progress) {
		
	    float deg = progress;

		float lumR = 0.213f;
		float lumG = 0.715f;
		float lumB = 0.072f;

		// Hue
		float rad = (float) (3.14159 * deg / 180.0);

		float cosVal = (float) Math.cos(rad);
		float sinVal = (float) Math.sin(rad);


		hue = new float[]{
				lumR + cosVal * (1 - lumR) + sinVal * (-lumR), lumG + cosVal * (-lumG) + sinVal * (-lumG), lumB + cosVal * (-lumB) + sinVal * (1 - lumB), 0, 0,
				(float) (lumR + cosVal * (-lumR) + sinVal * (0.143)), (float) (lumG + cosVal * (1 - lumG) + sinVal * (0.140)), (float) (lumB + cosVal * (-lumB) + sinVal * (-0.283)), 0, 0,
				lumR + cosVal * (-lumR) + sinVal * (-(1 - lumR)), lumG + cosVal * (-lumG) + sinVal * (lumG), lumB + cosVal * (1 - lumB) + sinVal * (lumB), 0, 0,
				0, 0, 0, 1f, 0,
				0, 0, 0, 0, 1};

	    initPaint();
	}

	/**
	 * paint.reset also clears any other paint settings before initPaint sets a saturation-only
	 * filter.
	 */
	public void original() {
		saturation = 1f;
		brightness=null;
		contrast=null;
		blackAndWhite=null;
		hue=null;
		invert=null;
		colorize=null;
		sepia=null;
		
		paint.reset();
		
		initPaint();
	}

	public void rotate(int type) {

		if (type == ROTATE_REDO) {
			rotateCount++;
		}
		if (type == ROTATE_UNDO) {
			rotateCount--;
		}
		
		initData();
		
		invalidate();
	}

	/**
	 * Recomputes the size from scale and moves the origin by half the size change. Example: width
	 * 480 to 960 moves xpos by -240, keeping the centre; rotation alone leaves the size unchanged,
	 * so the shift is zero.
	 */
	private void initData() {
		int tmpWidth = currentWidth;
		int tmpHeight = currentHeight;
		currentWidth = (int) (scaledWidth * scale);
		currentHeight = (int) (scaledHeight * scale);
				
		xpos += (tmpWidth - currentWidth) / 2;
		ypos += (tmpHeight - currentHeight) / 2;
				
		onDrawRect.set(xpos, ypos, currentWidth+xpos, currentHeight+ypos);
	}
		
	
	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		
		System.out.println("invalidate*********************");
		
		// save/restore limits the rotation to the photo, so the frame is drawn upright on top of
		// it.
		canvas.save();
		float rX = xpos + currentWidth / 2;
		float rY = ypos + currentHeight / 2;
		canvas.rotate(rotateCount * rotateFactor, rX, rY);
		
		if(imageBitmap != null)
			canvas.drawBitmap(imageBitmap, null, onDrawRect, paint);
		canvas.restore();
		
		if(frameBitmap != null)
			canvas.drawBitmap(frameBitmap, null, frameRect, null);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		// While the preview dialog is open, touches are not consumed.
		if(FrameActivity.isOpenPreviewDialog){
			return false;
		}

		int action = event.getAction();
		int x = (int) event.getX();
        int y = (int) event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
          offsetX = x - xpos;
          offsetY = y - ypos;
        }
        if (action == MotionEvent.ACTION_MOVE) {
        	xpos = x - offsetX;
            ypos = y - offsetY;
          
            onDrawRect.set(xpos, ypos, currentWidth+xpos, currentHeight+ypos);
            
            invalidate();
        }
        // Returning true after ACTION_DOWN is what makes the view receive the following
        // ACTION_MOVE events.
        return true;  
        	
	}	
	
	/**
	 * Builds a bitmap the frame's original size and maps the photo into it. Example: frame at 0.5
	 * screen scale with xposFrame 0 and yposFrame 195, photo at screen (30,220) 480x360 becomes
	 * (60,50) 960x720.
	 */
	public void save(){
		boolean isscaled = false;
		Bitmap bit = Bitmap.createBitmap(frameOrigWidth, frameOrigHeight, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bit);
		
		int posX = xpos;
		int posY = ypos;
		
		int scaledW = (int) (currentWidth/frameScaleFactor);
		int scaledH = (int) (currentHeight/frameScaleFactor);
		
		// Makes the photo position relative to the frame's top-left before converting to frame
		// pixels.
		if(xposFrame != 0){
			posX -= xposFrame;
		}
		if(yposFrame != 0){
			posY -= yposFrame;
		}
		
		int tempXpos = (int) (posX / frameScaleFactor);
		int tempYpos = (int) (posY / frameScaleFactor);
		
		Bitmap savedImageBitmap;
		try{
			savedImageBitmap = PhotoUtils.scale(imageBitmap, scaledW, scaledH);
		} catch (OutOfMemoryError e) {
			
			e.printStackTrace();
			
			// On OutOfMemoryError the full-size photo is copied and the canvas is scaled about the
			// draw origin instead, so the drawn size stays about scaledW by scaledH with its
			// aspect ratio.
			savedImageBitmap = imageBitmap.copy(Bitmap.Config.ARGB_8888, true);		
			
			float scaleFactor = Math.min(((float)scaledW) / origWidth, ((float)scaledH) / origHeight);
			
			isscaled = true;
			c.save();
			c.scale(scaleFactor, scaleFactor, tempXpos, tempYpos);
		}
		
		float rX = (scaledW) / 2 + tempXpos;
		float rY = (scaledH) / 2 + tempYpos;
		
		// Exactly one save happens on either path, matched by the restore below, so the frame is
		// drawn without the scale or rotation.
		if(!isscaled){
			c.save();
		}
		c.rotate(rotateCount * rotateFactor, rX, rY);

		c.drawBitmap(savedImageBitmap, tempXpos, tempYpos, paint);
		
		// In the fallback path this is a copy, so recycling it leaves imageBitmap intact.
		savedImageBitmap.recycle();
		
		c.restore();
		
		// The frame is drawn at native size at the origin, over the photo and without the effect
		// filter.
		c.drawBitmap(frameBitmap, 0, 0, null);
		
		// A timestamp in the name keeps each save distinct; the path is then recorded as the
		// recent image.
		File workingFile = PhotoUtils.saveBitmapToSdCard(getResources().getString(R.string.resent_dir),"recent_" + System.currentTimeMillis(),
				bit, getContext(), Bitmap.CompressFormat.PNG,false);
		
		String path = workingFile.getAbsolutePath();
		PhotoContext.getContext().setRecentImagePath(path);
		bit.recycle();
	}
	
	// Interpolates a color along the given list of colors
	private  int interpColor(int colors[], float unit) {
		
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}

		float p = unit * (colors.length - 1);
		int i = (int) p;
		p -= i;

		// Now p is just the fractional part [0...1) and i the index
		int c0 = colors[i];
		int c1 = colors[i + 1];

		int a = ave(Color.alpha(c0), Color.alpha(c1), p);

		int r = ave(Color.red(c0), Color.red(c1), p);

		int g = ave(Color.green(c0), Color.green(c1), p);

		int b = ave(Color.blue(c0), Color.blue(c1), p);

		return Color.argb(a, r, g, b);
	}

	/**
	 * Linear blend from s to d, rounded; p 0.5 between 0 and 255 gives 128.
	 */
	private  int ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}
	
	/**
	 * Unknown codes change nothing but still rebuild the paint.
	 */
	public void revertEffect(int revertEffect) {
		
		switch (revertEffect) {
		case Effects.BLACK_AND_WHITE:blackAndWhite=null; break;
		case Effects.HUE:hue=null;break;
		case Effects.INVERT:invert=null;break;	
		case Effects.COLORIZE:colorize=null;break;	
		case Effects.SATURATION:saturation=1f;break;
		case Effects.BRIGHTNESS:brightness=null;break;
		case Effects.CONTRAST:contrast=null;break;
		case Effects.SEPIA:sepia=null;break;
		default:
			break;
		}
		initPaint();
	}
	
	/**
	 * Recycles and drops every bitmap, including the shared downloaded one; afterwards onDraw
	 * skips both null bitmaps.
	 */
	public void clearBitmaps(){
		if(frameBitmap != null){
			frameBitmap.recycle();
			frameBitmap = null;
		}
		if(imageBitmap != null){
			imageBitmap.recycle();
			imageBitmap = null;
		}
		
		if(Frame.downloadedBitmap != null){
			Frame.downloadedBitmap.recycle();
			Frame.downloadedBitmap = null;
		}
		
	}
	
	public int getZoomProgress() {
		return zoomProgress;
	}
	
	public int getSaturationProgress() {
		return saturationProgress;
	}

	public void setSaturationProgress(int saturationProgress) {
		this.saturationProgress = saturationProgress;
	}

	public void setZoomProgress(int zoomProgress) {
		this.zoomProgress = zoomProgress;
	}

	public int getBrightnessProgress() {
		return brightnessProgress;
	}

	public void setBrightnessProgress(int brightnessProgress) {
		this.brightnessProgress = brightnessProgress;
	}

	public int getBlackAndWhiteProgress() {
		return blackAndWhiteProgress;
	}

	public void setBlackAndWhiteProgress(int blackAndWhiteProgress) {
		this.blackAndWhiteProgress = blackAndWhiteProgress;
	}

	public int getHueProgress() {
		return hueProgress;
	}

	public void setHueProgress(int hueProgress) {
		this.hueProgress = hueProgress;
	}
	
	public void setInvertProgress(int invertProgress){
		this.invertProgress = invertProgress;
	}
	
	public int getInvertProgress(){
	return invertProgress;
	}

	public int getBlurProgress() {
		return blurProgress;
	}

	public void setBlurProgress(int blurProgress) {
		this.blurProgress = blurProgress;
	}

	public int getContrastProgress() {
		return contrastProgress;
	}

	public void setContrastProgress(int contrastProgress) {
		this.contrastProgress = contrastProgress;
	}
	
	/**
	 * Logs the Java heap total and VMRuntime external allocation in whole megabytes, truncated by
	 * integer division.
	 */
	public static void dumpMemory() {
		long heap = (Runtime.getRuntime().totalMemory() / 1024);
		heap = heap/1024;
		long external = VMRuntime.getRuntime()
				.getExternalBytesAllocated();
		external = external/1024;
		external = external/1024;
		Log.d(L.LOGTAG, "Memory - heap:" + heap + " external:" + external
				+ " total:" + (heap + external));
	}
}
