/*
 * Supplies device-level values to the Unity player host: locale country and language codes, an
 * advertising OAID that is fetched once in the background, and a comma-separated list of device
 * IDs that is handed back through a native callback. Each entry point finds the current Activity
 * by reflecting on Unity's static currentActivity field. Calls made before that field is set
 * return "" or do nothing. The ID list flows from requestOpenUUIDs(boolean), which may first
 * launch StoragePermissionActivity, into requestOpenUUIDs(). That method merges the current
 * Android ID with the list saved in SharedPreferences and, when storage permission is granted,
 * with a file on external storage, then writes the result back.
 */
package com.minelor.foundation.library.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 基础功能
 */

public class Foundation {

  /**
   * 存储数据的文件名
   */
  private static final String TF_STORE_NAME = "MINELOR_TF_UUIDs";
  /**
   * 存储数据的键值
   */
  private static final String TF_KEY_NAME = TF_STORE_NAME;
  /**
   * 日志标记
   */
  private static String TAG = "PFSDK";

  /**
   * Written by the background task started in the static initializer and read through getHWOAID;
   * it holds "" until that task stores a value.
   */
  private static String hwOAID = "";

  static {
    // Runs when the class is first loaded, so the OAID lookup starts before any caller asks for
    // it; getHWOAID can still return "" if called before the task finishes.
    InitOAID();
  }

  /**
   * Returns the country of the first configured locale, or "" when no Activity is available.
   */
  public static String localeCountryCode() {
    Activity mainActivity = getMainActivity();
    if (mainActivity != null) {
      // API 24 added the locale list, whose first entry is the preferred locale; older versions
      // expose only the single deprecated locale field.
      if (Build.VERSION.SDK_INT >= 24) {
        print("return country code by getLocales()");
        return mainActivity.getResources()
            .getConfiguration()
            .getLocales()
            .get(0)
            .getCountry();
      } else {
        print("return country code by locale");
        return mainActivity.getResources().getConfiguration().locale
            .getCountry();
      }
    } else {
      print("return empty country code cause lost context");
      return "";
    }
  }

