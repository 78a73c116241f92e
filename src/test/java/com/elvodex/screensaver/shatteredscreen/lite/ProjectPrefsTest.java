/*
 * Tests ProjectPrefs and the photo it feeds to ScreensaverActivity. MediaStoreProvider answers
 * picked-image queries, open() buys the upgrade before opening the screen, and pick() clicks
 * choose_photo and returns a picked URI as the activity result. The tests check the stored path
 * and orientation, the fallback to "blank" with a toast, and the default-background item. They
 * also check how ScreensaverActivity rotates its photo, falls back when it is missing and retries
 * later.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * NATIVE graphics mode makes Bitmap compress and decode real, so the sizes read back are those of
 * the written file.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProjectPrefsTest {

    /** The media store's answer for a picked image, as the host gives it. */
    static class MediaStoreProvider extends ContentProvider {
        final String path;
        /**
         * Keeps the last cursor returned, so a test can check afterwards that it was closed.
         */
        MatrixCursor cursor;

        MediaStoreProvider(String path) {
            this.path = path;
        }

        /** Without a path, the answer has no file-path column, as a document provider's. */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (path == null) {
                cursor = new MatrixCursor(new String[] {"_display_name"});
                cursor.addRow(new Object[] {"photo.png"});
                return cursor;
            }
            // With a path, the row gives that file path and an orientation of 90.
            cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION});
            cursor.addRow(new Object[] {path, 90});
            return cursor;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(Host.app());
    }

    private static ProjectPrefs open() {
        // Without the upgrade, ProjectPrefs sends the user to SettingsActivity and finishes, as
        // liteIsSentToTheUpgradeScreen shows.
        Host.upgrade();
        return Robolectric.buildActivity(ProjectPrefs.class).setup().get();
    }

    /** Picks an image with the picker and returns its answer, as the host would. */
    private static void pick(ProjectPrefs activity, String authority) {
        Host.click(activity, "choose_photo");
        // The picker is started for a result; its intent is taken off the queue so it can be
        // answered.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The result data points at the given authority, so which provider answers the query, if
        // any, decides the outcome.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://" + authority + "/external/images/media/7")));
    }

    private static Bitmap screensaverPhoto() {
        // A fresh ScreensaverActivity is built on each call, so the photo reflects the prefs at
        // that moment; mPhotoBitmap is private, hence the reflection.
        return ReflectionHelpers.getField(Robolectric.buildActivity(ScreensaverActivity.class).setup().get(), "mPhotoBitmap");
    }

    @Test
    public void liteIsSentToTheUpgradeScreen() {
        ProjectPrefs activity = Robolectric.buildActivity(ProjectPrefs.class).setup().get();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theChosenPhotoIsStoredAndShownTurnedByTheRotation() throws Exception {
        File photo = File.createTempFile("photo", ".png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 40 by 20 image, so a quarter turn shows up as swapped width and height.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowContentResolver.registerProviderInternal("media", new MediaStoreProvider(photo.getPath()));
        ProjectPrefs activity = open();
        pick(activity, "media");
        assertEquals(photo.getPath(), prefs().getString("file_path", null));
        // The orientation column's 90 is stored as photo_orientation.
        assertEquals(90, prefs().getInt("photo_orientation", 0));

        // Rotation is a string pref; with "90", the 40 by 20 image is expected back as 20 by 40.
        prefs().edit().putString("rotation", "90").commit();
        Bitmap shown = screensaverPhoto();
        assertEquals(20, shown.getWidth());
        assertEquals(40, shown.getHeight());
    }

    @Test
    public void noCursorOrNoPathGivesAToastAndTheDefault() {
        prefs().edit().putString("file_path", "/some/photo.png").commit();
        ProjectPrefs activity = open();
        // No provider is registered for "nobody", so the query gets no cursor.
        pick(activity, "nobody");
        assertEquals("Problem retrieving photo", ShadowToast.getTextOfLatestToast());
        // The failure replaces the earlier path with "blank" rather than keeping it.
        assertEquals("blank", prefs().getString("file_path", null));

        // A provider with no path answers with only a display-name column, as a document provider
        // would.
        MediaStoreProvider documents = new MediaStoreProvider(null);
        ShadowContentResolver.registerProviderInternal("documents", documents);
        prefs().edit().putString("file_path", "/some/photo.png").commit();
        // Reset so that the toast checked next can only come from the second pick.
        ShadowToast.reset();
        pick(activity, "documents");
        assertEquals("Problem retrieving photo", ShadowToast.getTextOfLatestToast());
        assertEquals("blank", prefs().getString("file_path", null));
        // The cursor is closed even though it lacked the path column.
        assertTrue(documents.cursor.isClosed());
    }

    @Test
    public void defaultBackgroundBlanksThePathAndCloses() {
        prefs().edit().putString("file_path", "/some/photo.png").commit();
        ProjectPrefs activity = open();
        // Choosing the default background also sets "blank" and closes the screen.
        Host.click(activity, "choose_default_background");
        assertEquals("blank", prefs().getString("file_path", null));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aMissingPhotoFallsBackToTheBundledOneAndIsTriedAgainIn30Seconds() throws Exception {
        // The file is named but not written yet, so the screensaver first finds no photo.
        File photo = new File(Host.app().getCacheDir(), "later.png");
        prefs().edit().putString("file_path", photo.getPath()).commit();
        Host.upgrade();
        // This one is destroyed at once, so that the end of the test can show a destroyed
        // screensaver no longer updates its photo.
        ActivityController<ScreensaverActivity> destroyed = Robolectric.buildActivity(ScreensaverActivity.class).setup();
        destroyed.destroy();
        ScreensaverActivity activity = Robolectric.buildActivity(ScreensaverActivity.class).setup().get();
        Bitmap shown = ReflectionHelpers.getField(activity, "mPhotoBitmap");
        // 480 is the width this test expects of the bundled photo.
        assertEquals(480, shown.getWidth());

        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Advancing the main looper's clock by 30 seconds runs the retry, which now finds the
        // written file, 40 pixels wide.
        ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.SECONDS);
        shown = ReflectionHelpers.getField(activity, "mPhotoBitmap");
        assertEquals(40, shown.getWidth());
        // a destroyed screensaver tries no more
        shown = ReflectionHelpers.getField(destroyed.get(), "mPhotoBitmap");
        assertEquals(480, shown.getWidth());
    }
}
