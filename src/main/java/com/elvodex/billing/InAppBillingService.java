/*
 * Sends billing requests to the store's service over a Messenger and routes the answers back. A
 * request goes out at once when a service Messenger is held; otherwise it starts the bind and
 * waits in a FIFO queue that onServiceConnected drains. Each sent request gets a new id and stays
 * in a map under it until a RESPONSE_CODE answer with that id removes it and calls its own
 * responseCodeReceived. PURCHASE_STATE_CHANGED answers match no request and go straight to
 * ResponseHandler. setContext must be called before any request, since binding and purchase
 * handling both use that context.
 */
package com.elvodex.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;

/**
 * Talks to the store's billing service: binds it by intent, keeps the requests until it is
 * connected and sends each as a Message. The answers come back to this class's own Messenger and
 * go on to ResponseHandler.
 */
public class InAppBillingService implements ServiceConnection {

    private static final String LOGTAG = "InAppBillingService";

    private Context mContext;
    private Messenger mService = null;
    /**
     * True from a successful bindService until unbind. It stays true across onServiceDisconnected,
     * so requests made then are queued instead of binding again.
     */
    private boolean mBound = false;
    /**
     * Ids start at 1 and grow by one per send, never per queued request: the first two sends carry
     * 1 and 2.
     */
    private long mNextRequestId = 1;
    private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
    /**
     * Keyed by request id; an entry is added only after its send succeeded and is removed by the
     * first answer carrying that id.
     */
    private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

    /**
     * The handler is tied to the main looper, so handleAnswer and every callback it makes run on
     * the main thread, whatever thread the answer came in on.
     */
    private final Messenger mReplyTo = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            handleAnswer(msg);
        }
    });

    /**
     * A request to the store. It is sent at once when the service is connected, otherwise once it
     * connects.
     */
    abstract class BillingRequest {
        private final int mWhat;

        BillingRequest(int what) {
            mWhat = what;
        }

        /**
         * Returns false when the request cannot be sent, because the store cannot be bound.
         */
        boolean runRequest() {
            // With a connected Messenger, the request skips the queue entirely.
            if (mService != null) {
                send();
                return true;
            }
            // While a bind is pending, mBound is already true, so a second request joins the queue
            // rather than binding twice.
            if (!mBound) {
                Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE_NAME);
                mBound = mContext.bindService(intent, InAppBillingService.this, Context.BIND_AUTO_CREATE);
            }
            if (!mBound) {
                Log.w(LOGTAG, "could not bind to the billing service");
                return false;
            }
            // Queued requests are sent in arrival order once onServiceConnected runs.
            mPendingRequests.add(this);
            return true;
        }

        void send() {
            // The id is taken before the send, so a failed send still uses up its number.
            long requestId = mNextRequestId++;
            Message msg = Message.obtain(null, mWhat);
            Bundle data = new Bundle();
            data.putLong(Consts.BILLING_REQUEST_ID, requestId);
            addData(data);
            msg.setData(data);
            // Answers arrive through mReplyTo, and its handler passes them to handleAnswer.
            msg.replyTo = mReplyTo;
            try {
                mService.send(msg);
                mSentRequests.put(requestId, this);
            } catch (RemoteException e) {
                Log.e(LOGTAG, "billing request failed", e);
            }
        }

        /**
         * Adds nothing by default; RequestPurchase overrides it to add the item id and payload.
         */
        void addData(Bundle data) {
        }

        abstract void responseCodeReceived(Consts.ResponseCode responseCode);
    }

    class CheckBillingSupported extends BillingRequest {
        CheckBillingSupported() {
            super(Consts.CHECK_BILLING_SUPPORTED);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            // Anything other than RESULT_OK, including RESULT_USER_CANCELED, reports billing as
            // unsupported.
            ResponseHandler.checkBillingSupportedResponse(responseCode == Consts.ResponseCode.RESULT_OK);
        }
    }

    public class RequestPurchase extends BillingRequest {
        private final String mItemId;
        private final String mDeveloperPayload;

        RequestPurchase(String itemId, String developerPayload) {
            super(Consts.REQUEST_PURCHASE);
            mItemId = itemId;
            mDeveloperPayload = developerPayload;
        }

        @Override
        void addData(Bundle data) {
            data.putString(Consts.ITEM_ID, mItemId);
            data.putString(Consts.DEVELOPER_PAYLOAD, mDeveloperPayload);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public class RestoreTransactions extends BillingRequest {
        RestoreTransactions() {
            super(Consts.RESTORE_TRANSACTIONS);
        }

        @Override
        void responseCodeReceived(Consts.ResponseCode responseCode) {
            ResponseHandler.responseCodeReceived(this, responseCode);
        }
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public boolean checkBillingSupported() {
        return new CheckBillingSupported().runRequest();
    }

    public boolean requestPurchase(String itemId, String developerPayload) {
        return new RequestPurchase(itemId, developerPayload).runRequest();
    }

    public boolean restoreTransactions() {
        return new RestoreTransactions().runRequest();
    }

    /**
     * unbind also clears mService, so the next request binds afresh; any requests still queued
     * stay in the queue.
     */
    public void unbind() {
        if (mBound) {
            mContext.unbindService(this);
            mBound = false;
        }
        mService = null;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        mService = new Messenger(service);
        while (!mPendingRequests.isEmpty()) {
            // removeFirst keeps the queue's FIFO order, and each send takes the next request id.
            mPendingRequests.removeFirst().send();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the Messenger is dropped; mBound stays true, so later requests queue and go out
        // when the service reconnects.
        mService = null;
    }

    private void handleAnswer(Message msg) {
        Bundle data = msg.getData();
        if (msg.what == Consts.RESPONSE_CODE) {
            // remove rather than get, so a request hears only its first answer; an id with no
            // entry, such as one already answered, is ignored.
            BillingRequest request = mSentRequests.remove(data.getLong(Consts.BILLING_REQUEST_ID));
            if (request != null) {
                request.responseCodeReceived(Consts.ResponseCode.values()[data.getInt(Consts.BILLING_RESPONSE_CODE)]);
            }
        } else if (msg.what == Consts.PURCHASE_STATE_CHANGED) {
            // These answers match no stored request, so they go to ResponseHandler together with
            // this service's context.
            ResponseHandler.purchaseResponse(mContext, Consts.PurchaseState.values()[data.getInt(Consts.PURCHASE_STATE)],
                    data.getString(Consts.ITEM_ID), data.getString(Consts.ORDER_ID),
                    data.getLong(Consts.PURCHASE_TIME), data.getString(Consts.DEVELOPER_PAYLOAD));
        }
    }
}
