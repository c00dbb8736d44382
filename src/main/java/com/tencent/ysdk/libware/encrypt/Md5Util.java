/*
 * Computes MD5 digests of a file's contents or of a string's UTF-8 bytes. Both public methods take
 * a fresh MessageDigest from newDigest and share toHex for the text form, which is always 32
 * characters for the 16-byte result.
 */
package com.tencent.ysdk.libware.encrypt;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 的十六进制小写文本
 */
public class Md5Util {

	/**
	 * Reads the file in 8 KB blocks, so a large file is never held in memory whole. The stream is
	 * closed even when a read fails, and that IOException still reaches the caller.
	 */
	public static String getFileMd5(File file) throws IOException {
		MessageDigest digest = newDigest();
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				digest.update(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		return toHex(digest.digest());
	}

	public static String getMd5(String text) {
		try {
			return toHex(newDigest().digest(text.getBytes("UTF-8")));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static MessageDigest newDigest() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Masking with 0xff turns a negative byte into 0 to 255, and %02x pads it to two
			// digits, so -1 gives "ff" and 5 gives "05".
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}
}
