/*
 * Drives ScreensaverActivity through Robolectric's ActivityController and sends touches straight
 * to onTouchEvent. It reads the private fields mPhotoBitmap and mCrack by reflection. Crack frames
 * are drawn into RecordingCanvas, which records bitmap identities rather than pixels, so the
 * assertions compare the recorded bitmaps with the ResourceManager's arrays using assertSame.
 * Timing is tested either by advancing the main looper or by rewriting crack.lastCrackTime against
 * the real clock. What the activity reports to the service is checked against the
 * ScreensaverService action constants in the list that Host.serviceActions() returns.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import static com.elvodex.screensaver.shatteredscreen.lite.ScreensaverService.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensaverActivityTest {

    /** A canvas that keeps the bitmaps drawn on it. */
    static class RecordingCanvas extends Canvas {
        /**
         * Entries are kept in draw order, so index 0 is the first bitmap of the frame. Only the
         * drawBitmap(Bitmap, float, float, Paint) overload is overridden and it does not call
         * super, so bitmaps drawn through other overloads are not recorded and nothing recorded
         * here is actually painted.
         */
        final List<Bitmap> drawn = new ArrayList<Bitmap>();

        @Override
        public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
            drawn.add(bitmap);
        }
    }

    private static void setPref(String key, String value) {
        // commit() writes synchronously, so the value is stored before the next start() builds an
        // activity.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString(key, value).commit();
    }

    private static ActivityController<ScreensaverActivity> start() {
        // setup() runs create, start, postCreate, resume and visible, so the returned activity is
        // fully shown.
        return Robolectric.buildActivity(ScreensaverActivity.class).setup();
    }

    private static void touch(ScreensaverActivity activity, int times) {
        for (int i = 0; i < times; i++) {
            // Each pass obtains a new ACTION_DOWN event at (10, 10) and never sends an up event,
            // so every iteration counts as one fresh press.
            activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        }
    }

    private static List<Bitmap> draw(Crack crack) {
        RecordingCanvas canvas = new RecordingCanvas();
        // Each call renders exactly one frame, so calling it repeatedly also advances any
        // per-frame animation in the crack.
        crack.draw(canvas, 0.5f);
        return canvas.drawn;
    }

    @Test
    public void opensFullScreenOnTheBundledPhotoAndEachTouchDeepensTheCrack() {
        ScreensaverActivity activity = start().get();
        Bitmap photo = ReflectionHelpers.getField(activity, "mPhotoBitmap");
        assertEquals(480, photo.getWidth());
        assertEquals(800, photo.getHeight());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        Crack crack = ReflectionHelpers.getField(activity, "mCrack");
        touch(activity, 2);
        assertEquals(2, crack.index);
        // Stage n draws crackBitmaps[n - 1] first: after two touches the index is 2, and the first
        // bitmap drawn is crackBitmaps[1].
        assertSame(crack.rm.crackBitmaps[1], draw(crack).get(0));

        // A null holder is passed, and the only thing checked is that the loaded action reaches
        // the service.
        activity.surfaceCreated(null);
        assertTrue(Host.serviceActions().contains(SCREENSAVER_LOADED_ACTION));

        crack.rm.unloadResources();
        crack.rm.loadResources();
        // After an unload, loadResources refills the array up to index 6, the seventh and full
        // stage.
        assertNotNull(crack.rm.crackBitmaps[6]);
    }

    @Test
    public void crackStagesShowSparksAtThreeToSixAndElectricityAtSeven() {
        ScreensaverActivity activity = start().get();
        Crack crack = ReflectionHelpers.getField(activity, "mCrack");
        ResourceManager rm = crack.rm;
        // At index 0, before any touch, the frame draws no bitmaps at all.
        assertTrue(draw(crack).isEmpty());
        for (int stage = 1; stage <= 7; stage++) {
            touch(activity, 1);
            List<Bitmap> drawn = draw(crack);
            assertSame(rm.crackBitmaps[stage - 1], drawn.get(0));
            boolean sparks = false, electricity = false;
            for (Bitmap b : drawn) {
                for (int i = 0; i < 3; i++) {
                    // Spark bitmaps are recognised by identity against the first three entries of
                    // the snap, crackle and pop arrays.
                    sparks |= b == rm.snapBitmaps[i] || b == rm.crackleBitmaps[i] || b == rm.popBitmaps[i];
                }
                for (Bitmap e : rm.electricityBitmaps) {
                    electricity |= b == e;
                }
            }
            // the sparks' cycle starts on a hidden lead-in, so a few frames are drawn first
            for (int frame = 0; frame < 12 && stage >= 3 && stage <= 6 && !sparks; frame++) {
                for (Bitmap b : draw(crack)) {
                    sparks |= b != rm.crackBitmaps[stage - 1];
                }
            }
            for (int frame = 0; frame < 3 && stage == 7; frame++) {
                // At stage 7, any of up to three frames that draws more than the crack bitmap
                // counts as electricity.
                electricity |= draw(crack).size() > 1;
            }
            // Stage 7 must show no sparks. The extra spark loop never runs at that stage, so only
            // its first frame is checked for spark bitmaps.
            assertEquals("sparks at stage " + stage, stage >= 3 && stage <= 6, sparks);
            assertEquals("electricity at stage " + stage, stage == 7, electricity);
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void electricityAtFullCrackShowsOnTheScreen() {
        ScreensaverActivity activity = start().get();
        Crack crack = ReflectionHelpers.getField(activity, "mCrack");
        touch(activity, 7);
        int shown = 0;
        for (int frame = 0; frame < 8; frame++) {
            Bitmap screen = Bitmap.createBitmap(crack.rm.screenWidth, crack.rm.screenHeight, Bitmap.Config.ARGB_8888);
            crack.draw(new Canvas(screen), 0.5f);
            int[] row = new int[screen.getWidth()];
            // Only the middle row, at height / 2, is read into row.
            screen.getPixels(row, 0, row.length, 0, screen.getHeight() / 2, row.length, 1);
            for (int pixel : row) {
                // A pixel counts if it is bright red and green with little blue. One such pixel is
                // enough for a frame, and the break stops the scan of that row.
                if (Color.red(pixel) > 200 && Color.green(pixel) > 200 && Color.blue(pixel) < 100) {
                    shown++;
                    break;
                }
            }
        }
        // At least 5 of the 8 frames must show electricity, so an effect that shows only now and
        // then does not pass.
        assertTrue("electricity shown in " + shown + " of 8 frames", shown > 4);
    }

    @Test
    public void selfCorrectHealsAStageEachSixSeconds() {
        ScreensaverActivity activity = start().get();
        Crack crack = ReflectionHelpers.getField(activity, "mCrack");
        touch(activity, 3);
        // 5000 ms after the last crack, a draw must leave the index at 3. 6100 ms after it, one
        // draw must lower it by exactly one stage. The healing threshold therefore lies between
        // those two times.
        crack.lastCrackTime = System.currentTimeMillis() - 5000;
        draw(crack);
        assertEquals(3, crack.index);
        crack.lastCrackTime = System.currentTimeMillis() - 6100;
        draw(crack);
        assertEquals(2, crack.index);
    }

    @Test
    public void doubleTapAtFullCrackResetsOnlyOnceUpgraded() {
        ScreensaverActivity liteActivity = start().get();
        Crack crack = ReflectionHelpers.getField(liteActivity, "mCrack");
        touch(liteActivity, 8);
        // In the lite build, eight touches stop at index 7, the full crack.
        assertEquals(7, crack.index);

        // The upgrade happens before the next activity is built, so that activity starts in
        // upgraded mode.
        Host.upgrade();
        ScreensaverActivity upgraded = start().get();
        crack = ReflectionHelpers.getField(upgraded, "mCrack");
        touch(upgraded, 8);
        // In the upgraded build, seven touches reach full crack and the eighth brings the index
        // back to 0.
        assertEquals(0, crack.index);
    }

    @Test
    public void durationEndsDimsAndTellsTheServiceAndMinusOneKeepsIt() {
        ScreensaverActivity activity = start().get();
        // With no duration pref set, the activity is still open at 59 s and finishing at 60 s.
        ShadowLooper.idleMainLooper(59000, TimeUnit.MILLISECONDS);
        assertFalse(activity.isFinishing());
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertTrue(activity.isFinishing());
        // Ending sets the window brightness to exactly 0.
        assertEquals(0.0f, activity.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(Host.serviceActions().contains(SCREENSAVER_FINISHED_ACTION));

        setPref("screensaver_duration_list_preference", "-1");
        ScreensaverActivity endless = start().get();
        // With the pref set to "-1", two hours of looper time do not end the activity.
        ShadowLooper.idleMainLooper(2, TimeUnit.HOURS);
        assertFalse(endless.isFinishing());
    }

    @Test
    public void touchToStopEndsOnTheFirstTouch() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("touch_enabled_preference", true).commit();
        ScreensaverActivity activity = start().get();
        Crack crack = ReflectionHelpers.getField(activity, "mCrack");
        touch(activity, 1);
        assertTrue(activity.isFinishing());
        // With touch-to-stop on, the first touch ends the activity and leaves the crack at index
        // 0.
        assertEquals(0, crack.index);
        assertTrue(Host.serviceActions().contains(SCREENSAVER_FINISHED_ACTION_WITH_TOUCH));
    }

    @Test
    public void orientationPrefIsTheRequestedOrientation() {
        setPref("orientation", "0");
        // The pref's string value becomes the requested orientation unchanged.
        assertEquals(0, start().get().getRequestedOrientation());
    }

    @Test
    public void screenOffHomeAndACallEndIt() {
        ScreensaverActivity activity = start().get();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast is delivered only when the looper idles.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(Host.serviceActions().contains(SCREENSAVER_FINISHED_ACTION_WITH_SCREEN_OFF));

        ActivityController<ScreensaverActivity> home = start();
        // A user-leaving callback must finish the activity and report the on-stop action.
        home.userLeaving();
        assertTrue(home.get().isFinishing());
        assertTrue(Host.serviceActions().contains(SCREENSAVER_FINISHED_ACTION_FROM_ON_STOP));

        ActivityController<ScreensaverActivity> call = start();
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // A ringing call finishes the activity once the looper runs. The later destroy must report
        // the on-destroy action and clear the static active flag.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        ShadowLooper.idleMainLooper();
        assertTrue(call.get().isFinishing());
        call.destroy();
        assertTrue(Host.serviceActions().contains(SCREENSAVER_FINISHED_ACTION_FROM_ON_DESTROY));
        assertFalse(ScreensaverActivity.active);
    }

    @Test
    public void swallowsCallVolumeAndCameraKeysAndBackClosesOnlyFromPrefs() {
        ScreensaverActivity activity = start().get();
        for (int key : new int[] {KeyEvent.KEYCODE_CALL, KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_CAMERA}) {
            // true means the activity consumed the key, so the system never handles it.
            assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key)));
        }
        activity.onBackPressed();
        // A back press on an activity started normally does not close it.
        assertFalse(activity.isFinishing());

        Prefs.startScreensaverActivity(Host.app(), Prefs.class.toString());
        Intent fromPrefs = shadowOf(Host.app()).getNextStartedActivity();
        // The intent that Prefs started is used to build this activity, so any extras it carries
        // reach onCreate, and with them back closes the activity.
        ScreensaverActivity started = Robolectric.buildActivity(ScreensaverActivity.class, fromPrefs).setup().get();
        started.onBackPressed();
        assertTrue(started.isFinishing());
    }
}
