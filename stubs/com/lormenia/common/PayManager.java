package com.lormenia.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Stand-in for the pay SDK (billing is not rebuilt): it takes the calls that the app makes and
 * logs them; it sells nothing and grants nothing.
 */
public class PayManager {

    private static final String TAG = "PayManager";

    public enum SupportedPlatform {
        UNITY3D
    }

    public static void init(Context context, SupportedPlatform platform) {
        Log.i(TAG, "init:" + platform);
    }

    public static void onActivityCreate(Activity activity) {
        Log.i(TAG, "onActivityCreate");
    }

    public static void onActivityPause() {
        Log.i(TAG, "onActivityPause");
    }

    public static void onActivityResume() {
        Log.i(TAG, "onActivityResume");
    }

    public static void onActivityDestroy() {
        Log.i(TAG, "onActivityDestroy");
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult:" + requestCode + "," + resultCode);
    }
}
