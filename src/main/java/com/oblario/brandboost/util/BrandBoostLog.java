package com.oblario.brandboost.util;

import android.util.Log;

/**
 * 
 * BrandBoostLog is a wrapper for the Log class that allows the developer to specify
 * minimum log levels and output the log to the Android logs.
 */

public class BrandBoostLog {
    
    /**
     * Negative means unset, so every check re-reads the "log" property until setLogLevel is
     * called.
     */
    private static int logLevel = -1;
    
    /**
     * This method allows the developer set the minimum log level
     * @param level
     */
    public static void setLogLevel(int level) {
    	// Values outside 0..6 are ignored silently and the previous level stays in effect.
    	if (level >= 0 && level <= 6) {
    		logLevel = level;
    	}
    }
    
    public static int debug(String tag, String msg) {
        
        int result = 0;
	
        if (isLoggable(Log.DEBUG)) {
	    msg = withThreadName(msg);
	    result = Log.d(tag, msg);
	}
	
	return result;
    }
    
    public static int debug(String msg) {
	return debug("com.oblario.brandboost_", msg);
    }
    
    /**
     * Error output bypasses isLoggable, so it is written at any configured level.
     */
    public static int error(String tag, String msg) {
	
	msg = withThreadName(msg);
	
	return Log.e(tag, msg);
    }
    
    public static int error(String tag, String msg, Throwable tr) {
	
	msg = withThreadName(msg);
	
	return Log.e(tag, msg, tr);
    }
    
    public static int error(String msg) {
	return error("com.oblario.brandboost_", msg);
    }
    
    public static int error(String msg, Throwable tr) {
	return error("com.oblario.brandboost_", msg, tr);
    }
    
    public static int info(String tag, String msg) {
	
	int result = 0;
	
	if (isLoggable(Log.INFO)) {
	    msg = withThreadName(msg);
	    result = Log.i(tag, msg);
	}
	
	return result;
	
    }
    
    public static int info(String tag, String msg, Throwable tr) {
	
	int result = 0;
	
	if (isLoggable(Log.INFO)) {
	    msg = withThreadName(msg);
	    result = Log.i(tag, msg, tr);
	}
	
	return result;
    }
    
    public static int info(String msg) {
	return info("com.oblario.brandboost_", msg);
    }
    
    public static int verbose(String tag, String msg) {
	
	int result = 0;
	
	if (isLoggable(Log.VERBOSE)) {
	    msg = withThreadName(msg);
	    result = Log.v(tag, msg);
	}
	
	return result;
    }
    
    public static int warn(String tag, String msg) {
	
	int result = 0;
	
	if (isLoggable(Log.WARN)) {
	    msg = withThreadName(msg);
	    result = Log.w(tag, msg);
	}
	
	return result ;
    }
    
    public static int warn(String tag, String msg, Throwable tr) {
	
	int result = 0;
	
	if (isLoggable(Log.WARN)) {
	    msg = withThreadName(msg);
	    result = Log.w(tag, msg, tr);
	}
	
	return result ;
    }
    
    public static int warn(String msg) {
	return warn("com.oblario.brandboost_", msg);
    }
    
    public static int warn(String msg, Throwable tr) {
	return warn("com.oblario.brandboost_", msg, tr);
    }
    
    private static String withThreadName(String msg) {
	return Thread.currentThread().getName() + " - " + msg;
    }
    
    private static boolean isLoggable(int level) {
 
	// Only a value from setLogLevel is cached; the property lookup result is never stored back
	// into logLevel.
	int currentLogLevel = logLevel; // cached value, if set previously
	
	if (logLevel < 0) { // if logLevel hasn't been set
	    
	    /*
	     * 
	     * Get the properties from file if this is the first time this check is executed.
	     * 
	     * If properties have been previously loaded but failed to load the
	     * SettingsProperties object will maintain this state internally.
	     * 
	     * Therefore calling getInstance() will not result in more than
	     * one attempt being made to load the settings from file.
	     */
	    
	    String stringLogLevel = SettingsProperties.getInstance()
					     .getProperty("log", Integer.toString(Config.LOGLEVEL));
	    
	    // Config.LOGLEVEL is 6, so by default only messages at Log level 6 or above pass; DEBUG
	    // (3) and INFO (4) are dropped.
	    currentLogLevel = Config.LOGLEVEL; // Default value is hardcoded from a constant
	    
	    // Loaded value is used
	    try { 
		// A non-numeric "log" property falls back to the default; a numeric one is used unbounded,
		// so a value like 99 silences everything.
		currentLogLevel = Integer.parseInt(stringLogLevel);
	    } catch (NumberFormatException e) {		
		// Configured value has failed and we use the default constant from the Config interface
	    }
	}
    
	// Messages pass when their level is at or above the minimum, e.g. minimum 4 allows INFO (4)
	// and WARN (5) but not DEBUG (3).
	return (currentLogLevel <= level);
	
    }
}
