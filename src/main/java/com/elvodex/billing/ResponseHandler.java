/*
 * Keeps one static PurchaseObserver and forwards each kind of billing answer to it, dropping the
 * answer when none is registered. The purchase-state path writes through InAppUtils whether or not
 * an observer is registered, so the stored state never depends on one being present.
 */
package com.elvodex.billing;

import android.content.Context;

/**
 * Hands the store's answers from InAppBillingService to the one registered observer, on the main
 * thread. A purchase state change is stored in the in-app prefs first.
 */
public class ResponseHandler {

    private static PurchaseObserver sPurchaseObserver;

    public static void register(PurchaseObserver observer) {
        // Registering replaces any earlier observer; only one is ever told.
        sPurchaseObserver = observer;
    }

    public static void unregister(PurchaseObserver observer) {
        // Only the observer still registered is cleared, so a late unregister from an older
        // observer leaves a newer one in place.
        if (sPurchaseObserver == observer) {
            sPurchaseObserver = null;
        }
    }

    static void checkBillingSupportedResponse(boolean supported) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onBillingSupported(supported);
        }
    }

    static void responseCodeReceived(InAppBillingService.RequestPurchase request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
        }
    }

    static void responseCodeReceived(InAppBillingService.RestoreTransactions request,
            Consts.ResponseCode responseCode) {
        if (sPurchaseObserver != null) {
            sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
        }
    }

    static void purchaseResponse(Context context, Consts.PurchaseState purchaseState, String productId,
            String orderId, long purchaseTime, String developerPayload) {
        InAppUtils.updateInAppPrefs(context, purchaseState, productId, orderId, purchaseTime, developerPayload);
        if (sPurchaseObserver != null) {
            // The quantity is always passed as 1.
            sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1, purchaseTime, developerPayload);
        }
    }
}
