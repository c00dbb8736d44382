/*
 * Thread pool for patch jobs. It adds nothing to ThreadPoolExecutor, so the core and maximum
 * sizes, keep-alive and queue behave as that class defines.
 */
package com.tencent.yybsdk.apkpatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 执行补丁任务的线程池。
 */
public class PatchThreadPool extends ThreadPoolExecutor {

    public PatchThreadPool(int core, int max, long keepAlive, TimeUnit unit, BlockingQueue<Runnable> queue) {
        super(core, max, keepAlive, unit, queue);
    }
}
