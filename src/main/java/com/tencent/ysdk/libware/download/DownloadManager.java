/*
 * One shared instance runs downloads one at a time on a single worker thread, in the order they
 * were submitted. Each download is written to path plus .part and renamed to path only when its
 * MD5 matches, ignoring case. Otherwise the part file is deleted and the Future gives false.
 */
package com.tencent.ysdk.libware.download;

import com.tencent.ysdk.libware.encrypt.Md5Util;
import com.tencent.ysdk.libware.file.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 后台逐个下载文件，MD5 与给定值相符才保留。
 */
public class DownloadManager {
	private static final DownloadManager instance = new DownloadManager();
	private final ExecutorService executor = Executors.newSingleThreadExecutor();

	public static DownloadManager getInstance() {
		return instance;
	}

	/**
	 * @return 下载结束后给出文件是否保留
	 */
	public Future<Boolean> download(final URL url, final String path, final String md5) {
		return executor.submit(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				File file = new File(path);
				// Writing to a side file means a half-written or mismatched file never appears at
				// path.
				File part = new File(path + ".part");
				try {
					InputStream in = url.openStream();
					try {
						OutputStream out = new FileOutputStream(part);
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
					String fileMd5 = Md5Util.getFileMd5(part);
					// If the rename fails, the checked file is dropped as well and false is
					// returned.
					if (fileMd5.equalsIgnoreCase(md5) && part.renameTo(file)) {
						Logger.debug("YSDK Download", "downloaded " + url + " to " + path);
						return true;
					}
					Logger.warn("YSDK Download", "md5 mismatch, dropped " + url + ": " + fileMd5);
				} catch (Exception e) {
					Logger.error("YSDK Download", "download failed " + url + ": " + e);
				}
				// Reached after a mismatch, a failed rename or any exception, so no part file is
				// left behind.
				part.delete();
				return false;
			}
		});
	}
}
