package com.oblario.brandboost.util;

import android.util.Log;

/**
 * This interface is for storing global BrandBoost configuration an settings
 * which are stored in static fields
 */
public interface Config {
    
    // Default minimum level of logging output (android.util.Log level values)
    public static final int LOGLEVEL = Log.ERROR;
  
}
