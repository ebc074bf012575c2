/*
 * Callback pair: one method for full grant, one per denied permission.
 */
package com.lormenia.support.unity.runtimepermissions;

public abstract class PermissionsResultAction {

  public abstract void onGranted();

  public abstract void onDenied(String permission);
}
