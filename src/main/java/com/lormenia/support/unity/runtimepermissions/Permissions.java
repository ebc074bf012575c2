/*
 * Three states a permission can be in: granted, denied or not found.
 */
package com.lormenia.support.unity.runtimepermissions;

enum Permissions {
  GRANTED,
  DENIED,
  NOT_FOUND,
}
