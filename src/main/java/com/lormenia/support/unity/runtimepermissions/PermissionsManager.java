/*
 * Lazily created singleton that reads the manifest's requested permissions and asks the system for
 * the ones not yet granted under request code 1. With nothing missing the action's onGranted runs
 * at once on the caller's thread; otherwise this class only makes the request and calls no method
 * of the action.
 */
package com.lormenia.support.unity.runtimepermissions;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionsManager {

  private static final String TAG = "PermissionsManager";
  private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
  private static PermissionsManager instance;

  /**
   * synchronized so concurrent first calls create only one instance.
   */
  public static synchronized PermissionsManager getInstance() {
    if (instance == null) {
      instance = new PermissionsManager();
    }
    return instance;
  }

  /** The permissions that the manifest asks for. */
  public synchronized String[] getManifestPermissions(Activity activity) {
    try {
      PackageInfo packageInfo = activity.getPackageManager()
          .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
      // Null when the manifest requests nothing; the empty array below is returned instead.
      if (packageInfo.requestedPermissions != null) {
        return packageInfo.requestedPermissions;
      }
    } catch (PackageManager.NameNotFoundException e) {
      // A failed lookup also yields the empty array, which makes the caller grant at once.
      Log.e(TAG, "getManifestPermissions", e);
    }
    return new String[0];
  }

  /**
   * Asks for the manifest's permissions that are not granted yet; with none left, the action is
   * granted at once.
   */
  public synchronized void requestAllManifestPermissionsIfNecessary(
      Activity activity, PermissionsResultAction action) {
    List<String> missing = new ArrayList<>();
    for (String permission : getManifestPermissions(activity)) {
      if (ContextCompat.checkSelfPermission(activity, permission)
          != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    if (missing.isEmpty()) {
      action.onGranted();
    } else {
      ActivityCompat.requestPermissions(
          activity, missing.toArray(new String[0]), REQUEST_CODE_ASK_PERMISSIONS);
    }
  }
}
