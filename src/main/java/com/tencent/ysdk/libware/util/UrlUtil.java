/*
 * Encodes single values for use in a URL query string.
 */
package com.tencent.ysdk.libware.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtil {

    /**
     * UTF-8 URL 编码，null 为 ""
     */
    public static String encode(String value) {
        if (null == value) {
            return "";
        }
        try {
            // URLEncoder uses form encoding, so a space becomes "+" and "a b&c" becomes "a+b%26c".
            // UTF-8 is always supported on Java, so the checked exception cannot occur and is
            // rethrown unchecked.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
