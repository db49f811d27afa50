/*
 * Holds the ad system's display and loading settings with built-in defaults and overwrites them
 * from JSON text or an org.json object. Two parallel arrays give each JSON key and its value type,
 * and applyJson walks them in order, reads each value with the matching org.json accessor, and
 * stores it in the field picked by its index. AdController feeds the configuration's "defaults"
 * object through applyJson, and the copy constructor clones every setting.
 */
package com.oblario.wtads;

import com.oblario.brandboost.util.BrandBoostLog;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Defaults and/or current settings/state for ad system
 * 
 * This class manages configuration information, which can be applied from
 * JSON. Current settings are read using getters.
 * 
 */
public class AdSettings {
    /**
     * The "##" in this countdown text is replaced with the remaining seconds by
     * InterstitialActivity.
     */
    private final String defaultSkipFormat = "Skip in ##...";
    private final String defaultWaitText = "Please wait...";
    private final String defaultSkipText = "Skip";
    /**
     * Value-type codes used in optionTypes to pick which org.json accessor reads a key.
     */
    private final int TYPE_BOOLEAN = 0;
    private final int TYPE_INT = 1;
    private final int TYPE_STRING = 2;
    
    // Config settings
    private String dp = null;
    private int skipDelay = 5;
    private boolean showSkip = true;
    private int gameTypeIndex = -1;
    private boolean showSkipText = true;
    private int countdownDelay = 0;
    private int autoCloseDelay = 35;
    private boolean resumeHtml = false;
    private boolean resumeVideo = true;
    /**
     * When false, AdController asks for all five control assets as soon as authentication
     * succeeds, instead of none.
     */
    private boolean lazyLoadAssets = true;
    /**
     * AdController checks this on the shared default settings when it is created; while true, it
     * reports ready without authenticating first.
     */
    private boolean lazyConfig = true;
    private boolean loadAssetUrls = false;
    
    /* Array containing config setting names, in the order they are read */
    private String optionNames[] = {"dp", "gameType", "showSkip", "skipDelay", "skipText", "countdownText", "showSkipText", "progressText", "countdownDelay", "autoCloseDelay", "resumeHtml", "resumeVideo", "lazyLoadAssets", "lazyConfig", "loadAssetUrls"};
    /**
     * Must stay the same length and order as optionNames, and each entry must match the type that
     * the slot's case in applyJson stores.
     */
    private int optionTypes[] = {TYPE_STRING, TYPE_STRING, TYPE_BOOLEAN, TYPE_INT, TYPE_STRING, TYPE_STRING, TYPE_BOOLEAN, TYPE_STRING, TYPE_INT, TYPE_INT, TYPE_BOOLEAN, TYPE_BOOLEAN, TYPE_BOOLEAN, TYPE_BOOLEAN, TYPE_BOOLEAN};
    
    /* String values for HTML content */
    private String gameType;
    private String countdownText = defaultSkipFormat;
    private String skipText = defaultSkipText;
    private String progressText = defaultWaitText;

    public AdSettings() {}
    /**
     * Copies every setting field; the constant defaults and option arrays are the same in each
     * instance, so they need no copying.
     */
    public AdSettings(AdSettings original) {
        dp = original.dp;
        skipDelay = original.skipDelay;
        showSkip = original.showSkip;
        gameTypeIndex = original.gameTypeIndex;
        gameType = original.gameType;
        showSkipText = original.showSkipText;
        countdownText = original.countdownText;
        skipText = original.skipText;
        progressText = original.progressText;
        countdownDelay = original.countdownDelay;
        autoCloseDelay = original.autoCloseDelay;
        resumeHtml = original.resumeHtml;
        resumeVideo = original.resumeVideo;
        lazyLoadAssets = original.lazyLoadAssets;
        lazyConfig = original.lazyConfig;
        loadAssetUrls = original.loadAssetUrls;
    }
    
