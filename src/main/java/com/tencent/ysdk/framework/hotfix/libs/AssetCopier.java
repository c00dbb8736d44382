/*
 * Opens the asset first, so a missing asset throws before the target is deleted. It then streams
 * the asset into the file in 8 KB chunks and closes both streams even on failure.
 */
package com.tencent.ysdk.framework.hotfix.libs;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 将 assets 中的文件复制到指定位置
 */
public class AssetCopier {

	public static void copyAsset(Context context, File file, String assetName) throws IOException {
		InputStream in = context.getAssets().open(assetName);
		// 上次留下的只读副本无法写入，先删除
		file.delete();
		try {
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
