/*
 * Treats null and zero-length text as empty; text of only spaces is not empty.
 */
package com.oblario.brandboost.util;

/**
 * String helpers.
 */
public class StringUtil {

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}
}
