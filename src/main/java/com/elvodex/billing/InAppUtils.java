package com.elvodex.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * In app purchase utils.
 */
public class InAppUtils {

    private static final String LOGTAG = "InAppUtils";

    /**
     * Update SharedPreferences based on purchase state.
     */
    static void updateInAppPrefs(Context context, Consts.PurchaseState purchaseState, String productId, String orderId, long purchaseTime, String developerPayload) {
        AESObfuscator obfuscator;
        SharedPreferences inAppPurchases;
        SharedPreferences.Editor inAppEditor;
        String userId;
        String value;

        inAppPurchases = getInAppPrefs(context);
        inAppEditor = inAppPurchases.edit();

        // Any purchase state other than REFUNDED, CANCELED or PURCHASED leaves the stored entries
        // untouched.
        if (purchaseState == Consts.PurchaseState.REFUNDED || purchaseState == Consts.PurchaseState.CANCELED) {

            // The key and its check are removed together, so verifyPref reads empty strings and
            // returns false.
            inAppEditor.remove("key_com.elvodex.screensaver.shatteredscreen." + productId);
            inAppEditor.remove("check_com.elvodex.screensaver.shatteredscreen." + productId);
            inAppEditor.commit();

        } else if (purchaseState == Consts.PurchaseState.PURCHASED) {

            // Get obfuscator
            obfuscator = getObfuscator(context);

            // Save key
            userId = UUID.randomUUID().toString();
            // A new random UUID is made on every PURCHASED call, so a repeat replaces both
            // entries. The check below must be built from this same userId.
            inAppEditor.putString("key_com.elvodex.screensaver.shatteredscreen." + productId, userId);

            // Save obfuscated check
            value = obfuscator.obfuscate(userId);
            inAppEditor.putString("check_com.elvodex.screensaver.shatteredscreen." + productId, value);
            inAppEditor.commit();

        }
    }


    /**
     * Returns the in app shared preferences.
     */
    public static SharedPreferences getInAppPrefs(Context context) {
        // Both writing and verifying use this one file name. MODE_PRIVATE keeps the file to this
        // app.
        return context.getSharedPreferences(
                "in_app_purchases",
                Context.MODE_PRIVATE
        );
    }


    /**
     * True if user has been verified as having purchased upgrade.
     */
    public static boolean verifiedAppUpgrade(Context context) {

        return verifyPref(context, "app_upgrade");

    }


    /**
     * Verify status of preference from purchase state.
     */
    private static boolean verifyPref(Context context, String item) {
        String key;
        String check;
        String unObfuscatedKey;
        SharedPreferences inAppPrefs;
        boolean result;

        result = false;

        inAppPrefs = getInAppPrefs(context);
        // The prefixes must match those written in updateInAppPrefs, and item must equal the
        // productId used there.
        key = inAppPrefs.getString("key_com.elvodex.screensaver.shatteredscreen." + item, "");
        check = inAppPrefs.getString("check_com.elvodex.screensaver.shatteredscreen." + item, "");

        // If the key or value is the empty string, return false
        if (key.equals("") || check.equals("")) {
            return result;
        }

        try {
            // Unobfuscate value and compare to key
            unObfuscatedKey = getObfuscator(context).unobfuscate(check);
            result = key.equals(unObfuscatedKey);

        } catch (ValidationException e) {
            try {

                // Retry once with a fresh obfuscator
                unObfuscatedKey = getObfuscator(context).unobfuscate(check);
                result = key.equals(unObfuscatedKey);

            } catch (Exception e1) {
                // Check could not be verified
                result = false;
            }
        } catch (Exception e) {
            // Check could not be verified
        }

        return result;

    }

    /**
     * Get the obfuscator for generating obfuscated values.
     */
    private static AESObfuscator getObfuscator(Context context) {

        AESObfuscator obfuscator;
        String deviceId;
        String androidId;
        String cloakKey;

        TelephonyManager tm;

        if (AESObfuscator.isReady()) {
            // Obfuscator already set up, pass placeholders to the constructor.
            obfuscator = new AESObfuscator("", "");
        } else {
            // Get device identifiers

            tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            // The fallback constant is used when there is no telephony service or no device id, so
            // deviceId is never null.
            deviceId = (tm != null && tm.getDeviceId() != null)
                    ? tm.getDeviceId() : "nodeviceid758gab70as14h8sd8f9sf";

            androidId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );

            // A null ANDROID_ID is replaced the same way, so cloakKey is built from two non-null
            // strings.
            androidId = (androidId != null)
                            ? androidId : "noandroidid0239547sbqeif12357a";

            // Get cloak key
            cloakKey = deviceId + androidId;

            // Get obfuscator
            obfuscator = new AESObfuscator(
                    context.getPackageName(),
                    cloakKey
            );

        }

        return obfuscator;
    }
}
