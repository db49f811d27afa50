package com.oblario.brandboost.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for server replies.
 */
public class JsonUtil {

	/**
	 * Parses text as a JSON object; answers null for anything else (an array, a bare value,
	 * broken JSON).
	 */
	public static JSONObject parse(String text) {
		try {
			// Every input that is not an object ends in JSONException; callers check for null.
			return new JSONObject(text);
		} catch (JSONException e) {
			return null;
		}
	}
}
