/*
 * Callback base for billing answers. onBillingSupported and the two response callbacks are called
 * directly by ResponseHandler. Purchase state changes instead go through postPurchaseStateChange,
 * which runs onPurchaseStateChange later on the handler's thread.
 */
package com.elvodex.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Told of the store's answers. A purchase state change is posted to the observer's handler.
 */
public abstract class PurchaseObserver {

    private final Handler mHandler;

    public PurchaseObserver(Activity activity, Handler handler) {
        mHandler = handler;
    }

    public abstract void onBillingSupported(boolean supported);

    public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload);

    public abstract void onRequestPurchaseResponse(InAppBillingService.RequestPurchase request,
            Consts.ResponseCode responseCode);

    public abstract void onRestoreTransactionsResponse(InAppBillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode);

    /**
     * Posting rather than calling means the callback runs after the current message finishes, on
     * whichever looper the handler given to the constructor uses.
     */
    void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String itemId,
            final int quantity, final long purchaseTime, final String developerPayload) {
        mHandler.post(new Runnable() {
            public void run() {
                onPurchaseStateChange(purchaseState, itemId, quantity, purchaseTime, developerPayload);
            }
        });
    }
}
