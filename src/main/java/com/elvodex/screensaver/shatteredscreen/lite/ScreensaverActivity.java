/*
 * Shows a full-screen screensaver that paints a background photo with a crack effect on a
 * SurfaceView, and reports each stage of its life to ScreensaverService through startService
 * intents whose "actionExtra" names the event. onCreate sets the window flags and orientation,
 * listens for call-state changes and screen-off broadcasts, schedules an optional timed stop, and
 * loads resources and the photo. After the surface exists, drawFrame repaints and posts itself on
 * mHandler while both mVisible and surfaceReady are true, and onPause or surfaceDestroyed end that
 * loop. Touch, timeout, screen off, leaving and onStop each remove the pending stop runnable and
 * send the service a finish action; onDestroy sends one more.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import java.util.Random;

public class ScreensaverActivity extends Activity implements SurfaceHolder.Callback {

    private static final String LOG_TAG = "ScreensaverActivity";
    /**
     * Static flag set true in onCreate and false in onDestroy, so code elsewhere in the package
     * can see whether an instance is alive.
     */
    static boolean active = false;

    private SurfaceView surface = null;
    private SurfaceHolder holder = null;

    private BroadcastReceiver mScreenOffReceiver = null;
    private KeyguardManager keyguardManager = null;
    private TelephonyManager telephonyManager = null;
    private PhoneStateListener phoneStateListener = null;

    /**
     * Sender name taken from the launching intent; startedFromPrefsScreen compares it to decide
     * whether Back may close the screensaver.
     */
    private String fromWhom = null;

    private Bitmap mPhotoBitmap;

    /**
     * Runs both the animation loop and the timed stop; it is set to null in onDestroy, which is
     * why the stop helpers check it for null before use.
     */
    private Handler mHandler;
    /**
     * Used only to retry loading the photo every 30 seconds.
     */
    private Handler mHandlerSD;

    /**
     * drawFrame posts the next frame only while this and mVisible are both true.
     */
    private boolean surfaceReady;
    private boolean mVisible;
    /**
     * onCreate overwrites this with 25, so frames are posted 1000 / 25 = 40 ms apart.
     */
    private int frameRate = 5;
    private int mCurrentFrame;

    /**
     * Milliseconds until mStopScreensaverRunnable fires; -1 means the screensaver runs until
     * something else stops it.
     */
    private long delayMillis;
    /**
     * Start time of this instance, used when saving state to work out how much of delayMillis is
     * left.
     */
    private long startTime;

    private Random mGenerator = new Random(System.currentTimeMillis());
    private Crack mCrack;

    public SharedPreferences prefs;

    private ResourceManager mResManager;
    
    /**
     * Offsets that centre the photo on the surface; surfaceChanged computes them and drawFrame
     * uses them.
     */
    private int backgroundLeft, backgroundTop;
    
    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mHandler = new Handler();
        mHandlerSD = new Handler();
        
        // Orientation is requested from the stored preference before the layout is inflated.
        setRequestedOrientation(Prefs.getOrientationPref(this));
        
        addFlagsToWindow();
        
        setContentView(R.layout.screensaver_activity_layout);
        
        // A ringing or answered call finishes the activity at once; the service then hears of it
        // through the notice sent in onDestroy.
        phoneStateListener = new PhoneStateListener() {
            @Override
            public void onCallStateChanged(final int state, final String incomingNumber) {
                switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                case TelephonyManager.CALL_STATE_RINGING:
                    finish();
                    break;
                default:
                    break;
                }
            }
        };
        
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Undone in onDestroy by listening again with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        
        handleIntent(getIntent());
        
        registerBroadcastReceivers();
        initSurface();
        
        active = true;
        startTime = System.currentTimeMillis();
        
        // The saved delay is the time that was left, not the full duration, so a recreated
        // activity resumes the countdown instead of restarting it.
        if (savedInstanceState != null) {
            delayMillis = savedInstanceState.getLong("stop_screensaver_delay_millis");
            mCurrentFrame = savedInstanceState.getInt("mCurrentFrame", 0);
        } else {
            delayMillis = Prefs.getScreensaverDuration(this);
            mCurrentFrame = 0;
        }
        
        // A value of -1 leaves no stop scheduled.
        if (delayMillis != -1L) {
            createDelayedScreensaverStop();
        }
        
        frameRate = 25;
        
        keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        disableKeyguard();
        
        // The resource manager has to exist before Crack and checkForSdCard, since both read its
        // screen size and tablet flag.
        mResManager = new ResourceManager(this);
        mResManager.loadResources();
        mCrack = new Crack(this.getApplicationContext(), mResManager, mGenerator);
        checkForSdCard();
    }
    
    private void registerBroadcastReceivers() {
        // The receiver is registered in code and removed again by unregister in onDestroy.
        final IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        mScreenOffReceiver = new ScreenOffReceiver();
        registerReceiver(mScreenOffReceiver, filter);
    }
    
    private void handleIntent(final Intent intent) {
        // Only read the sender when the intent carries an action extra
        final boolean hasActionExtra = intent != null && intent.getStringExtra("actionExtra") != null;
        if (hasActionExtra) {
            fromWhom = intent.getStringExtra("fromWhomExtra");
        }
    }

    private void addFlagsToWindow() {
        // These flags let the window appear over the lock screen, wake the display, and keep it on
        // while the screensaver shows.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().makeActive();
    }

    private void initSurface() {
        surface = (SurfaceView)findViewById(R.id.screensaver_surface);
        surface.setZOrderMediaOverlay(true);
        
        holder = surface.getHolder();
        // Registering this activity as the callback lets surfaceCreated, surfaceChanged and
        // surfaceDestroyed start, resize and stop the drawing.
        holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
    }

    private void createDelayedScreensaverStop() {
        if (delayMillis != -1L && mHandler != null) {
            // Removing first keeps at most one stop pending, because both onCreate and onStart
            // call this; each call restarts the countdown from the full current delayMillis.
            mHandler.removeCallbacks(mStopScreensaverRunnable);
            mHandler.postDelayed(mStopScreensaverRunnable, delayMillis);
        }
    }
    
    /**
     *  Tell service the screensaver is finished and then finish the activity
     */
    private void sendScreensaverFinishedIntentToServiceAndFinish() {
        // The service is told before finish so that it learns of the normal timeout before any
        // lifecycle notices that follow.
        sendScreensaverFinishedIntentToService();
        finish();
    }
    
    /**
     * Tell service the screensaver is finished
     */
    private void sendScreensaverFinishedIntentToService() {
        // Clears the pending timed stop so it cannot fire after the screensaver has already ended
        // this way.
        removeStopScreensaverCallbacks();
        final Intent intent = new Intent(ScreensaverActivity.this, ScreensaverService.class);
        intent.putExtra("actionExtra", ScreensaverService.SCREENSAVER_FINISHED_ACTION);
        startService(intent);
    }
    
    /**
     * Tell service the screensaver is loaded
     * 
     * @see ScreensaverService
     */
    private void sendScreensaverLoadedIntentToService() {
        final Intent intent = new Intent(ScreensaverActivity.this, ScreensaverService.class);
        intent.putExtra("actionExtra", ScreensaverService.SCREENSAVER_LOADED_ACTION);
        startService(intent);
    }

    /**
     * Remove the stop screensaver runnable from queue if it is still in there
     * 
     * @see mStopScreensaverRunnable
     */
    private void removeStopScreensaverCallbacks() {
        if (mHandler != null) {
            mHandler.removeCallbacks(mStopScreensaverRunnable);
        }
    }
    
    /**
     * Remove the stop screensaver runnable from queue if it is still in there
     * Tell service the screensaver is finished with the phone's screen turned off
     * 
     * @see ScreensaverService
     */
    private void sendScreensaverFinishedWithScreenOffIntentToService() {
        removeStopScreensaverCallbacks();
        final Intent intent = new Intent(ScreensaverActivity.this, ScreensaverService.class);
        intent.putExtra("actionExtra", ScreensaverService.SCREENSAVER_FINISHED_ACTION_WITH_SCREEN_OFF);
        startService(intent);
    }
    
    /**
     * Remove the stop screensaver runnable from queue if it is still in there
     * Tell service the screensaver is finished with a touch
     * 
     * @see ScreensaverService
     */
    private void sendScreensaverFinishedWithTouch() {
        removeStopScreensaverCallbacks();
        final Intent intent = new Intent(ScreensaverActivity.this, ScreensaverService.class);
        intent.putExtra("actionExtra", ScreensaverService.SCREENSAVER_FINISHED_ACTION_WITH_TOUCH);
        startService(intent);
    }

    /**
     * General form of the finish notices that takes the action string as a parameter; onStop,
     * onUserLeaveHint and onDestroy use it.
     */
    private void sendScreensaverFinished(final String intentActionExtra) {
        removeStopScreensaverCallbacks();
        final Intent intent = new Intent(ScreensaverActivity.this, ScreensaverService.class);
        intent.putExtra("actionExtra", intentActionExtra);
        startService(intent);
    }

    /**
     * @return true if the activity was started from the preferences screen, otherwise false
     */
    private boolean startedFromPrefsScreen() {
        // Class.toString yields "class " followed by the full class name, so the sender must have
        // put exactly that string into the extra.
        return Prefs.class.toString().equals(fromWhom);
    }

    /**
     * @param brightness range 1.0 to 0.0
     */
    private void setScreenBrightness(final float brightness) {
        // The brightness applies to this window only, not to the system setting.
        final Window mywindow = getWindow();
        WindowManager.LayoutParams lp = mywindow.getAttributes();
        lp.screenBrightness = brightness;
        mywindow.setAttributes(lp);
    }

    private synchronized void enableKeyguard() {
    }

    private synchronized void disableKeyguard() {
    }

    public synchronized boolean inKeyguardRestrictedInputMode() {
        // Answers false until onCreate has fetched the KeyguardManager.
        return keyguardManager != null ? keyguardManager.inKeyguardRestrictedInputMode() : false;
    }

    @Override
    protected void onResume() {
        super.onResume();

        disableKeyguard();

        mVisible = true;
        // Starts the frame loop if the surface is already ready; otherwise it only clears any
        // pending frame.
        handleVisibility();
    }

    @Override
    protected void onPause() {
        super.onPause();

        enableKeyguard();

        mVisible = false;
        handleVisibility();
    }
    
    private void handleVisibility() {
        if (mVisible && surfaceReady) {
            // The pending frame is removed before drawing so that drawFrame's own repost leaves
            // exactly one frame queued.
            mHandler.removeCallbacks(mAnimateFramesRunnable);
            drawFrame();
        } else {
            mHandler.removeCallbacks(mAnimateFramesRunnable);
        }
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        removeStopScreensaverCallbacks();
        // Covers the case where another window hides the activity without finishing it: the
        // service is told and the activity closes. When it is already finishing, the notice from
        // onDestroy is enough.
        if (!isFinishing()) {
            sendScreensaverFinished(ScreensaverService.SCREENSAVER_FINISHED_ACTION_FROM_ON_STOP);
            finish();
        }
    }
    
    /**
     * Called when the user leaves the activity, e.g. by pressing "Home".
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Pressing Home ends the screensaver; because finish is called here, the check in onStop
        // that follows sees isFinishing and sends nothing more.
        sendScreensaverFinished(ScreensaverService.SCREENSAVER_FINISHED_ACTION_FROM_ON_STOP);
        finish();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Posts the timed stop again after a restart; on the first start this replaces the one
        // posted in onCreate.
        createDelayedScreensaverStop();
        // Reloads the photo on every start, so a picture chosen in the meantime is picked up.
        checkForSdCard();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Build.VERSION.SDK is a string, hence parseInt; on releases older than Eclair the
        // framework does not call onBackPressed, so the Back key is routed to it here.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR
                && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public void onBackPressed() {
        // Back closes the activity only when it was opened from the preferences screen; otherwise
        // the press is swallowed because super is not called.
        if (startedFromPrefsScreen()) {
            finish();
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Returning true consumes the call, end-call, volume and camera keys so they have no
        // effect while the screensaver shows; all other keys get normal handling.
        switch (event.getKeyCode())
        {
        case KeyEvent.KEYCODE_CALL:
        case KeyEvent.KEYCODE_ENDCALL:
        case KeyEvent.KEYCODE_VOLUME_UP:
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_CAMERA:
            return true;
        default:
            return super.dispatchKeyEvent(event);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        active = false;

        enableKeyguard();
        removeStopScreensaverCallbacks();
        // From here on, the null checks make the stop helpers do nothing, including the one inside
        // the final sendScreensaverFinished call.
        mHandler = null;
        mHandlerSD.removeCallbacks(mSdCardRunnable);
        unregister();

        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        phoneStateListener = null;
        telephonyManager = null;

        holder.removeCallback(this);
        holder = null;

        // Releases the bitmaps held by the resource manager.
        mResManager.unloadResources();

        // Sent on every destroy, even when another path has already reported a finish.
        sendScreensaverFinished(ScreensaverService.SCREENSAVER_FINISHED_ACTION_FROM_ON_DESTROY);
    }

    @Override
    public void onWindowAttributesChanged(final android.view.WindowManager.LayoutParams params) {
        super.onWindowAttributesChanged(params);
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        // The service is told the screensaver has loaded only once a surface exists to draw on.
        sendScreensaverLoadedIntentToService();
        surfaceReady = true;
        drawFrame();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder surfaceholder, final int format, final int width, final int height) {
        surfaceholder.setSizeFromLayout();
        // Cancels the pending frame so the redraw below uses the new size and the loop keeps a
        // single pending frame.
        mHandler.removeCallbacks(mAnimateFramesRunnable);
        // Centres the photo: a photo 800 wide on a 480-wide surface gives -(320) / 2 = -160,
        // cropping 160 px on each side, while a 400-wide photo gives +40 and leaves black borders.
        backgroundLeft = -(mPhotoBitmap.getWidth() - width) / 2;
        backgroundTop = -(mPhotoBitmap.getHeight() - height) / 2;
        // The resource manager recomputes its dimensions for the new surface size before the frame
        // is drawn.
        mResManager.setDimensions();
        drawFrame();
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder surfaceholder) {
        // With both flags false, drawFrame no longer reposts, so the loop stops until the surface
        // comes back.
        mVisible = false;
        surfaceReady = false;
        
        mHandler.removeCallbacks(mAnimateFramesRunnable);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final boolean handled;

        // ACTION_DOWN either ends the screensaver, when the touch-to-stop preference is on, or
        // adds a crack and redraws at once before falling through to the default handling; every
        // other action goes straight to super.
        switch ( event.getAction() ) {
        case MotionEvent.ACTION_DOWN:
            if ( Prefs.getTouchToStopEnabledPref(this) ) {
                sendScreensaverFinishedWithTouch();
                finish();
                handled = true;
                break;
            }
            doEffectOnTouch(event);
            mHandler.removeCallbacks(mAnimateFramesRunnable);
            drawFrame();
            // Fall through to default

        default:
            handled = super.onTouchEvent(event);
        }

        return handled;
    }

    private void doEffectOnTouch(final MotionEvent event) {
        // Crack reads the touch position from the event and applies the effect.
        mCrack.onTouch(event);
    }

    public void onFakeTouchEvent(MotionEvent ev) {
    }
    
    private void unregister() {
        // unregisterReceiver throws IllegalArgumentException if the receiver is not registered;
        // the catch logs that case instead of letting onDestroy fail.
        try {
        	unregisterReceiver(mScreenOffReceiver);
            mScreenOffReceiver = null;
        }
        catch (final Exception e) {
            Log.w(LOG_TAG, "Failed to unregister receiver", e);
        }
    }
    
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
    /**
     * Maps Configuration orientation constants to readable names; values outside the three listed
     * give "error".
     */
    private String getOrientationString(final int orientation) {
        String orientationString;
        switch(orientation) {
        case Configuration.ORIENTATION_UNDEFINED:
            orientationString = "undefined";
        break;
        case Configuration.ORIENTATION_LANDSCAPE:
            orientationString = "landscape";
        break;
        case Configuration.ORIENTATION_PORTRAIT:
            orientationString = "portrait";
        break;
        default:
            orientationString = "error";
            break;
        }
        return orientationString;
    }
    
    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        // When a limit is set, only what remains is saved: with 60000 ms set and 20000 ms elapsed,
        // 40000 is stored, and onCreate reads it back as the new delay.
        if (delayMillis == -1L) {
            outState.putLong("stop_screensaver_delay_millis", delayMillis);
        } else {
            final long millisAlreadyPassed = System.currentTimeMillis() - startTime;
            outState.putLong("stop_screensaver_delay_millis", delayMillis - millisAlreadyPassed);
        }
        
        outState.putInt("mCurrentFrame", mCurrentFrame);
        
        super.onSaveInstanceState(outState);
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Repeats the read done in onCreate; the system calls this after onStart, so the same
        // values are set again.
        delayMillis = savedInstanceState.getLong("stop_screensaver_delay_millis");
        mCurrentFrame = savedInstanceState.getInt("mCurrentFrame", 0);
    }
    
    /**
     * Each post draws one frame, and drawFrame posts this runnable again to keep the animation
     * going.
     */
    final private Runnable mAnimateFramesRunnable = new Runnable() {
        @Override
        public void run() {
            drawFrame();
        }
    };

    private class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // The action check guards the string comparison, and isFinishing keeps a screen-off
            // during shutdown from sending a second notice.
            if (!isFinishing() && intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                Log.i(LOG_TAG, "screen off: shutting down");
                sendScreensaverFinishedWithScreenOffIntentToService();
                finish();
            }
        }
    }

    private Runnable mStopScreensaverRunnable = new Runnable() {
        @Override
        public void run() {
            Log.i(LOG_TAG, "stop screensaver. play duration has been reached.");
            // Dims the window to zero and drops keep-screen-on so the display may turn off once
            // the play duration ends.
            setScreenBrightness(0.0f);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            sendScreensaverFinishedIntentToServiceAndFinish();
        }
    };
    
    /**
     * Logs any uncaught exception and then closes the activity.
     */
    private Thread.UncaughtExceptionHandler onUncaughtException = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(final Thread thread, final Throwable ex) {
            Log.e(LOG_TAG, "Uncaught exception", ex);
            finish();
        }
    };
    
    /**
     * Posted by checkForSdCard when the stored photo cannot be decoded, so loading is tried again
     * later.
     */
    private final Runnable mSdCardRunnable = new Runnable() {
        @Override
        public void run() {
            checkForSdCard();
        }
    };
    
    // Loads the background photo from the saved path, falling back to the bundled image
    private void checkForSdCard() {
        final String filePath = Prefs.getPhotoPath(getApplicationContext());
        // The value "blank" means no photo has been chosen, so the bundled image is decoded.
        if(filePath.equals("blank")) {
            mPhotoBitmap = null;
            if(mResManager.isTablet()) {
                mPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_bg);
            } else {
                mPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_bg);
            }
        } else {
            // to prevent out of memory errors we recycle() before decoding
            if(mPhotoBitmap != null) {
                mPhotoBitmap.recycle();
                mPhotoBitmap = null;
                // Asks the VM to collect now so the memory of the recycled bitmap can be reused by
                // the next decode.
                System.gc();
            }
            
            try {
                // The first attempt scales the photo to the larger screen side; after an
                // OutOfMemoryError the retry divides by the smaller screen side, giving a larger
                // sample size and a smaller bitmap.
                mPhotoBitmap = decodeBitmapAdjustSampleSize(filePath, false);
            } catch(OutOfMemoryError outOfMemoryError) {
                // retry with a larger sample size
                mPhotoBitmap = decodeBitmapAdjustSampleSize(filePath, true);
            }
            
            // Decoding yields null when the file is missing or cannot be read; falling back to the
            // bundled image ensures drawFrame still has a bitmap to draw.
            if(mPhotoBitmap == null) {
                // if that image doesn't exist, try again in 30 sec
                mHandlerSD.removeCallbacks(mSdCardRunnable);
                mHandlerSD.postDelayed(mSdCardRunnable, 30000L);
                if(mResManager.isTablet()) {
                    mPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_bg);
                } else {
                    mPhotoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.android_bg);
                }
            }
        }
    }
    
    // Decodes the photo with a sample size based on the screen dimensions and rotates it
    private Bitmap decodeBitmapAdjustSampleSize(String filepath, Boolean outOfMemoryError) {
        final BitmapFactory.Options bmd = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile reads only the image size into outWidth and
        // outHeight and decodes no pixels.
        bmd.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filepath, bmd);
        
        final int imageWidth = bmd.outWidth;
        final int imageHeight = bmd.outHeight;
        
        final BitmapFactory.Options bmo = new BitmapFactory.Options();
        final int minPhotoDimen = Math.min(imageWidth, imageHeight);
        final int maxPhotoDimen = Math.max(imageWidth, imageHeight);
        final int maxScreenDimen = Math.max(mResManager.screenWidth, mResManager.screenHeight);
        final int minScreenDimen = Math.min(mResManager.screenWidth, mResManager.screenHeight);
        
        // Both operands are ints, so the division truncates before the float conversion: for a
        // 3000x2000 photo on an 800x480 screen this gives 2000 / 800 = 2, and the retry gives 3000
        // / 480 = 6.
        float sampleSize = minPhotoDimen / maxScreenDimen;
        
        if(outOfMemoryError) {
            sampleSize = maxPhotoDimen / minScreenDimen;
        }
        
        bmo.inScaled = false;
        // BitmapFactory treats sample sizes below 1 as 1 and may round other values down to a
        // power of two, so 6 decodes at one quarter of the width and height.
        bmo.inSampleSize = (int)sampleSize;
        
        // The decoded photo is rotated by the number of degrees stored in preferences.
        return rotate(BitmapFactory.decodeFile(filepath, bmo), Prefs.getOrientation(getApplicationContext()));
    }
    
    public Bitmap rotate(Bitmap b, int degrees) {
        // A rotation of 0 degrees or a null bitmap returns the input unchanged.
        if (degrees != 0 && b != null) {
            final Matrix m = new Matrix();
            m.setRotate(degrees, (float) b.getWidth() / 2, (float) b.getHeight() / 2);

            try {
                // Rotating about the centre with filtering builds a new bitmap; the source is
                // recycled only when a different object comes back, and on OutOfMemoryError the
                // unrotated source is returned.
                final Bitmap b2 = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
                if (b != b2) {
                    b.recycle();
                    b = b2;
                }
            } catch (final OutOfMemoryError ex) {
                // We have no memory to rotate. Return the original bitmap.
            }
        }

        return b;
    }
    
    private void drawFrame() {
        // Works on a local copy of the holder.
        final SurfaceHolder tempHolder = holder;
        Canvas c = null;
        
        // Nothing is painted until resources are loaded, but the reschedule below still runs, so
        // drawing begins on a later frame.
        if(mResManager.bitmapsLoaded) {         
            try {
                // lockCanvas may return null when the surface cannot be drawn on, in which case
                // the frame is skipped.
                c = tempHolder.lockCanvas();
                if (c != null) {
                    c.save();
                    // Black fills the areas a photo smaller than the surface leaves uncovered.
                    c.drawColor(Color.BLACK);
                    
                    
                    if (mResManager.bitmapsLoaded) {
                        c.drawBitmap(mPhotoBitmap, backgroundLeft, backgroundTop, null);
                        
                        if(mResManager.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            // In landscape the canvas is turned -90 degrees about the origin for
                            // the crack and turned back afterwards, so the crack is drawn in
                            // portrait coordinates over an unrotated photo.
                            c.rotate(-90, 0, 0);
                        }
                        mCrack.draw(c, 0.5f);
                        if(mResManager.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            c.rotate(90, 0, 0);
                        }
                    }
                    // Matches the save above, undoing any transform left on the canvas.
                    c.restore();
                }
            } finally {
                // Posting in finally releases the locked surface even if drawing throws.
                if (c != null)
                    tempHolder.unlockCanvasAndPost(c);
            }
        }
        
        // Clearing any queued frame before posting keeps at most one pending, whoever called
        // drawFrame.
        mHandler.removeCallbacks(mAnimateFramesRunnable);
        
        if (mVisible && surfaceReady) {
            // At 25 frames per second this posts the next frame 1000 / 25 = 40 ms later.
            mHandler.postDelayed(mAnimateFramesRunnable, 1000 / frameRate);
        }
    }
}
