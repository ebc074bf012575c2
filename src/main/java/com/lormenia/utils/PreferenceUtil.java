/*
 * Singleton over one private preferences file, storing and reading strings by key.
 */
package com.lormenia.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceUtil {

	private static final String PREFS_NAME = "lormenia_prefs";
	private static PreferenceUtil instance;
	private final SharedPreferences prefs;

	private PreferenceUtil(Context context) {
		// The application context avoids holding the first caller's activity; contexts passed to
		// later getInstance calls are ignored.
		prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized PreferenceUtil getInstance(Context context) {
		if (instance == null) {
			instance = new PreferenceUtil(context);
		}
		return instance;
	}

	public void saveString(String key, String value) {
		// apply saves in the background; a getString right after already sees the value.
		prefs.edit().putString(key, value).apply();
	}

	public String getString(String key, String defValue) {
		return prefs.getString(key, defValue);
	}
}
