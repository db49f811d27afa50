package com.oblario.brandboost;

import android.content.Context;

/**
 * Holds the application context of the app the SDK was started in.
 */
public class AppContext {

    private static Context context;

    public static void init(Context context) {
        // Keeps the application context rather than the caller's, so a passed Activity is not held
        // for the app's lifetime.
        AppContext.context = context.getApplicationContext();
    }
}
