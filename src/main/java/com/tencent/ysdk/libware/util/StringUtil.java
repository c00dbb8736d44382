/*
 * Treats null and a zero-length string alike as empty; whitespace counts as content.
 */
package com.tencent.ysdk.libware.util;

public class StringUtil {

	public static boolean isEmpty(String value) {
		return null == value || 0 == value.length();
	}
}