    /* Public getters */
    public String getDp() { return dp; }
    /**
     * Null when no game type was given or the given text was blank.
     */
    public String getGameType() { return gameType;}
    public int getSkipDelay() { return skipDelay; }
    public boolean getShowSkip() { return showSkip; }
    public boolean getShowSkipText() { return showSkipText; }
    public String  getCountdownText() { return countdownText; }
    public String  getSkipText() { return skipText; }
    public String  getProgressText() { return progressText; }
    public int getCountdownDelay() { return countdownDelay; }
    public int getAutoCloseDelay() { return autoCloseDelay; }
    public boolean getResumeHtml() { return resumeHtml; }
    public boolean getResumeVideo() { return resumeVideo; }
    public boolean getLazyLoadAssets() { return lazyLoadAssets; }
    public boolean getLazyConfig() { return lazyConfig; }
    public boolean getLoadAssetUrls() { return loadAssetUrls; }
    
    /**
     * Apply the JSON object to the settings.
     *
     * @param defaultSettings
     *            A JSON string that should contain name-value pairs for default settings.
     */
    public void setDefaults(String defaultSettings)
    {
        // A null string leaves every setting unchanged.
        if (defaultSettings == null) return;
        JSONObject json;
        try {
            json = new JSONObject(defaultSettings);
        } catch (JSONException e) { 
            // Invalid JSON is only logged, so the current settings stay as they were.
            BrandBoostLog.error("setDefaults: Illegal JSON object submitted: " + defaultSettings);
            return;
        }
        applyJson(json);

    }
    
    public void applyJson(JSONObject settings) {
        boolean booleanValue = false;
        int intValue = 0;
        String stringValue = null;
        // Keys are matched case-sensitively, and a key that isn't in optionNames is ignored.
        for (int x=0; x<optionNames.length; x++) {
            // Don't let nulls overwrite valid values.
            if (settings.isNull(optionNames[x])) continue;
            // isNull is also true for a missing key, so only keys that are present and non-null
            // change anything.
            switch (optionTypes[x]) {
                case TYPE_BOOLEAN:
                    // Values that org.json can't read as a boolean become false instead of being
                    // skipped.
                    booleanValue = settings.optBoolean(optionNames[x]);
                    break;
                case TYPE_INT:
                    // A value that isn't numeric becomes 0, and a fraction is truncated, so 7.9
                    // gives 7.
                    intValue = settings.optInt(optionNames[x]);
                    break;
                case TYPE_STRING:
                    // Numbers and booleans come back as their text form.
                    stringValue = settings.optString(optionNames[x]);
                    // Blank strings are stored as null
                    if (stringValue.length()==0) stringValue = null;
                    break;
            }
            // Convert the temporary values into values in the object
            switch (x) {
                // Case numbers are indexes into optionNames. Each case reads only the temporary
                // value of its own type, and that value was just set in this pass, so a value left
                // over from an earlier key is never stored.
                case 0:
                    dp = stringValue;
                    break;
                case 1:
                    // Index of the game type among the known choices, -1 if none.
                    String[] choices = {"srpOwned", "srpUnowned", "freeToPlay"};
                    gameType = stringValue;
                    if (gameType == null) {
                        gameTypeIndex = -1;
                    } else {
                        // An unknown type gives -1 and "freeToPlay" gives 2, while gameType keeps
                        // the given text either way.
                        gameTypeIndex = Arrays.asList(choices).indexOf(gameType);
                    }
                    break;
                case 2:
                    showSkip = booleanValue;
                    break;
                case 3:
                    skipDelay = intValue;
                    break;
                case 4:
                    skipText = stringValue;
                    break;
                case 5:
                    countdownText = stringValue;
                    break;
                case 6:
                    showSkipText = booleanValue;
                    break;
                case 7:
                    progressText = stringValue;
                    break;
                case 8:
                    countdownDelay = intValue;
                    break;
                case 9:
                    autoCloseDelay = intValue;
                    break;
                case 10:
                    resumeHtml = booleanValue;
                    break;
                case 11:
                    resumeVideo = booleanValue;
                    break;
                case 12:
                    lazyLoadAssets = booleanValue;
                    break;
                case 13:
                    lazyConfig = booleanValue;
                    break;
                case 14:
                    loadAssetUrls = booleanValue;
                    break;
            }
        }
    }
    
}
