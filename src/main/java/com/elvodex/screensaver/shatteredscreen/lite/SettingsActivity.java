/*
 * Shows the lite version's upsell screen, with buttons for the full version, more wallpapers and
 * closing. When Prefs.isMkSku is true it creates an InAppBillingService and registers an
 * InAppPurchaseObserver, which sets isBillingSupported, restores earlier transactions and reacts
 * to purchase results. In that case the full version button requests the "app_upgrade" purchase;
 * otherwise, or on failure, it opens a market URL. After a RESULT_OK purchase request a 10 s
 * timeout runnable forces a restore if no state change arrives first. onDestroy undoes the billing
 * setup only under the same isMkSku check.
 */
package com.elvodex.screensaver.shatteredscreen.lite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.elvodex.billing.Consts;
import com.elvodex.billing.InAppBillingService;
import com.elvodex.billing.InAppUtils;
import com.elvodex.billing.PurchaseObserver;
import com.elvodex.billing.ResponseHandler;

public class SettingsActivity extends Activity {
    /**
     * Alias of the activity, used by the click listeners.
     */
    Activity thisActivity = this;

    private Button buttonFullVersion;
    private Button buttonMoreWallpapers;
    private Button buttonClose;
    /**
     * Read from resources; if empty it hides the full version button, otherwise it is prefixed to
     * the package name to build the market URL.
     */
    private String skuMarketPrefix;

    private static final int PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS = 10000;

    /**
     * Created only when isMkSku is true; onDestroy touches it only under the same check, so it is
     * never used while null.
     */
    private Handler mHandler = null;

    private InAppPurchaseObserver mInAppPurchaseObserver = null;
    private InAppBillingService mBillingService = null;

