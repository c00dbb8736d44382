/*
 * Holds the Activity that payment callbacks run on and derives the application context, string
 * resources and directory paths from it. initialize stores that Activity. Until it is called,
 * getMainActivity falls back to reading Unity's current activity by reflection, so the other
 * lookups still work inside a Unity player. Accessors return null or "" when no Activity can be
 * found. New intents are passed on to WechatIabService.
 */
package com.minelor.store;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.minelor.store.billing.wechat.WechatIabService;

import java.lang.reflect.Field;

/**
 * 应用上下文支持。
 */
public class PFPay {

    /**
     * 回调到此执行。
     * 建议用 Unity 引擎上下文的主活动。
     */
    static private Activity sMainActivity;

    /**
     * 得到单例的应用上下文。
     */
    public static Context getAppContext() {
        Context app_context = null;
        Activity main_activity = PFPay.getMainActivity();
        if (main_activity != null) {
            app_context = main_activity.getApplicationContext();
        }
        return app_context;
    }

    /**
     * 得到主活动对象。
     *
     * 未初始化时通过反射取 Unity 的当前活动。
     */
    public static Activity getMainActivity() {
        // A stored Activity always wins; reflection is tried only while none has been stored,
        // including after initialize(null).
        Activity activity = PFPay.sMainActivity;
        if (activity != null) {
            return activity;
        }
        Class<?> class_player = null;
        try {
            // All reflection failures are swallowed, leaving activity null.
            class_player = Class.forName("com.unity3d.player.UnityPlayer");
        } catch (Exception except) {
        }
        if (class_player != null) {
            try {
                Field field_activity = class_player.getField("currentActivity");
                activity = (Activity)field_activity.get(null);
            } catch (Exception except) {
            }
        }
        return activity;
    }

    /**
     * 支付模块初始化。
     */
    public static boolean initialize(Activity activity) {
        // Replaces any earlier Activity and always reports success.
        PFPay.sMainActivity = activity;
        return true;
    }

    /**
     * 新意图与模块的对接处理。
     */
    public static boolean handleNewIntent(Activity activity, Intent intent) {
        // Forwards the intent and returns true whatever the service does with it.
        WechatIabService.handleNewIntent(activity, intent);
        return true;
    }

    /**
     * 得到指定名称的字符串资源。
     */
    public static String getStringResourceOfApp(String name) {
        Context app_context = PFPay.getAppContext();
        String string_value = "";
        if (app_context != null) {
            // getIdentifier returns 0 for an unknown name, which keeps the "" default.
            int res_id = app_context.getResources().getIdentifier(
                name, "string", app_context.getPackageName());
            if (res_id != 0)
                string_value = app_context.getResources().getString(res_id);
        }
        return string_value;
    }

    /**
     * Returns the app-specific directory on external storage, or "" when no Activity is found.
     */
    public static String getAppDir() {
        String path = "";
        Activity activity = getMainActivity();
        if (activity != null) {
            path = activity.getExternalFilesDir(null).getAbsolutePath();
        }
        return path;
    }

    /**
     * 返回应用缓存目录路径。
     */
    public static String getExternalDocDir() {
        String path = "";
        Activity activity = getMainActivity();
        if (activity != null) {
            // Resolves to getCacheDir(), the app's internal cache, not an external location.
            path = activity.getCacheDir().getAbsolutePath();
        }
        return path;
    }
}
