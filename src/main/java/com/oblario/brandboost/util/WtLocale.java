/*
 * Builds lowercase locale strings. getLocale prefers any non-null value passed to setLocale, else
 * joins the default locale's language and country with a hyphen; getCountry always reads the
 * default locale.
 */
package com.oblario.brandboost.util;

import java.util.Locale;

public class WtLocale {
	
	private static String overrideLocale = null;
	
	public static void setLocale(String locale) {
		BrandBoostLog.debug("Locale overridden by application to " + locale);
		overrideLocale = locale;
	}
	
	public static String getLocale() {		
		String locale;
		
		if (overrideLocale != null) {
			locale = overrideLocale.toLowerCase();
		} else {
			// Language "en" and country "US" give "en-us"; an empty country leaves "en-".
			locale = Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry();
			locale = locale.toLowerCase();
		}
		
		return locale;
	}
	
	public static String getCountry() {
		return Locale.getDefault().getCountry().toLowerCase();
	}
	
}
