/*
 * Hosts the settings screen and the static accessors that the screensaver code reads from default
 * SharedPreferences. On create and resume it starts or stops the screensaver service to match the
 * stored toggle. It loads the XML preferences and registers itself as a change listener, so
 * picking a timing also writes the system screen-off timeout. Photo picks return through
 * onActivityResult and store a path and orientation. Several crack and photo getters return fixed
 * values whenever isLite holds, that is, in the lite package without a verified in-app upgrade.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.elvodex.billing.InAppUtils;

public class Prefs extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
    // Common variables
    private static final String LOG_TAG = "Prefs";

    /**
     * Values for the stored "orientation" preference; getOrientationPref defaults to -1, matching
     * ORIENTATION_DEFAULT_PREF.
     */
    static final int ORIENTATION_PORTRAIT_PREF = 1;
    static final int ORIENTATION_LANDSCAPE_PREF = 0;
    static final int ORIENTATION_DEFAULT_PREF = -1;

    private SharedPreferences mPreferences = null;
    private String[] timingEntryValues = null;

    public static final String LITE_PACKAGE_NAME = "com.elvodex.screensaver.shatteredscreen.lite";
    public static final String PRO_PACKAGE_NAME = "com.elvodex.screensaver.shatteredscreen";

    public static final String SKU_AZ = "az";
    public static final String SKU_NS = "ns";
    public static final String SKU_VZ = "vz";
    public static final String SKU_MK = "mk";

    /**
     * Both flags test the fixed pro package name rather than the running package, so IS_SS is true
     * and IS_LW is false.
     */
    public static final boolean IS_SS = PRO_PACKAGE_NAME.contains(".screensaver.");
    public static final boolean IS_LW = PRO_PACKAGE_NAME.contains(".livewallpaper.");

    public static final boolean MASTER_DEBUG = false;
    public static final boolean SCREENSHOT_DEBUG = false;

    public String filePath;
    ButtonChoosePhoto mButtonPhoto;
    ButtonChooseDefaultPhoto mButtonDefaultPhoto;
    SharedPreferences.Editor mEditor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handles the screensaver on/off by handling the resulting preference state change

        handleScreensaverEnabled();  // starts or-stops the screensaver when the preferences activity starts up

        // Set title
        setTitle(String.format(getString(R.string.prefs_title), getString(R.string.app_name)));

        // Loads the User Preferences defined in XML
        addPreferencesFromResource(R.xml.preferences);
        
        
        Preference projectSpecificPref = findPreference("project_specific_settings_preference");
        projectSpecificPref.setTitle(String.format(
                getString(R.string.project_specific_title_preference),
                getString(R.string.project_name_only)
        ));

        /**
         * Preferences.
         */
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Registration here is paired with the unregister call in onDestroy.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
        // This editor is reused by onActivityResult to store the picked photo.
        mEditor = mPreferences.edit();

        // Must follow addPreferencesFromResource, because it looks up the toggle checkbox in the
        // loaded tree.
        handlePrefEnabledState();
        
        /*
         * Get list that we'll use for saving system timing.
         */
        timingEntryValues = getResources().getStringArray(R.array.timing_entryvalues_list_preference);
    }

    @Override
    protected void onResume() {
        // The activity has become visible (it is now "resumed").
        super.onResume();
        // Re-syncing on resume picks up toggle changes written elsewhere, for example through
        // saveScreensaverEnabledPref, while the activity was hidden.
        handleScreensaverEnabled();
        handlePrefEnabledState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Nothing was picked
        if (data == null) {
            return;
        }
        Uri selectedImage = data.getData();
        // Requests both the file path and the image orientation in one query.
        String[] filePathColumn = {MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION};

        Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);

        // A cursor with no row, no path column or a null path is treated like no cursor.
        if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex(filePathColumn[0]) != -1
                && !cursor.isNull(cursor.getColumnIndex(filePathColumn[0]))) {
            int pathIndex = cursor.getColumnIndex(filePathColumn[0]);
            int orientationIndex = cursor.getColumnIndex(filePathColumn[1]);

            int orientation;
            try {
                filePath = cursor.getString(pathIndex);
                // A provider without an orientation column gives 0; the finally block closes the
                // cursor even if reading a value throws.
                orientation = orientationIndex == -1 ? 0 : cursor.getInt(orientationIndex);
            } finally {
                cursor.close();
            }
            Log.i("BreakYourScreen", filePath);

            mEditor.putString("file_path", filePath);
            mEditor.putInt("photo_orientation", orientation);
            mEditor.commit();

            Log.e("debug", "successfully retrieved photo, filepath = " + filePath);

        } else {
            if (cursor != null) {
                cursor.close();
            }
            Log.e("debug", "problem retrieving photo");
            Toast.makeText(Prefs.this, "Problem retrieving photo", Toast.LENGTH_SHORT).show();

            // On failure, "blank" is stored, the same value getPhotoPath uses as its default for
            // no photo.
            mEditor.putString("file_path", "blank");
            mEditor.putInt("photo_orientation", 0);
            mEditor.commit();
        }
    }



    /**
     * Handle the preference tree item clicked.
     */
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {

        if (preference.getKey().equals("screensaver_toggle_preference")) { // Is the preference that called this intent the on/off one? if so, handle that, else...

            handleScreensaverEnabled();  // starts or-stops the screensaver based on the new state

        } else if (preference.getKey().equals("start_screensaver_preference")) {

            startScreensaverActivity(this, Prefs.class.toString());

        } else if (preference.getKey().equals("timing_list_preference")) {

            // The system setting can be missing and read as null, in which case no list item is
            // pre-checked.
            String timeoutFromSystem = getSystemScreenTimeout();
            if (timeoutFromSystem != null) {
                ListPreference lp = ((ListPreference) preference);
                AlertDialog alertDialog = (AlertDialog) lp.getDialog();
                // If the system value is not among the list's entry values, the position passed is
                // -12.
                alertDialog.getListView().setItemChecked(getArrayPositionForValue(timingEntryValues, timeoutFromSystem), true);
            }

        } else if (preference.getKey().equals("get_more_live_wallpapers")) {

            openUrl(getResources().getString(R.string.get_more_live_wallpapers_url));

        } else if (preference.getKey().equals("project_specific_settings_preference")) {
        	// Lite users, including those without a verified upgrade, get SettingsActivity instead
        	// of ProjectPrefs.
        	if(isLite(this)) {
        		startActivity(new Intent(this, SettingsActivity.class));
        	} else {
        		startActivity(new Intent(this, ProjectPrefs.class));
        	}
            
        }

        // Every click, handled above or not, still goes to the default handling.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }

    private void handleScreensaverEnabled() {
        // Starts or stops the screensaver service, based on the current pref state

        if (getScreensaverEnabledPref(this)) { // If preference is on
            startScreensaverService(this); // start the service, in case it isn't already started
            // The sender's package name travels with the broadcast so receivers can tell which
            // screensaver stays enabled.
            sendDisableAllOtherScreensaversBroadcast(this); // and kill all other screensavers
        } else { // the screensaver should be stopped, so...
            stopScreensaverService(this); //...stop the service
        }
    }

    private void handlePrefEnabledState() {

        CheckBoxPreference enableScreensaverPref = (CheckBoxPreference) getPreferenceManager().findPreference("screensaver_toggle_preference");
        // Keeps the checkbox in step with the stored value, which may have been changed from
        // outside this screen.
        enableScreensaverPref.setChecked(Prefs.getScreensaverEnabledPref(this));

    }

    private void openUrl(String url){
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Returns the position in the specified string array for the specified value,
     * or -12 if not found.
     *
     * @param list The specified string[]
     * @param val The value to look for
     */
    private int getArrayPositionForValue(String[] list, String val) {
        // Linear search using equals; the first match wins if values repeat.
        for (int i = 0; i < list.length; i++) {
            if (list[i].equals(val)) {
                return i;
            }
        }
        // -12 serves as the not-found marker; for example, "15000" absent from the list returns
        // -12.
        return -12;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the timing key writes to system settings; other preference changes are ignored
        // here.
        if (key.equals("timing_list_preference")) {
            setSystemScreenTimeout();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterSharedPrefsListener();
    }

    private void unregisterSharedPrefsListener() {
        try {
            // Any exception while unregistering is logged rather than allowed to escape onDestroy.
            mPreferences.unregisterOnSharedPreferenceChangeListener(this);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed to unregister sharedPreferenceChangeListener", e);
        }
    }

    /** START STATIC METHODS */

    static void startScreensaverActivity(Context context, String fromWhomExtraValue) {
        Intent i = new Intent(context, ScreensaverActivity.class);
        i.putExtra("actionExtra", "yay");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // needed when started from a non-activity context
        i.putExtra("fromWhomExtra", fromWhomExtraValue);
        context.startActivity(i);
    }

    private void setSystemScreenTimeout() {
        // Writing system settings needs the WRITE_SETTINGS permission; failure is only logged, and
        // the stored preference keeps the new value.
        final boolean result = Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, getUserSelectedTimeout(this));
        if (result) {
            Log.i(LOG_TAG, "screen timeout updated to " + getUserSelectedTimeout(this) + " ms");

        } else {
            Log.e(LOG_TAG, "error updating system screen timeout to " + getUserSelectedTimeout(this) + " ms");

        }

    }

    /**
     * Gets the system screen timeout value.
     */
    private String getSystemScreenTimeout() {
        // Returns the raw string value, or null when the setting is unavailable.
        return Settings.System.getString(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);

    }

    static void startScreensaverService(Context context) {
        context.startService(new Intent(context, ScreensaverService.class));
    }

    static void stopScreensaverService(Context context) {
        context.stopService(new Intent(context, ScreensaverService.class));
    }

    static void sendDisableAllOtherScreensaversBroadcast(Context context) {
        context.sendBroadcast(new Intent("com.elvodex.screensaver.intent.action.MANAGE_SCREENSAVER")
                .putExtra("disableScreensaver", true)
                .putExtra("packageNameOfSender", context.getPackageName()));
    }

    /**
     * Access methods.
     */
    static void saveScreensaverEnabledPref(Context context, boolean newValue) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putBoolean("screensaver_toggle_preference", newValue);
        editor.commit();
    }

    static boolean getScreensaverEnabledPref(Context context) {
        // Defaults to enabled when the key has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("screensaver_toggle_preference", true);
    }

    static boolean getTouchToStopEnabledPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("touch_enabled_preference", false);

    }

    static int getUserSelectedTimeout(Context context) {
        // List preferences store strings, so the value is parsed here; a non-numeric value throws
        // NumberFormatException, and an unset value gives -1.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("timing_list_preference", "-1"));

    }

    static int getScreensaverDuration(Context context) {
        // The default "60000" gives 60000 ms, that is, one minute.
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("screensaver_duration_list_preference", "60000"));

    }

    static int getScreensaverStartupDelay(Context context) {
        return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("screensaver_startup_delay_list_preference", "0"));
    }
    
	static int getOrientationPref(Context context) {
		// An unset orientation gives -1, which is ORIENTATION_DEFAULT_PREF.
		return Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(context).getString("orientation", "-1"));
	}
	
	
	/**
	 * Returns true if the class name contains ".lite".
	 */
	static boolean isLitePackagename() {
		// Tests the class's own package name, so it holds in any build where Prefs lives under a
		// .lite package, as it does here.
		return Prefs.class.getName().indexOf(".lite") >= 0;
	}
    
	
	/**
	 * Returns the SKU name.
	 */
	static String getSkuName(Context context) {
		// The SKU name comes from a string resource, so each build flavour can set its own.
		return context.getString(R.string.sku_name);
	}
	
	
	/**
	 * Returns true if MK version.
	 */
	static boolean isMkSku(Context context) {
		return getSkuName(context).equals(Prefs.SKU_MK);
	}

	
	/**
	 * Returns true if VZ version.
	 */
	static boolean isVzSku(Context context) {
		return getSkuName(context).equals(Prefs.SKU_VZ);
	}

	
	/**
	 * True if lite version.
	 */
	static boolean isLite(Context context) {
		// A verified in-app upgrade turns a lite package into full behaviour; each call re-runs
		// the stored-purchase check, including calls made per frame from Crack.draw through the
		// getters below.
		return isLitePackagename() && !InAppUtils.verifiedAppUpgrade(context);
	}
	

	/**
	 * Creation delay for app.
	 */
	public static int getCreationDelay(Context context) {
		// Lite is fixed at 7500; otherwise the stored string is parsed, defaulting to "7500".
		return isLite(context)
				? 7500
				: Integer.valueOf(PreferenceManager
						.getDefaultSharedPreferences(context).getString(
								"creation_delay", "7500"));
	}

	public static String getPhotoPath(Context context) {

		String fp;
		if (isLite(context)) {
			// Lite always reports no custom photo, whatever was picked.
			fp = "blank";
		} else {
			fp = PreferenceManager.getDefaultSharedPreferences(context).getString("file_path", "blank");
			Log.e(LOG_TAG, "DEBUG: FilePath: " + fp);
		}
		return fp;

	}

	public static int getOrientation(Context context) {

		if (isLite(context)) {
			return 0;
		} else {
			String s = PreferenceManager.getDefaultSharedPreferences(context).getString("rotation", "0");
			// Only "270", "180" and "90" map to a rotation; any other value, for example "45",
			// gives 0.
			return s.equals("270") ? 270 : s.equals("180") ? 180
					: s.equals("90") ? 90 : 0;
		}

	}


	/*** START CRACK RELATED PREFERENCES **/
	public static boolean getDoubleTap(Context context) {

		// Lite disables the double-tap reset, so a lite crack clears only through self-correct,
		// which lite forces on.
		if (isLite(context)) {
			return false;
		} else {
			return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("double_tap", true);
		}

	}

	public static boolean getSelfCorrect(Context context) {

		// Lite forces self-correct, sparks and electricity on, ignoring any stored values.
		if (isLite(context)) {
			return true;
		} else {
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("self_correct", true);
		}

	}

	public static boolean getElectricity(Context context) {

		if (isLite(context)) {
			return true;
		} else {
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("electricity", true);
		}

	}

	public static boolean getSparks(Context context) {

		if (isLite(context)) {
			return true;
		} else {
			return PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("sparks", true);
		}

	}
	/*** END CRACK RELATED PREFERENCES ***/

}
