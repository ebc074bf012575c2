/*
 * Level-filtered wrapper around android.util.Log. Each shortcut passes its level to printLog,
 * which drops messages below LOG_ON_LEVEL and sends the rest to the matching Log call.
 * LOG_ON_LEVEL starts at 0 (LEVEL_V), so everything is printed until it is raised; verbose
 * messages go out through Log.i.
 */
package com.priderio.unity.utils;

import android.util.Log;

public class LogUtils {

    public static int LOG_ON_LEVEL;

    public static final int LEVEL_V = 0;
    public static final int LEVEL_I = 1;
    public static final int LEVEL_D = 2;
    public static final int LEVEL_W = 3;
    public static final int LEVEL_E = 4;

    public static void v(final String tag, final String msg) {
        printLog(LEVEL_V, tag, msg);
    }

    public static void d(final String tag, final String msg) {
        printLog(LEVEL_D, tag, msg);
    }

    public static void i(final String tag, final String msg) {
        printLog(LEVEL_I, tag, msg);
    }

    public static void w(final String tag, final String msg) {
        printLog(LEVEL_W, tag, msg);
    }

    public static void e(final String tag, final String msg) {
        printLog(LEVEL_E, tag, msg);
    }

    public static void printLog(final int level, final String tag, final String msg) {
        // Example: with LOG_ON_LEVEL at LEVEL_W (3), d (2) and i (1) are dropped while w and e
        // print; an unknown level above 4 passes and falls to Log.i.
        if (level < LOG_ON_LEVEL) {
            return;
        }

        switch (level) {
            case LEVEL_D:
                Log.d(tag, msg);
                break;
            case LEVEL_I:
            case LEVEL_V:
                Log.i(tag, msg);
                break;
            case LEVEL_W:
                Log.w(tag, msg);
                break;
            case LEVEL_E:
                Log.e(tag, msg);
                break;
            default:
                Log.i(tag, msg);
                break;
        }
    }
}
