/*
 * Static logcat wrapper for the patch code. debug and trace are public static flags read on every
 * call, so changing them affects the next message.
 */
package com.tencent.yybsdk.apkpatch.log;

import android.util.Log;

/**
 * 补丁日志：debug 置位时输出调试日志，trace 置位时输出过程日志，警告与错误总是输出。
 */
public class PatchLog {
    public static boolean debug = false;
    public static boolean trace = false;

    public static void logDebug(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (trace) {
            Log.i(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
    }
}
