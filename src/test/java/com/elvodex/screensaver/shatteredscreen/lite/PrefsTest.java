/*
 * Drives the Prefs screen through clicks and checks each item's effect. The checks cover the
 * started service and broadcast, stored values, started activities, the system timeout and the
 * upgrade gate. nextActivity pops the next started-activity intent, so each check sees starts in
 * order.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.Settings;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    /**
     * getNextStartedActivity removes the intent it returns, so two calls give two different
     * starts.
     */
    private static Intent nextActivity() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void opensWithItsTitleAndPreferences() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        assertEquals("Shattered Screen Lite Settings", prefs.getTitle().toString());
        List<String> keys = new ArrayList<String>();
        ListAdapter items = prefs.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            keys.add(((Preference) items.getItem(i)).getKey());
        }
        // containsAll rather than equality, so extra items on the screen do not fail the test.
        assertTrue(keys.containsAll(List.of("screensaver_toggle_preference", "start_screensaver_preference",
                "timing_list_preference", "screensaver_duration_list_preference", "touch_enabled_preference",
                "orientation", "get_more_live_wallpapers", "project_specific_settings_preference")));
        assertEquals("Shattered Screen Photo Settings",
                prefs.findPreference("project_specific_settings_preference").getTitle().toString());
    }

    @Test
    public void toggleStartsTheServiceAndBroadcastsOrStopsItAndFollowsTheStoredValue() {
        ActivityController<Prefs> controller = Robolectric.buildActivity(Prefs.class).setup();
        Prefs prefs = controller.get();
        // Opening the screen both starts the service and broadcasts ACTION_MANAGE_SCREENSAVER with
        // the sender's package name.
        assertEquals(ScreensaverService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
        Intent broadcast = shadowOf(Host.app()).getBroadcastIntents().get(0);
        assertEquals(ScreensaverService.ACTION_MANAGE_SCREENSAVER, broadcast.getAction());
        assertEquals(Host.app().getPackageName(), broadcast.getStringExtra("packageNameOfSender"));

        // The toggle starts checked, so one click turns it off; that writes false and stops the
        // service.
        Host.click(prefs, "screensaver_toggle_preference");
        assertFalse(Prefs.getScreensaverEnabledPref(prefs));
        assertEquals(ScreensaverService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());

        // Writing the pref directly, then pausing and resuming, shows that the checkbox is
        // reloaded from storage on resume.
        Prefs.saveScreensaverEnabledPref(prefs, true);
        controller.pause().resume();
        assertTrue(((CheckBoxPreference) prefs.findPreference("screensaver_toggle_preference")).isChecked());
    }

    @Test
    public void startNowOpensTheScreensaverMarkedAsFromPrefs() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        Host.click(prefs, "start_screensaver_preference");
        Intent started = nextActivity();
        assertEquals(ScreensaverActivity.class.getName(), started.getComponent().getClassName());
        // The extra holds Prefs.class.toString(), the "class ..." form, not getName().
        assertEquals(Prefs.class.toString(), started.getStringExtra("fromWhomExtra"));
    }

    @Test
    public void timingListIsCheckedAtTheSystemValueAndChoosingWritesIt() throws Exception {
        // The system value is set before the screen opens. With 120000 stored, the dialog is
        // expected to show entry 3 checked, and choosing entry 1 is expected to write 30000.
        Settings.System.putString(Host.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, "120000");
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        Host.click(prefs, "timing_list_preference");
        AlertDialog dialog = (AlertDialog) ((ListPreference) prefs.findPreference("timing_list_preference")).getDialog();
        assertEquals(3, dialog.getListView().getCheckedItemPosition());

        // Position and id 1 pick the second entry; the idle lets the choice reach the system
        // settings.
        dialog.getListView().performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        assertEquals(30000, Settings.System.getInt(Host.app().getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT));
    }

    @Test
    public void getMoreOpensItsUrl() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        Host.click(prefs, "get_more_live_wallpapers");
        Intent view = nextActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The URL is compared with the app's own string resource rather than a fixed address.
        assertEquals(prefs.getString(R.string.get_more_live_wallpapers_url), view.getDataString());
    }

    @Test
    public void projectSpecificItemOpensTheUpgradeWhileLiteAndPhotoSettingsOnceUpgraded() {
        Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
        // Before any purchase, the item leads to SettingsActivity, the upgrade screen.
        Host.click(prefs, "project_specific_settings_preference");
        assertEquals(SettingsActivity.class.getName(), nextActivity().getComponent().getClassName());

        // After Host.upgrade, the same click on the screen that is already open leads to
        // ProjectPrefs, so the gate is checked on each click.
        Host.upgrade();
        Host.click(prefs, "project_specific_settings_preference");
        assertEquals(ProjectPrefs.class.getName(), nextActivity().getComponent().getClassName());
    }
}
