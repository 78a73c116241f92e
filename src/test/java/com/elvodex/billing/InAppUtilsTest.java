/*
 * Tests the purchase check stored in the in-app prefs and the toast for an unavailable service.
 * The first test writes a purchase, corrupts its check, replaces the check with one made under
 * another key, and finally cancels the purchase. The second test calls the response path directly.
 */
package com.elvodex.billing;

import static org.junit.Assert.*;

import android.app.Application;

import com.elvodex.screensaver.shatteredscreen.lite.SettingsActivity;

import billing.StoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class InAppUtilsTest {

    private static final String KEY = "key_com.elvodex.screensaver.shatteredscreen.app_upgrade";
    private static final String CHECK = "check_com.elvodex.screensaver.shatteredscreen.app_upgrade";

    @Test
    public void onlyACheckThatThisDevicesKeyMadeVerifies() {
        Application app = RuntimeEnvironment.getApplication();
        InAppUtils.updateInAppPrefs(app, Consts.PurchaseState.PURCHASED, "app_upgrade", "order", 0L, null);
        assertTrue(InAppUtils.verifiedAppUpgrade(app));
        String key = InAppUtils.getInAppPrefs(app).getString(KEY, "");
        String check = InAppUtils.getInAppPrefs(app).getString(CHECK, "");

        // Putting in 'B' when the character is 'A', and 'A' otherwise, always changes exactly one
        // character.
        String altered = check.substring(0, 20) + (check.charAt(20) == 'A' ? 'B' : 'A') + check.substring(21);
        InAppUtils.getInAppPrefs(app).edit().putString(CHECK, altered).commit();
        assertFalse(InAppUtils.verifiedAppUpgrade(app));

        // sKey is set once per process, so it is cleared here to let the next constructor derive a
        // key from a different cloak key.
        ReflectionHelpers.setStaticField(AESObfuscator.class, "sKey", null);
        String otherDevice = new AESObfuscator(app.getPackageName(), "another device").obfuscate(key);
        // Cleared again so that later InAppUtils calls derive this device's key instead of reusing
        // the other one.
        ReflectionHelpers.setStaticField(AESObfuscator.class, "sKey", null);
        InAppUtils.getInAppPrefs(app).edit().putString(CHECK, otherDevice).commit();
        assertFalse(InAppUtils.verifiedAppUpgrade(app));

        InAppUtils.updateInAppPrefs(app, Consts.PurchaseState.CANCELED, "app_upgrade", "order", 0L, null);
        // A canceled purchase removes the stored key.
        assertFalse(InAppUtils.getInAppPrefs(app).contains(KEY));
    }

    @Test
    public void serviceUnavailableShowsAToast() {
        new StoreBillingService().bind(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs what setup posted to the main looper before the answer arrives.
        ShadowLooper.idleMainLooper();
        // The cast picks which of the two responseCodeReceived overloads runs, since a bare null
        // would be ambiguous.
        ResponseHandler.responseCodeReceived((InAppBillingService.RequestPurchase) null,
                Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE);
        assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
    }
}