    private static final String LOGTAG = "SettingsActivity";
    /**
     * Only onBillingSupported(true) sets this to true; until that callback, purchase clicks go to
     * the market.
     */
    private boolean isBillingSupported = false;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // finish() only asks for the activity to close; the rest of onCreate still runs.
        if (!Prefs.isLite(this)) {
            finish();
        }

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.settings_activity_layout);

        String skuName = getString(R.string.sku_name);
        skuMarketPrefix = getString(R.string.sku_market_prefix);

        // Order matters: the observer needs the handler, and createService must run before
        // mBillingService is used and before the observer is registered to receive billing
        // callbacks.
        if (Prefs.isMkSku(this)) {
            mHandler = new Handler();
            mInAppPurchaseObserver = new InAppPurchaseObserver(mHandler);
            createService();
            ResponseHandler.register(mInAppPurchaseObserver);
            if (!mBillingService.checkBillingSupported()) {
                isBillingSupported = false;
            }
        }

        buttonFullVersion = (Button) findViewById(R.id.button_full_version);    
        buttonMoreWallpapers = (Button) findViewById(R.id.button_more_wallpapers);    
        buttonClose = (Button) findViewById(R.id.button_close);
        
        // The full version button is hidden when the SKU name is "ns" or no market prefix is
        // configured.
        if (skuName.equals("ns") || skuMarketPrefix.equals("")) {
            buttonFullVersion.setVisibility(Button.GONE);
        }

        // An in-app purchase is tried only when isMkSku is true and billing is supported; a false
        // return from requestPurchase, unsupported billing or any other SKU opens the market page.
        buttonFullVersion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (Prefs.isMkSku(SettingsActivity.this)) {
                    if (isBillingSupported) {
                        if (!mBillingService.requestPurchase("app_upgrade", null)) {
                            openSkuMarketToPro();
                        }
                    } else {
                        openSkuMarketToPro();
                    }
                }
                else {
                    openSkuMarketToPro();
                }
            }
        });
        
        buttonMoreWallpapers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The URL comes from string resources; the activity finishes after handing the
                // link to a viewer.
                String url = SettingsActivity.this.getApplicationContext().getResources().getString(R.string.get_more_live_wallpapers_url);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                thisActivity.startActivity(i);
                thisActivity.finish();
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                thisActivity.finish();
            }
        });
    }

    /**
     * When Prefs.isVzSku is true a fixed redirect URL is used; otherwise prefix P gives P followed
     * by the full-version package name, which has no ".lite" suffix.
     */
    private void openSkuMarketToPro() {
        String skuMarketUrl;
        if (Prefs.isVzSku(this)) {
            skuMarketUrl = "http://tools.example/tools/vz_id_map.php?rd=true&package_name=com.elvodex.screensaver.shatteredscreen";
        }
        else {
            skuMarketUrl = this.skuMarketPrefix + "com.elvodex.screensaver.shatteredscreen";
        }
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(skuMarketUrl));
        thisActivity.startActivity(i);
        thisActivity.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Refreshing on every start disables the button once InAppUtils confirms the upgrade, even
        // if the purchase finished while the screen was hidden.
        if (Prefs.isMkSku(this)) {
            handleFullVersionButtonState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Teardown matches the setup in onCreate, and the pending timeout is removed before the
        // handler reference is dropped.
        if (Prefs.isMkSku(this)) {
            removeService();
            ResponseHandler.unregister(mInAppPurchaseObserver);
            mInAppPurchaseObserver = null;
            mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
            mHandler = null;
        }
    }

    private void createService() {
        // Creates the service only once; repeated calls keep the existing instance.
        if (mBillingService == null ) {
            mBillingService = new InAppBillingService();
            mBillingService.setContext(this);
        }
    }

    private void removeService() {
        if (mBillingService != null ) {
            mBillingService.unbind();
            mBillingService = null;
        }
    }

    private void handleFullVersionButtonState() {
        // The button stays enabled only while no verified upgrade is found.
        boolean enabled = !InAppUtils.verifiedAppUpgrade(SettingsActivity.this);
        buttonFullVersion.setEnabled(enabled);
    }

    private void restoreInAppPrefs() {
        // Results come back through onRestoreTransactionsResponse and onPurchaseStateChange on the
        // observer.
        mBillingService.restoreTransactions();
        Log.i(LOGTAG, "Checking for previously purchased content...");
        Toast.makeText(SettingsActivity.this, "Checking for previously purchased content...", Toast.LENGTH_LONG).show();
    }

    /**
     * Reports billing support and the status of purchase and restore requests.
     */
    private class InAppPurchaseObserver extends PurchaseObserver {
        public InAppPurchaseObserver(Handler handler) {
            super(SettingsActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (supported) {
                // On support it restores earlier purchases before marking billing as usable.
                restoreInAppPrefs();
                isBillingSupported = true;
            } else {
                isBillingSupported = false;
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            // cancel the full version purchase timeout
            mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
            // set the button state after we make any changes to the purchased items
            handleFullVersionButtonState();
            // show the user that the purchase was a success
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                // Only the "app_upgrade" item triggers navigation; other items just refresh the
                // button state.
                if (itemId.equals("app_upgrade")) {
                    Toast.makeText(SettingsActivity.this, "App has been upgraded!", Toast.LENGTH_LONG).show();
                    // Prefs.IS_LW opens the Prefs activity, and Prefs.IS_SS loads the class named
                    // after the package plus ".ProjectPrefs" by reflection; a missing class or
                    // neither flag only logs, and the activity finishes in all three cases.
                    if (Prefs.IS_LW) {
                        SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, Prefs.class));
                    }
                    else if (Prefs.IS_SS) {
                        try {
                            SettingsActivity.this.startActivity(new Intent(SettingsActivity.this, Class.forName(SettingsActivity.this.getPackageName() + ".ProjectPrefs")));
                        } catch (ClassNotFoundException e) {
                            Log.e(LOGTAG, "error finding upgraded settings for screensaver", e);
                        }
                    }
                    else {
                        Log.e(LOGTAG, "error finding upgraded settings");
                    }
                    SettingsActivity.this.finish();
                }
            }
        }

        /**
         * Called when an attempt to purchase an item has completed. The purchase
         * does not necessarily succeed.
         */
        @Override
        public void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            // Response codes not listed here are ignored without a message.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // cancel any previous timeouts to avoid redundantly checking the purchase
                mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
                // force a check if the purchase hasn't been confirmed by then
                mHandler.postDelayed(mPurchaseStateChangedTimeoutRunnable, PURCHASE_STATE_CHANGED_TIMEOUT_MILLIS);
            }
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                // no need to display a message telling the user that the request was canceled
            }
            else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                Toast.makeText(SettingsActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // A successful restore cancels the pending timeout, since the purchase state has now
            // been checked.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                // cancel the timeout runnable
                mHandler.removeCallbacks(mPurchaseStateChangedTimeoutRunnable);
            } else if (responseCode == Consts.ResponseCode.RESULT_SERVICE_UNAVAILABLE) {
                Toast.makeText(SettingsActivity.this, "No network connection", Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Posted only after a RESULT_OK purchase request; if no purchase state change cancels it
     * within 10 s, it calls restoreTransactions to fetch the state.
     */
    private Runnable mPurchaseStateChangedTimeoutRunnable = new Runnable() {
        public void run() {
            Log.i(LOGTAG, "timeout waiting for purchase state change");
            Log.i(LOGTAG, "Forcing a check for purchased content...");
            mBillingService.restoreTransactions();
        }
    };
}
