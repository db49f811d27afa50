package com.oblario.brandboost.util;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Loads properties from a file on the phone's SD card, if it exists. The filename of the properties
 * file is ".wtbb" at the root of the SD card.
 */
public final class SettingsProperties extends Properties {
    
    /**
     * Created lazily without synchronization, so concurrent first calls may build and load twice.
     */
    private static SettingsProperties instance = null;
    
    protected SettingsProperties() {
	
	super();
	
	File sdcard = Environment.getExternalStorageDirectory();
	
	File settingsFile = new File(sdcard, ".wtbb");
	
	// A missing file leaves the set empty; a read failure keeps whatever was parsed before the
	// error.
	if (settingsFile.exists()) {
	    try (FileInputStream input = new FileInputStream(settingsFile)) {
		load(input);
	    } catch (IOException e) {
		// continue. properties were attempted but can't be loaded, so skip them
	    }
	}
    } 
    
    public static SettingsProperties getInstance() {
	
	// The file is read at most once per instance; later edits to it are not seen.
	if (instance == null) {
	    instance = new SettingsProperties();
	}
	
	return instance;
    }
    
    
}
