package com.elvodex.screensaver.shatteredscreen.lite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

/**
 * Loads the sprite frames and holds them together with the screen size and density scale. The
 * bitmap arrays are only filled while bitmapsLoaded is true.
 */
public class ResourceManager {

	private final String TAG = "Resource Manager";
	
	//context/resources
	private Context context;
	private Resources resources;
	
	//assets
	public int[] crackIDs = new int[7];
	/**
	 * These array lengths must match the fixed loop bounds in loadResources and loadAllFrames: 7
	 * crack, 6 electricity and 3 each of snap, crackle and pop.
	 */
	public Bitmap[] crackBitmaps = new Bitmap[7];
	public int[] electricityIDs = new int[6];
	public Bitmap[] electricityBitmaps = new Bitmap[6];
	public Bitmap[] snapBitmaps = new Bitmap[3];
	public Bitmap[] crackleBitmaps = new Bitmap[3];
	public Bitmap[] popBitmaps = new Bitmap[3];
	public int[] snapIDs = new int[3];
	public int[] crackleIDs = new int[3];
	public int[] popIDs = new int[3];
	
	public int crackWidth;
	public int crackHeight;
	
	public boolean bitmapsLoaded;
	
	//screen dimensions
	public int screenWidth;
	public int screenHeight;
	public int orientation;
	
	public float scale;
	
	SharedPreferences mPrefs;
	
	//static bitmap configs for easy changing
	/**
	 * ARGB_4444 takes 2 bytes per pixel against 4 for ARGB_8888. The electricity frames use it to
	 * halve their memory.
	 */
	public static final Bitmap.Config BITMAP_CONFIG_LOW = Bitmap.Config.ARGB_4444;
	public static final Bitmap.Config BITMAP_CONFIG_DEFAULT = Bitmap.Config.ARGB_8888;
	public static final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;
	
	public ResourceManager(Context context) {
		this.context = context;
		resources = context.getResources();
		
		bitmapsLoaded = false;
		setDimensions();		
	}
	
	/**
	 * Get the current screen dimensions
	 */
	@SuppressWarnings("deprecation")
	public void setDimensions() {
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		screenWidth = resources.getDisplayMetrics().widthPixels;
		screenHeight = resources.getDisplayMetrics().heightPixels;
		orientation = resources.getConfiguration().orientation;
		
		Log.i("BREAK YOUR SCREEN", "orientation = " + orientation);
		//when not in portrait, take the dimensions from the display, swapped
		if(orientation != Configuration.ORIENTATION_PORTRAIT) {
			// Swapping keeps the pair in portrait terms. For example, a 1280x800 landscape display
			// gives screenWidth 800 and screenHeight 1280.
			screenHeight = display.getWidth();
			screenWidth= display.getHeight();
			
		}
		
		scale = resources.getDisplayMetrics().density;
		
		//adjust the scale for tablets with 1.5 density
		if(isTablet() && scale == 1.5f) {
			// 1.5 * 1.199 gives a scale of about 1.80.
			scale *= 1.199f;
		}
	}
	
	/**
	 * Determine if running on tablet
	 * @return -- true if tablet, false if not
	 */
	public boolean isTablet() {
		// Compares raw pixels, not dp. A 480x800 phone is false, and an 800x1280 tablet is true.
		return screenWidth >= 600 && screenHeight >= 600;
	}
	
	/**
	 * Load all the sprite frames (the crack frames are trimmed to the screen size)
	 */
	public void loadResources() {
		crackIDs[0] = R.drawable.crack_01;
		crackIDs[1] = R.drawable.crack_02;
		crackIDs[2] = R.drawable.crack_03;
		crackIDs[3] = R.drawable.crack_04;
		crackIDs[4] = R.drawable.crack_05;
		crackIDs[5] = R.drawable.crack_06;
		crackIDs[6] = R.drawable.crack_07;
		
		electricityIDs[0] = R.drawable.electric_01;
		electricityIDs[1] = R.drawable.electric_02;
		electricityIDs[2] = R.drawable.electric_03;
		electricityIDs[3] = R.drawable.electric_04;
		electricityIDs[4] = R.drawable.electric_05;
		electricityIDs[5] = R.drawable.electric_06;
		
		snapIDs[0] = R.drawable.snap_01;
		snapIDs[1] = R.drawable.snap_02;
		snapIDs[2] = R.drawable.snap_03;
		
		crackleIDs[0] = R.drawable.crackle_01;
		crackleIDs[1] = R.drawable.crackle_02;
		crackleIDs[2] = R.drawable.crackle_03;
		
		popIDs[0] = R.drawable.pop_01;
		popIDs[1] = R.drawable.pop_02;
		popIDs[2] = R.drawable.pop_03;
		
		// The crack crops use screenWidth and screenHeight, so setDimensions must have run first.
		// The ID arrays must also be filled before this call.
		loadAllFrames(true);
		
		// This is the drawable's full intrinsic size, not the size of the screen-cropped crack
		// bitmaps.
		crackWidth = resources.getDrawable(crackIDs[0]).getIntrinsicWidth();
		crackHeight = resources.getDrawable(crackIDs[0]).getIntrinsicHeight();
		
		for(int i=0; i<3; i++) {
			snapBitmaps[i] = loadBitmap(resources.getDrawable(snapIDs[i]));
		}
		for(int i=0; i<3; i++) {
			crackleBitmaps[i] = loadBitmap(resources.getDrawable(crackleIDs[i]));
		}
		for(int i=0; i<3; i++) {
			popBitmaps[i] = loadBitmap(resources.getDrawable(popIDs[i]));
		}
		
		// Set only after every array is filled, so readers never see a partial load.
		bitmapsLoaded = true;
	}
	
