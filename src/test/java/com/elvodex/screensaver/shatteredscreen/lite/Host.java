/*
 * Helpers the tests use to act as the Android host: clicking a preference by key, draining service
 * starts, and setting up a bought upgrade.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

import billing.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/** The host's part in the tests: clicks, started services, and the store. */
final class Host {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Clicks the preference with this key in the activity's list, as a user would. */
    static void click(PreferenceActivity activity, String key) {
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                // The click listener gets a null view, with the position and id from the adapter;
                // idling afterwards runs anything the click posted.
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // An unknown key fails the calling test at once.
        throw new AssertionError("no preference " + key);
    }

    /** The actionExtra of each service start since the last call, "" for none. */
    static List<String> serviceActions() {
        List<String> actions = new ArrayList<String>();
        Intent intent;
        // Each getNextStartedService call removes the intent it returns, so the next call of this
        // method sees only newer starts.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            String action = intent.getStringExtra("actionExtra");
            actions.add(action == null ? "" : action);
        }
        return actions;
    }

    /** Buys the upgrade: the store, bound, has it marked paid, and the upgrade screen buys it. */
    static StoreBillingService upgrade() {
        StoreBillingService store = new StoreBillingService();
        store.bind(app());
        // Marked paid before the upgrade screen opens, so that screen's purchase goes through.
        store.markPaid("app_upgrade");
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Lets the screen's posted purchase steps finish before returning.
        ShadowLooper.idleMainLooper();
        // Clears the starts made by the upgrade, so callers' getNextStartedActivity sees only
        // their own.
        shadowOf(app()).clearNextStartedActivities();
        return store;
    }
}
