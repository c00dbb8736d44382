/*
 * Asks for permission to write external storage as soon as it is created, and closes itself once
 * the answer arrives.
 */
package com.minelor.foundation.library.android;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * 申请外部存储权限，无论结果如何都获取 UUIDs 并关闭。
 */
public class StoragePermissionActivity extends Activity {

  private static final int REQUEST_STORAGE = 1;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestPermissions(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Neither requestCode nor grantResults is checked, so a denial takes the same path as a grant.
    Foundation.requestOpenUUIDs();
    finish();
  }
}