	/**
	 * With scaleToScreen the crack frames are cropped to the screen. Electricity frames are always
	 * loaded at full size in ARGB_4444.
	 */
	private void loadAllFrames(boolean scaleToScreen) {
		if(!scaleToScreen) {
			for(int i=0; i<7; i++) {
				crackBitmaps[i] = loadBitmap(resources.getDrawable(crackIDs[i]));
			}
			for(int i=0; i<6; i++) {
				electricityBitmaps[i] = loadBitmap(resources.getDrawable(electricityIDs[i]), BITMAP_CONFIG_LOW);
			}
		}
		else {
			for(int i=0; i<7; i++) {
				crackBitmaps[i] = loadBitmap(resources.getDrawable(crackIDs[i]), screenWidth, screenHeight,
						BITMAP_CONFIG_DEFAULT);
			}
			for(int i=0; i<6; i++) {
				electricityBitmaps[i] = loadBitmap(resources.getDrawable(electricityIDs[i]), BITMAP_CONFIG_LOW);
			}
		}
	}
		
	
	/**
	 * Load an image resource, trim it down to the screen size
	 * @param sprite -- image drawable
	 * @param sWidth -- screen width
	 * @param sHeight -- screen height
	 * @param bitmapConfig -- bitmap config to use
	 * @return bitmap sprite of image
	 */
	public static Bitmap loadBitmap(Drawable sprite, int sWidth, int sHeight, 
			Bitmap.Config bitmapConfig) {
		int width = sprite.getIntrinsicWidth();
     	int height = sprite.getIntrinsicHeight();
     	
     	//draw full-size bitmap to canvas
        Bitmap fullSizeBitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        Canvas canvas = new Canvas(fullSizeBitmap);
        sprite.setBounds(0, 0, width, height);
        sprite.draw(canvas);
        
        //find offset of center of image
        int leftOffset = (width-sWidth)/2;
        int topOffset = (height-sHeight)/2;
        if(leftOffset < 0) {
        	leftOffset = 0;
        }
        if(topOffset < 0) {
        	topOffset = 0;
        }
        
        //take only the stuff that we need for the screen
        Bitmap screenSizeBitmap = Bitmap.createBitmap(fullSizeBitmap, leftOffset, topOffset, sWidth, sHeight);
        
        //recycle the big one
		fullSizeBitmap.recycle();
		
		return screenSizeBitmap;
	}
	
	/**
	 * Load an image resource
	 * @param sprite -- image drawable
	 * @param bitmapConfig -- bitmap config to use
	 * @return bitmap sprite of image
	 */
	public static Bitmap loadBitmap(Drawable sprite, 
			Bitmap.Config bitmapConfig) {
		int width = sprite.getIntrinsicWidth();
     	int height = sprite.getIntrinsicHeight();
               
        Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
        Canvas canvas = new Canvas(bitmap);
        sprite.setBounds(0, 0, width, height);
        sprite.draw(canvas);
		
		return bitmap;
	}
	
	/**
	 * Load an image with nice quality (default)
	 * @param sprite
	 * @return bitmap image
	 */
	public static Bitmap loadBitmap(Drawable sprite) {
		return loadBitmap(sprite, BITMAP_CONFIG_DEFAULT);
	}
	
	/**
	 * Only the crack and electricity frames are dropped here, and the snap, crackle and pop
	 * bitmaps stay referenced. After this call those two arrays are empty, so callers must
	 * check bitmapsLoaded first, and loadResources can fill them again.
	 */
	public void unloadResources() {
		bitmapsLoaded = false;
		crackBitmaps = new Bitmap[7];
		electricityBitmaps = new Bitmap[6];
		System.gc();
	}
}
