/*
 * Base64-decodes the signature with the default flags and reads the bytes back as UTF-8 text.
 */
package com.tencent.ysdk.framework.hotfix.libs;

import android.util.Base64;

import java.nio.charset.Charset;

/**
 * 下发的文件签名是文件 MD5（十六进制文本）的 Base64 编码，解码得到 MD5。
 */
public class SignatureDecoder {

	public static String decode(String signature) {
		return new String(Base64.decode(signature, Base64.DEFAULT), Charset.forName("UTF-8"));
	}
}
