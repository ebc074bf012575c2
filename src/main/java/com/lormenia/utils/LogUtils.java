/*
 * Level-based logging front end: d, w and e tag a message with a level and pass it to printLog.
 * printLog sends levels below LOG_ON_LEVEL to Logcat and all other levels to the file logger.
 */
package com.lormenia.utils;

import android.util.Log;

public class LogUtils {

    public static final int DEBUG_LEVEL = 0;
    public static final int WARN_LEVEL = 1;
    public static final int ERROR_LEVEL = 2;
    /**
     * The threshold can be changed at runtime; with the default ERROR_LEVEL, debug and warn
     * messages go to Logcat only and errors go to the log file.
     */
    public static int LOG_ON_LEVEL = ERROR_LEVEL;
    public static String CONFIG_PATH = "/OMP/IAPConfig";

    public static void d(String xTag, String xContent) {
        printLog(DEBUG_LEVEL, xTag, xContent);
    }

    public static void w(String xTag, String xContent) {
        printLog(WARN_LEVEL, xTag, xContent);
    }

    public static void e(String xTag, String xContent) {

        printLog(ERROR_LEVEL, xTag, xContent);
    }

    public static void readDebugConfig() {

    }

    public static void printLog(int xType, String xTag, String xContent) {
        // For example, with threshold 2 a warn message (1) is below it and goes to Logcat, while
        // an error message (2) is not.
        if (xType < LOG_ON_LEVEL) {
            Log.d(xTag, xContent);
        } else {
            // Every case, including unknown levels, writes to the file logger in the same way.
            switch (xType) {
                case DEBUG_LEVEL:
                    LogWatcher.log(xTag, xContent);
                    break;
                case WARN_LEVEL:
                    LogWatcher.log(xTag, xContent);
                    break;
                case ERROR_LEVEL:
                    LogWatcher.log(xTag, xContent);
                    break;

                default:
                    LogWatcher.log(xTag, xContent);
            }
        }
    }
}
