package billing;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elvodex.billing.Consts;

import org.robolectric.Shadows;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN for the store's billing service, the host's part, not the app's: a Messenger binder
 * that answers billing supported and RESULT_OK to each purchase or restore request. Nothing is
 * bought: a purchase state change is reported only for an item that a test's own call marked paid
 * or refunded. The app never names it; tests and the start class bind it for the store's intent.
 */
public class StoreBillingService {

    private final Map<String, Consts.PurchaseState> marked = new LinkedHashMap<String, Consts.PurchaseState>();
    private int orders = 0;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            try {
                answer(msg);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    });

    /** Binds this stand-in for the store's bind intent, as the host would. */
    public void bind(Application application) {
        Intent intent = new Intent(Consts.MARKET_BILLING_SERVICE_ACTION).setPackage(Consts.MARKET_PACKAGE_NAME);
        Shadows.shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(Consts.MARKET_PACKAGE_NAME, getClass().getName()), messenger.getBinder());
    }

    public void markPaid(String itemId) {
        marked.put(itemId, Consts.PurchaseState.PURCHASED);
    }

    public void markRefunded(String itemId) {
        marked.put(itemId, Consts.PurchaseState.REFUNDED);
    }

    private void answer(Message msg) throws RemoteException {
        Bundle data = msg.getData();
        Bundle code = new Bundle();
        code.putLong(Consts.BILLING_REQUEST_ID, data.getLong(Consts.BILLING_REQUEST_ID));
        code.putInt(Consts.BILLING_RESPONSE_CODE, Consts.ResponseCode.RESULT_OK.ordinal());
        reply(msg.replyTo, Consts.RESPONSE_CODE, code);

        String itemId = data.getString(Consts.ITEM_ID);
        for (Map.Entry<String, Consts.PurchaseState> item : marked.entrySet()) {
            boolean asked = msg.what == Consts.RESTORE_TRANSACTIONS
                    || (msg.what == Consts.REQUEST_PURCHASE && item.getKey().equals(itemId));
            if (asked) {
                Bundle state = new Bundle();
                state.putString(Consts.ITEM_ID, item.getKey());
                state.putInt(Consts.PURCHASE_STATE, item.getValue().ordinal());
                state.putString(Consts.ORDER_ID, "order-" + (++orders));
                state.putLong(Consts.PURCHASE_TIME, System.currentTimeMillis());
                state.putString(Consts.DEVELOPER_PAYLOAD, data.getString(Consts.DEVELOPER_PAYLOAD));
                reply(msg.replyTo, Consts.PURCHASE_STATE_CHANGED, state);
            }
        }
    }

    private static void reply(Messenger to, int what, Bundle data) throws RemoteException {
        Message answer = Message.obtain(null, what);
        answer.setData(data);
        to.send(answer);
    }
}
