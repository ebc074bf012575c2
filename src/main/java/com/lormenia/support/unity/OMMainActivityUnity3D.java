/*
 * Unity player activity that passes its lifecycle events and activity results on to the payment
 * layer, and keeps the most recently created instance in a static field. Permission results with
 * request code 1 are only logged, and all other codes go to the superclass.
 */
package com.lormenia.support.unity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.lormenia.common.PayManager;
import com.lormenia.support.unity.runtimepermissions.PermissionsManager;
import com.lormenia.support.unity.runtimepermissions.PermissionsResultAction;
import com.unity3d.player.UnityPlayerActivity;

public class OMMainActivityUnity3D extends UnityPlayerActivity {

  private static final String TAG = "OMMainActivityUnity3D";
  private static String funcName;
  private static boolean isRewarded;
  private static final int REQUEST_CODE_ASK_PERMISSIONS = 1;
  private static OMMainActivityUnity3D mainActivity;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Overwritten on every onCreate, so it refers to the latest instance created.
    mainActivity = this;
    PayManager.onActivityCreate(this);
  }

  @TargetApi(Build.VERSION_CODES.M)
  private void requestPermissions() {
    // Delegates to the permissions manager with a callback that only logs whether permission was
    // granted or denied.
    PermissionsManager.getInstance()
        .requestAllManifestPermissionsIfNecessary(
            this,
            new PermissionsResultAction() {
              @Override
              public void onGranted() {
                Log.i(TAG, "onGranted");
              }

              @Override
              public void onDenied(String permission) {
                Log.i(TAG, "onDenied");
              }
            });
  }

  @Override
  public void onRequestPermissionsResult(
      final int requestCode, final String[] permissions, final int[] grantResults) {
    // Only request code 1 is handled here; any other code is handed to the superclass and the
    // method returns.
    if (requestCode != REQUEST_CODE_ASK_PERMISSIONS) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      return;
    }

    // Pairs each grant result with the permission at the same index, so both arrays are expected
    // to have equal length.
    for (int i = 0; i < grantResults.length; i++) {
      Log.i(TAG, "onRequestPermissionsResult:" + permissions[i] + " = " + grantResults[i]);
    }
  }

  protected void onPause() {
    super.onPause();
    PayManager.onActivityPause();
  }

  protected void onResume() {
    super.onResume();
    PayManager.onActivityResume();
  }

  protected void onDestroy() {
    super.onDestroy();
    PayManager.onActivityDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The payment layer sees the result before the superclass does.
    PayManager.onActivityResult(requestCode, resultCode, data);
    super.onActivityResult(requestCode, resultCode, data);
  }
}
