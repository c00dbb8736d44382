/*
 * Records pause requests as empty marker files named "<taskId>.paused" in a private app directory,
 * so PatchWorker can poll them between steps. pause creates the marker and resume deletes it. init
 * must run first, since the directory is kept in a static field shared by every instance.
 */
package com.tencent.yybsdk.apkpatch;

import android.content.Context;

import com.tencent.yybsdk.apkpatch.log.PatchLog;

import java.io.File;
import java.io.IOException;

/**
 * 在自己的目录中为暂停的任务留下标记文件；合成中的任务见到标记即暂停，恢复时清除标记。
 */
public class PatchFileManager {
    private static final String TAG = "PatchFileManager";
    private static volatile File folder;

    public void init(Context context) {
        folder = context.getDir("apkpatch", Context.MODE_PRIVATE);
    }

    private static File mark(String taskId) {
        return new File(folder, taskId + ".paused");
    }

    public void pause(String taskId) {
        try {
            mark(taskId).createNewFile();
        } catch (IOException e) {
            PatchLog.logError(TAG, "pause " + taskId + " failed: " + e);
        }
    }

    public void resume(String taskId) {
        mark(taskId).delete();
    }

    static boolean isPaused(String taskId) {
        // Before init no directory is known, so every task reads as not paused. A repeated pause
        // leaves the one existing marker in place.
        return folder != null && mark(taskId).exists();
    }
}
