/*
 * Writes YSDK messages to logcat, filtered by a numeric level that init parses from its text
 * argument. The debug, warn and error methods each ask enabled before writing.
 */
package com.tencent.ysdk.libware.file;

import android.content.Context;
import android.util.Log;

/**
 * YSDK 日志：级别由 ysdkconf.ini 的 YSDK_LOG_LEVEL 给出，1 调试及以上，2 警告及以上，3 仅错误，
 * 其余数值不输出。初始化之前按 1 输出。
 */
public class Logger {
	private static final String TAG = "YSDK";
	private static final int DEBUG = 1;
	private static final int WARN = 2;
	private static final int ERROR = 3;
	/**
	 * Shared by all callers. It holds 1 until init runs, and init sets it back to 1 when the text
	 * is not a number.
	 */
	private static int level = DEBUG;

	public static void init(Context context, String qqAppId, String logLevel) {
		try {
			level = Integer.parseInt(logLevel.trim());
		} catch (NumberFormatException e) {
			level = DEBUG;
		}
		debug(TAG, "log init, QQ app id: " + qqAppId + ", level: " + level);
	}

	private static boolean enabled(int messageLevel) {
		// A message prints only when level lies between 1 and the message's own level. Level 2
		// lets warn (2) and error (3) through but not debug (1), and 0 or 4 let nothing through.
		return DEBUG <= level && level <= messageLevel;
	}

	public static void debug(String msg) {
		debug(TAG, msg);
	}

	public static void debug(String tag, String msg) {
		if (enabled(DEBUG)) {
			Log.d(tag, msg);
		}
	}

	public static void warn(String msg) {
		warn(TAG, msg);
	}

	public static void warn(String tag, String msg) {
		if (enabled(WARN)) {
			Log.w(tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (enabled(ERROR)) {
			Log.e(tag, msg);
		}
	}
}
