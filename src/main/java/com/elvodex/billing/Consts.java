/*
 * Holds what both ends of the billing exchange must agree on: the bind intent and store package,
 * the Message.what codes of requests and answers, the Bundle keys of their data, and the response
 * and purchase-state enums.
 */
package com.elvodex.billing;

/**
 * The store's billing protocol: how to bind it, the messages sent to it and back, and the codes
 * they carry.
 */
public class Consts {

    /** Bind intent of the store's billing service. */
    public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";
    public static final String MARKET_PACKAGE_NAME = "com.android.vending";

    /** Message.what of the requests sent to the store. */
    public static final int CHECK_BILLING_SUPPORTED = 1;
    public static final int REQUEST_PURCHASE = 2;
    public static final int RESTORE_TRANSACTIONS = 3;

    /** Message.what of the store's answers. */
    public static final int RESPONSE_CODE = 10;
    public static final int PURCHASE_STATE_CHANGED = 11;

    /** Keys of the messages' data. */
    public static final String BILLING_REQUEST_ID = "REQUEST_ID";
    public static final String BILLING_RESPONSE_CODE = "RESPONSE_CODE";
    public static final String ITEM_ID = "ITEM_ID";
    public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
    public static final String PURCHASE_STATE = "PURCHASE_STATE";
    public static final String ORDER_ID = "ORDER_ID";
    public static final String PURCHASE_TIME = "PURCHASE_TIME";

    /** The response codes, sent by their ordinal. */
    public enum ResponseCode {
        /**
         * The declaration order is the wire format: InAppBillingService indexes values() with the
         * received int, so 0 is RESULT_OK, and reordering changes what every code means.
         */
        RESULT_OK,
        RESULT_USER_CANCELED,
        RESULT_SERVICE_UNAVAILABLE
    }

    /** The purchase states, sent by their ordinal. */
    public enum PurchaseState {
        /**
         * The same rule as ResponseCode applies: a received 2 maps to REFUNDED, so inserting a
         * constant shifts every later state.
         */
        PURCHASED,
        CANCELED,
        REFUNDED
    }
}
