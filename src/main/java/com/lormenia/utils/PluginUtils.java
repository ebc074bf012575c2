package com.lormenia.utils;

import android.os.Handler;
import android.os.Looper;

public class PluginUtils {

	private static Handler handler;

	/**
	 * The one Handler on the main thread that UI work is posted to from any thread.
	 */
	public static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
}
