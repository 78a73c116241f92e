/*
 * Tests the upgrade screen of SettingsActivity against a StoreBillingService bound to the store's
 * billing intent before the activity opens, so billing requests get answers on the main looper.
 * open() and click() idle the looper so those answers, and any toasts or started activities, are
 * processed before the assertions. Prefs.isLite shows whether a reported purchase was stored.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.elvodex.billing.Consts;

import billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static SettingsActivity open() {
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(SettingsActivity activity, int id) {
        activity.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static Intent nextActivity() {
        return shadowOf(Host.app()).getNextStartedActivity();
    }

    @Test
    public void unpaidTheStoreIsAskedNothingIsBoughtAndTenSecondsOnItRestores() {
        StoreBillingService store = new StoreBillingService();
        store.bind(Host.app());
        SettingsActivity activity = open();
        // The toast on open shows that a restore request goes out as soon as the screen appears.
        assertEquals("Checking for previously purchased content...", ShadowToast.getTextOfLatestToast());

        click(activity, R.id.button_full_version);
        assertTrue(Prefs.isLite(activity));
        assertNull(nextActivity());
        // Clicking while unpaid leaves the app lite, opens nothing and keeps the screen open.
        assertFalse(activity.isFinishing());

        // A payment marked only after the click is picked up 10 s later, not at 9 s, by a restore
        // rather than by the click.
        store.markPaid("app_upgrade");
        ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
        assertTrue(Prefs.isLite(activity));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(Prefs.isLite(activity));
    }

    @Test
    public void paidTheUpgradeIsStoredTheButtonDisabledAndPhotoSettingsOpenRefundedItIsLiteAgain() {
        StoreBillingService store = new StoreBillingService();
        store.bind(Host.app());
        SettingsActivity activity = open();
        // Marking the item paid before the click makes the purchase reply report PURCHASED.
        store.markPaid("app_upgrade");
        click(activity, R.id.button_full_version);

        assertFalse(Prefs.isLite(activity));
        assertFalse(activity.findViewById(R.id.button_full_version).isEnabled());
        assertEquals("App has been upgraded!", ShadowToast.getTextOfLatestToast());
        assertEquals(ProjectPrefs.class.getName(), nextActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // Reopening after a refund runs the restore again, which sets the app back to lite and
        // enables the button.
        store.markRefunded("app_upgrade");
        SettingsActivity again = open();
        assertTrue(Prefs.isLite(again));
        assertTrue(again.findViewById(R.id.button_full_version).isEnabled());
    }

    @Test
    public void withNoStoreToBindTheButtonOpensTheMarketLink() {
        // The billing action cannot be bound, so the button falls back to the market page for the
        // full package.
        shadowOf(Host.app()).declareActionUnbindable(Consts.MARKET_BILLING_SERVICE_ACTION);
        SettingsActivity activity = open();
        click(activity, R.id.button_full_version);
        Intent market = nextActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.elvodex.screensaver.shatteredscreen", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void moreWallpapersOpensItsUrlAndClosesAndCloseCloses() {
        // A store is bound so that this test does not take the no-store path.
        new StoreBillingService().bind(Host.app());
        SettingsActivity activity = open();
        click(activity, R.id.button_more_wallpapers);
        assertEquals(activity.getString(R.string.get_more_live_wallpapers_url), nextActivity().getDataString());
        assertTrue(activity.isFinishing());

        SettingsActivity other = open();
        click(other, R.id.button_close);
        assertTrue(other.isFinishing());
    }
}
