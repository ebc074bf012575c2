/*
 * At startup it initialises log watching and the payment manager for Unity3D, then stores itself
 * for static access.
 */
package com.altavia.bike;

import android.support.multidex.MultiDexApplication;

import com.lormenia.common.PayManager;
import com.lormenia.utils.LogWatcher;

public class TCApplication extends MultiDexApplication {

    private static TCApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        LogWatcher.init(getPackageName());
        PayManager.init(this, PayManager.SupportedPlatform.UNITY3D);
        instance = this;
    }

    /**
     * Returns null until onCreate has run.
     */
    public static TCApplication getApplication() {
        return instance;
    }

}
