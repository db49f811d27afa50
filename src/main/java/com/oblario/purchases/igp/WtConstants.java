/*
 * Holds the keys and codes shared with the purchase service. Every bundle and intent key starts
 * with the PACKAGE prefix, and the WHAT_ codes name message kinds in both directions.
 */
package com.oblario.purchases.igp;

public class WtConstants {

    public static final String PACKAGE = "com.oblario.igp.";
    public static final String ITEM_NAME_PARAM = PACKAGE  + "i";
    public static final String USER_ID_PARAM = PACKAGE  + "uid";
    public static final String NONCE_PARAM = PACKAGE  + "nonce";
    public static final String SIGNATURE_PARAM = PACKAGE  + "signature";
    public static final String PARTNER_NAME_PARAM = PACKAGE  + "pn";
    public static final String SITE_NAME_PARAM = PACKAGE  + "sn";
    public static final String GAME_NAME_PARAM = PACKAGE  + "gn";
    public static final String RECONNECT_PARAM = PACKAGE  + "reconnect";
    public static final String INTERFACE_VERSION_PARAM = PACKAGE  + "version";
    public static final String TRANSACTION_ID = PACKAGE  + ".transaction_id";

    public static final String REDEMPTION_JSON = PACKAGE  + "item_data";
    public static final String REDEMPTION_SIGNATURE = PACKAGE  + "signature";
    public static final String ERROR_TEXT = PACKAGE  + "error_text";

    /**
     * The first action binds to the purchase service; the second is the broadcast action the
     * receiver accepts as a reconnect request.
     */
    public static final String BIND_INTENT = PACKAGE  + "InGamePurchaseService.BIND";
    public static final String RECONNECT_INTENT = PACKAGE  + "REBIND";

    /**
     * The client sends codes 1 and 5, the purchase service sends 2, 3 and 7, and codes 4 and 6
     * answer a confirm.
     */
    public static final int WHAT_START_PURCHASE = 1;
    public static final int WHAT_CONFIRM_PURCHASE = 2;
    public static final int WHAT_CANCEL_PURCHASE = 3;
    public static final int WHAT_ITEM_REDEEMED = 4;
    public static final int WHAT_RECONNECT_TO_SERVICE = 5;
    public static final int WHAT_ITEM_REDEMPTION_FAILURE = 6;
    public static final int WHAT_INVALID_REQUEST = 7;

    /**
     * Sent with every request under INTERFACE_VERSION_PARAM.
     */
    public static final int INTERFACE_VERSION = 1;


}
