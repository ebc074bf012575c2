/*
 * Reports whether the build's manufacturer is Xiaomi, ignoring letter case.
 */
package com.altavia.bike;

import android.os.Build;

public class DeviceHelper {

    public static boolean isMIUI() {
        return "Xiaomi".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