  /**
   * Same lookup as localeCountryCode but returns the language, checks each step for null and turns
   * any exception into "".
   */
  public static String localeLanguageCode() {
    try {
      Activity mainActivity = getMainActivity();
      if (mainActivity == null || mainActivity.getResources() == null
          || mainActivity.getResources().getConfiguration() == null) {
        print("return empty language code cause lost context");
        return "";
      }
      Configuration configuration =
          mainActivity.getResources().getConfiguration();
      if (Build.VERSION.SDK_INT >= 24) {
        print("return language code by getLocales()");
        if (configuration.getLocales() == null ||
            configuration.getLocales().get(0) == null) {
          return "";
        }
        return mainActivity.getResources()
            .getConfiguration()
            .getLocales()
            .get(0)
            .getLanguage();
      } else {
        print("return language code by locale");
        if (configuration.locale == null) {
          return "";
        } else {
          return mainActivity.getResources().getConfiguration().locale
              .getLanguage();
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * Returns "" when the client yields no info or throws IOException; other exceptions reach the
   * caller, which in InitOAID catches them.
   */
  private static String HWAdvertisingOAID(Context context) {
    try {
      AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
      if (adInfo != null) {
        return adInfo.getId();
      } else {
        Log.e(TAG, "can not get HW OAID");
      }
    } catch (IOException e) {
      Log.e(TAG, "getAdvertisingIdInfo IOException");
    }
    return "";
  }

  /**
   * Runs the identifier lookup, which may block, on an AsyncTask so it stays off the calling
   * thread.
   */
  private static void InitOAID() {
    AsyncTask<Void, Void, String> initTask = new AsyncTask<Void, Void, String>() {
      @Override
      protected String doInBackground(Void... params) {
        String oaid = "";
        try {
          oaid = HWAdvertisingOAID(Foundation.getMainActivity());
          synchronized (this) {
            hwOAID = oaid;
          }
        } catch (Exception e) {
          // Any exception leaves hwOAID at its previous value, initially "".
          e.printStackTrace();
        }

        Log.e(TAG, "initOAID " + hwOAID);
        return oaid;
      }
    };
    initTask.execute();
  }

  /**
   * Class-level lock; returns "" until the background task has stored a value.
   */
  public static synchronized String getHWOAID() {
    return hwOAID;
  }

  /**
   * 按需申请外部存储权限，然后获取 UUIDs 数据：解析已缓存的数据并与此次
   * Android ID 合并，最后缓存并回传。
   */
  public static void requestOpenUUIDs(boolean need_permission) {
    Activity mainActivity = Foundation.getMainActivity();
    if (mainActivity == null) {
      Foundation.print("requestOpenUUIDs(boolean) did not find context");
      return;
    }
    if (need_permission) {
      // With permission granted the IDs are collected at once; on API 23+ without it,
      // StoragePermissionActivity is started instead and this call itself makes no callback.
      if (Foundation.permissionGranted(
          mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        Foundation.print("external storage permission granted, to get UUIDs");
        Foundation.requestOpenUUIDs();
      } else {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
          Foundation.print("try request external storage permission");
          mainActivity.startActivity(
              new Intent(mainActivity, StoragePermissionActivity.class));
        } else {
          // Before API 23 permissionGranted returns false only when the permission is not
          // declared, so the IDs are gathered from internal storage alone.
          Foundation.print("couldn't request permission dynamically, to get "
              + "UUID directly");
          Foundation.requestOpenUUIDs();
        }
      }
    } else {
      // External storage is still read below if permission is already granted.
      Foundation.print("caller ask that don't request permission, to get UUID "
          + "directly");
      Foundation.requestOpenUUIDs();
    }
  }

  /**
   * 获取 UUIDs 数据并通过 native 回调返回
   */
  static void requestOpenUUIDs() {
    Activity mainActivity = Foundation.getMainActivity();
    if (mainActivity == null) {
      Foundation.print("requestOpenUUIDs() did not find context");
      return;
    }
    // The Android ID is read fresh on every call and becomes the first entry of any list written.
    String androidID = Settings.Secure.getString(
        mainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    Foundation.print("current android id: %s", androidID);
    // An absent saved value reads as "" and splits into an empty list.
    String savedUUIDs = Foundation.getInternalUUIDs(mainActivity);
    ArrayList<String> uuids = Foundation.splitUUIDs(savedUUIDs);
    ArrayList<String> externalUUIDs = null;
    if (Foundation.permissionGranted(
        mainActivity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      Foundation.print("external storage permission granted, merge internal and "
          + "external storage");
      // The external file is read only with permission; a non-null externalUUIDs also forces the
      // merge branch, so the file is rewritten.
      externalUUIDs = Foundation.splitUUIDs(Foundation.getExternalUUIDs(mainActivity));
    } else {
      Foundation.print("external storage permission denied, check current id, "
          + "internal storage");
    }
    // Without external storage, reuses the stored list unchanged only when its first entry is the
    // current Android ID, since mergeUUIDs always puts the latest ID first; otherwise the lists are
    // merged and persisted.
    if (externalUUIDs == null && uuids.size() >= 1 && uuids.get(0).equals(androidID)) {
      Foundation.print("current UUIDs is last data");
      Foundation.responseOpenUUIDs(savedUUIDs);
    } else {
      // 使用最新 Android ID， 更新旧数据
      String newUUIDs = Foundation.mergeUUIDs(androidID, uuids, externalUUIDs);
      Foundation.print("update UUIDs '%s'", newUUIDs);
      // Internal storage is always updated; the external file only when it was read, which keeps
      // the two copies matching.
      Foundation.setInternalUUIDs(mainActivity, newUUIDs);
      if (externalUUIDs != null) {
        Foundation.setExternalUUIDs(mainActivity, newUUIDs);
      }
      Foundation.responseOpenUUIDs(newUUIDs);
    }
  }

  /**
   * 解析 UUIDs
   */
  private static ArrayList<String> splitUUIDs(String uuids) {
    // Example: "a,,b," splits into ["a","","b"] because String.split drops trailing empties, and
    // the empty entry is filtered out, giving [a, b]; "" gives an empty list.
    String[] uuids_array = uuids.split(",");
    ArrayList<String> saved = new ArrayList<String>();
    for (String uuid : uuids_array) {
      if (uuid.length() > 0) {
        saved.add(uuid);
      }
    }
    return saved;
  }

  /**
   * 合并 UUIDs，新 ID 总是第一个
   */
  private static String mergeUUIDs(String latest, ArrayList<String> uuids1,
                                   ArrayList<String> uuids2) {
    // Example: latest "c", uuids1 [a, c], uuids2 [b, a] gives the set {a, b, c}. Removing c leaves
    // {a, b}, so the result is "c,a,b" or "c,b,a". HashSet order is unspecified, so only the first
    // position is fixed, and duplicates across both lists collapse.
    HashSet<String> uuids = new HashSet<String>();
    if (uuids1 != null) {
      uuids.addAll(uuids1);
    }
    if (uuids2 != null) {
      uuids.addAll(uuids2);
    }
    // Removing latest keeps it from appearing twice, since it is appended first explicitly.
    uuids.remove(latest);
    StringBuilder builder = new StringBuilder();
    builder.append(latest);
    for (String uuid : uuids) {
      builder.append(",");
      builder.append(uuid);
    }
    return builder.toString();
  }

  /**
   * 内存中获取 UUIDs
   */
  private static String getInternalUUIDs(Context context) {
    // The same string serves as both preferences file name and key.
    SharedPreferences settings =
        context.getSharedPreferences(TF_STORE_NAME, Context.MODE_PRIVATE);
    String saved = settings.getString(TF_KEY_NAME, "");
    Foundation.print("get UUIDs '%s' from internal storage", saved);
    return saved;
  }

  /**
   * 内存中保存 UUIDs
   */
  private static void setInternalUUIDs(Context context, String uuids) {
    Foundation.print("set UUIDs '%s' to internal storage", uuids);
    SharedPreferences settings =
        context.getSharedPreferences(TF_STORE_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = settings.edit();
    editor.putString(TF_KEY_NAME, uuids);
    // apply() updates the in-memory preferences at once and writes to disk asynchronously.
    editor.apply();
  }

  /**
   * 外存中 UUIDs 路径
   */
  private static String externalUUIDsFilePath(Context context) {
    // The path sits under the shared external storage root and includes the package name, so each
    // app keeps its own file.
    String path = Environment.getExternalStorageDirectory().toString();
    return path + "/MINELOR-TF-STORAGE/" + context.getPackageName() + "/MINELOR-TF-UUIDs";
  }

  /**
   * 外存中获取 UUIDs
   */
  private static String getExternalUUIDs(Context context) {
    String path = Foundation.externalUUIDsFilePath(context);
    File file = new File(path);
    // A missing file counts as no saved IDs, the same as an empty one.
    if (file.exists() == false) {
      Foundation.print("external UUID file '%s' isn't exist", path);
      return "";
    }
    try {
      InputStream stream = new FileInputStream(file);
      InputStreamReader reader = new InputStreamReader(stream);
      BufferedReader reader_buffer = new BufferedReader(reader);
      // Only the first line is read, matching setExternalUUIDs, which writes the list with no
      // newline; an empty file gives null, mapped to "".
      String saved = reader_buffer.readLine();
      reader_buffer.close();
      reader.close();
      stream.close();
      Foundation.print("get UUIDs '%s' from external storage", saved);
      return saved == null ? "" : saved;
    } catch (FileNotFoundException e) {
      Foundation.print("read external uuid storage file lost exception: " +
          e.toString());
      return "";
    } catch (IOException e) {
      Foundation.print("read external uuid storage io exception: " +
          e.toString());
      return "";
    }
  }

  /**
   * 外存中保存 UUIDs
   */
  private static void setExternalUUIDs(Context context, String uuids) {
    String path = Foundation.externalUUIDsFilePath(context);
    File file = new File(path);
    try {
      // A failed mkdirs is only logged; the FileWriter below then fails with an IOException, which
      // is caught and logged.
      String parent = file.getParent();
      File parent_file = new File(parent);
      if (parent_file.exists() == false) {
        Foundation.print("try create dir  '%s'", parent);
        if (parent_file.mkdirs()) {
          Foundation.print("create dir success");
        } else {
          Foundation.print("create dir failed");
        }
      }
      // FileWriter truncates, so the file holds only the latest list.
      FileWriter writer = new FileWriter(file);
      BufferedWriter writerBuffer = new BufferedWriter(writer);
      writerBuffer.write(uuids);
      writerBuffer.close();
      writer.close();
      Foundation.print("write UUIDs '%s' to external storage", uuids);
    } catch (IOException e) {
      Foundation.print("write UUIDs to external storage io exception: " +
          e.toString());
    }
  }


  /**
   * 检测权限是否声明
   */
  private static boolean permissionDeclared(Context context,
                                            String permission) {
    try {
      // Reads the permissions requested in the manifest; any exception yields false.
      PackageInfo info =
          context.getPackageManager().getPackageInfo(context.getPackageName(),
              PackageManager.GET_PERMISSIONS);
      String[] declared_permissions = info.requestedPermissions;
      for (String declare : declared_permissions) {
        if (declare.equals(permission)) {
          return true;
        }
      }
      return false;
    } catch (Exception except) {
      Foundation.print("permissionDeclared() exception: %s", except.toString());
      return false;
    }
  }

  /**
   * 检测权限是否已声明并已授予
   */
  private static boolean permissionGranted(Context context,
                                           String permission) {
    boolean declared = Foundation.permissionDeclared(context, permission);
    // On API 23+ the permission must be both declared and granted at runtime; before that,
    // declaring it is enough.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (declared) {
        return context.checkSelfPermission(permission) ==
            PackageManager.PERMISSION_GRANTED;
      } else {
        return false;
      }
    } else {
      return declared;
    }
  }

  /**
   * 标准调试日志器
   */
  private static void print(String format_text, Object... args) {
    if (format_text == null) {
      return;
    }
    try {
      // If the arguments don't fit the format, the exception is swallowed and the raw format text
      // is logged instead.
      format_text = String.format(format_text, args);
    } catch (Exception e) {
    }
    Log.i("TFFoundation", format_text);
  }

  /**
   * Reads the public static currentActivity field of Unity's player class by name; returns null if
   * the class or field is missing, inaccessible or not yet set.
   */
  private static Activity getMainActivity() {
    Activity activity = null;
    Class<?> class_player = null;
    try {
      class_player = Class.forName("com.unity3d.player.UnityPlayer");
    } catch (ClassNotFoundException e) {
      Foundation.print("not found class 'com.unity3d.player.UnityPlayer'");
    }
    if (class_player != null) {
      try {
        Field field_activity =
            class_player.getField("currentActivity");
        activity = (Activity) field_activity.get(null);
      } catch (NoSuchFieldException e) {
        Foundation.print(
            "not found method 'currentActivity' from "
                + "'com.unity3d.player.UnityPlayer'");
      } catch (IllegalAccessException e) {
        Foundation.print("couldn't access 'currentActivity' of "
            + "'com.unity3d.player.UnityPlayer'");
      }
    }
    return activity;
  }

  /**
   * 将 UUIDs 回传给 native 层
   */
  private static native void responseOpenUUIDs(String uuids);

}
