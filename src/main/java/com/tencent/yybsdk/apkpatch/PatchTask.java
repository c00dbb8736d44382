/*
 * Describes one patch job by its id and three files. The patch file is wrapped in a Source, which
 * PatchWorker opens to read the patch and closes when the job ends.
 */
package com.tencent.yybsdk.apkpatch;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 一个补丁任务：以补丁（bsdiff 格式）作用于旧文件，写出新文件。
 */
public class PatchTask {
    public final Source source;
    public final File oldFile;
    public final File newFile;

    public PatchTask(String taskId, File oldFile, File patchFile, File newFile) {
        this.source = new Source(taskId, patchFile);
        this.oldFile = oldFile;
        this.newFile = newFile;
    }

    public String getTaskId() {
        return source.getTaskId();
    }

    @Override
    public String toString() {
        return "PatchTask{" + getTaskId() + ": " + oldFile + " + " + source.patchFile + " -> " + newFile + "}";
    }

    /**
     * 任务的补丁来源，每次合成时打开，close() 释放。
     */
    public static class Source implements Closeable {
        private final String taskId;
        private final File patchFile;
        private InputStream in;

        Source(String taskId, File patchFile) {
            this.taskId = taskId;
            this.patchFile = patchFile;
        }

        public String getTaskId() {
            return taskId;
        }

        /**
         * open and close lock on the same Source, so the in field is replaced and cleared one call
         * at a time.
         */
        synchronized InputStream open() throws IOException {
            // Closing any earlier stream first means a rerun of the same task does not leave the
            // previous handle open.
            close();
            in = new FileInputStream(patchFile);
            return in;
        }

        @Override
        public synchronized void close() throws IOException {
            // Clearing the field after closing makes a second close do nothing.
            if (in != null) {
                in.close();
                in = null;
            }
        }
    }
}
