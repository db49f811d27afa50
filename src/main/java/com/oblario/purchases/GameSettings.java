package com.oblario.purchases;

public class GameSettings {
    public static final String TAG = "WTIAP"; // set this to whatever you want your log entries to use

    /***********************************************************
    Fill in all the following information.
    ************************************************************/
    public static final boolean USE_SIGNATURES = true; // if this is false, signatures will not be checked
    /**
     * These fields stay null until WTIAPWrapper.StartService sets them, so read them only after
     * that call.
     */
    public static String PUBLIC_SIGNATURE_KEY; // signature for items
    public static final Class<?> ITEM_GRANTER = com.oblario.purchases.ItemGranter.class; // this is the class that grants the items
    public static String CALLBACK_HANDLER_NAME; // this is the name of your callback handler
    public static String PARTNER_NAME;
    public static String SITE_NAME;
    public static String GAME_NAME;
}
