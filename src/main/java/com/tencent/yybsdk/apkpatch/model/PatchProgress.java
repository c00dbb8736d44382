/*
 * Shared between the worker that writes progress and any thread that calls stop. Both fields are
 * volatile, so each side sees the other's writes, and stopped never returns to false.
 */
package com.tencent.yybsdk.apkpatch.model;

/**
 * 任务的合成进度（0 到 100）；stop() 要求任务取消。
 */
public class PatchProgress {
    public volatile int progress = 0;
    private volatile boolean stopped = false;

    public void stop() {
        stopped = true;
    }

    public boolean isStopped() {
        return stopped;
    }
}
