/*
 * Application subclass that, on startup, sets up the file logger with the package name and then
 * the payment layer for the Unity platform, and installs MultiDex once the base context is
 * attached.
 */
package com.lormenia.support.unity;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.lormenia.common.PayManager;
import com.lormenia.utils.LogWatcher;

public class OMApplicationUnity3D extends Application {
  @Override
  public void onCreate() {
    super.onCreate();
    LogWatcher.init(getPackageName());
    PayManager.init(this, PayManager.SupportedPlatform.UNITY3D);
  }

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    MultiDex.install(this);
  }
}
