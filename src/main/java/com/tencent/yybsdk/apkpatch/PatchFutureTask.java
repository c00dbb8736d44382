/*
 * Wraps a PatchWorker for the thread pool and links the two both ways, so the worker can flag its
 * own future as stopping.
 */
package com.tencent.yybsdk.apkpatch;

import java.util.concurrent.FutureTask;

/**
 * 线程池中运行的补丁任务；stopping 在其开始暂停或取消时置位。
 */
public class PatchFutureTask extends FutureTask<Void> {
    public final PatchWorker worker;
    public volatile boolean stopping = false;

    public PatchFutureTask(PatchWorker worker) {
        super(worker, null);
        this.worker = worker;
        // The worker dereferences this link when it stops, so it must be wrapped here before it
        // runs.
        worker.future = this;
    }
}
