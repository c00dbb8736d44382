/*
 * Runs APK patch tasks on a pool of three threads, tracks them by task id and forwards their
 * progress and state to one outer listener. startPatch wraps a task in a PatchWorker and a
 * PatchFutureTask and records it in runningTasks. The worker reports back through this class's
 * PatchStateListener methods, which remove the entry when the task ends, pauses or is cancelled. A
 * start for an id whose task is still stopping is parked in waitingTasks and launched once the old
 * task reports pause or cancel. init is expected to run before startPatch, because it creates the
 * PatchTaskHandle passed to every worker; until it runs, workers receive null.
 */
package com.tencent.yybsdk.apkpatch;

import android.content.Context;
import android.text.TextUtils;

import com.tencent.yybsdk.apkpatch.data.db.PatchTaskHandle;
import com.tencent.yybsdk.apkpatch.log.PatchLog;
import com.tencent.yybsdk.apkpatch.model.PatchProgress;

import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

public class ApkPatchManager implements PatchStateListener {
    private static final String TAG = "s";
    private static ApkPatchManager instance;
    private Context context;
    private PatchStateListener listener;
    /**
     * Holds at most one parked start per task id, waiting for the running task with that id to
     * stop.
     */
    private final ConcurrentHashMap<String, PatchTask> waitingTasks = new ConcurrentHashMap<>();
    /**
     * Maps each task id to its submitted future task; an id present here blocks a second start for
     * the same id.
     */
    private final ConcurrentHashMap<String, PatchFutureTask> runningTasks = new ConcurrentHashMap<>();
    /**
     * Core and maximum size are both 3 and the queue is unbounded, so a fourth concurrent task
     * waits in the queue instead of starting a new thread.
     */
    private PatchThreadPool threadPool = new PatchThreadPool(3, 3, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    private PatchFileManager fileManager = new PatchFileManager();
    private PatchTaskHandle taskHandle;

    private ApkPatchManager() {
    }

    /**
     * Creates the single instance on the first call and returns that same instance afterwards.
     */
    public static ApkPatchManager getInstance() {
        if (instance == null) {
            instance = new ApkPatchManager();
            PatchLog.logDebug(TAG, "this: " + instance);
        }
        return instance;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setListener(PatchStateListener patchStateListener) {
        this.listener = patchStateListener;
    }

    /**
     * Synchronized so that two starts cannot both find the id absent and both submit a worker; the
     * lookup and the put happen under one lock.
     */
    public synchronized void startPatch(PatchTask patchTask) {
        if (patchTask == null) {
            PatchLog.logError(TAG, "startPatch param task == null");
            return;
        }
        PatchLog.logDebug(TAG, "startPatch called with param " + patchTask.toString());
        boolean postTaskSuccess = false;
        // There are three cases. A free id is submitted. An id that is running and stopping gets a
        // stop request, and the new task is parked. An id that is running normally only logs a
        // warning, and the new task's source is closed below.
        PatchFutureTask task = this.runningTasks.get(patchTask.getTaskId());
        if (task != null) {
            if (task.stopping) {
                PatchLog.logDebug(TAG, "waiting last Task for stopping");
                getPatchInfo(patchTask.getTaskId()).stop();
                // putIfAbsent keeps the first parked request, so repeated starts while stopping do
                // not replace it; a dropped one releases its source below.
                postTaskSuccess = this.waitingTasks.putIfAbsent(patchTask.getTaskId(), patchTask) == null;
            } else {
                PatchLog.logWarn(TAG, "Task has existed1");
            }
        } else {
            PatchWorker worker = new PatchWorker(patchTask, this, this.taskHandle);
            PatchFutureTask patchFutureTask = new PatchFutureTask(worker);
            // The entry is put before execute, so a worker that finishes quickly still finds an
            // entry to remove; if the entry were put afterwards, a stale entry could block later
            // starts.
            this.runningTasks.put(patchTask.getTaskId(), patchFutureTask);
            try {
                this.threadPool.execute(patchFutureTask);
                postTaskSuccess = true;
            } catch (RejectedExecutionException e) {
                PatchLog.logError(TAG, "mApkPatchThreadPool is full.");
                this.runningTasks.remove(patchTask.getTaskId());
                // A rejected task is removed again and reported as failed with flag -32.
                this.listener.onApkPatchState(patchTask, STATE_FAILED, -32, null);
            }
        }
        // A task that was neither queued nor started releases its source.
        if (!postTaskSuccess) {
            try {
                patchTask.source.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onApkPatchProgress(PatchTask task, int state, int taskProgress) {
        if (this.listener != null) {
            this.listener.onApkPatchProgress(task, state, taskProgress);
        }
    }

    @Override
    public void onApkPatchState(PatchTask patchTask, int state, int flag, String msg) {
        PatchLog.logDebug(TAG, "onApkPatchState, state = " + state + " errorCode = " + flag + " errorMsg = " + msg + "\n task = " + patchTask.toString());
        // Success and failure end the task, pause and cancel stop it; any other state is dropped
        // here and not forwarded.
        if (state == STATE_SUCCEEDED || state == STATE_FAILED) {
            PatchLog.logInfo(TAG, "remove future task from mApkFutureTaskMap as the task end");
            this.runningTasks.remove(patchTask.source.getTaskId());
            if (this.listener == null) {
                return;
            }
        } else if (state == STATE_PAUSED || state == STATE_CANCELLED) {
            PatchLog.logInfo(TAG, "remove future task from mApkFutureTaskMap as the task pause|cancel");
            this.runningTasks.remove(patchTask.source.getTaskId());
            // If a start is parked for this id, that start is launched and the pause or cancel
            // state is not forwarded to the outer listener. startPatch re-enters on the same
            // thread, so its lock is taken again here.
            PatchTask waitingTask = this.waitingTasks.get(patchTask.source.getTaskId());
            if (waitingTask != null) {
                PatchLog.logDebug(TAG, "start a waiting task");
                this.waitingTasks.remove(patchTask.source.getTaskId());
                startPatch(waitingTask);
                return;
            }
            if (this.listener == null) {
                return;
            }
        } else {
            return;
        }
        this.listener.onApkPatchState(patchTask, state, flag, msg);
    }

    public void pauseTask(String task) {
        // Pause and resume go to the file manager by task id and do not touch runningTasks or the
        // thread pool.
        this.fileManager.pause(task);
    }

    public void resumeTask(String task) {
        this.fileManager.resume(task);
    }

    public void setLogFlags(boolean debug, boolean trace) {
        // These are static flags on PatchLog, so they change logging for every patch task, not
        // just this manager's.
        PatchLog.debug = debug;
        PatchLog.trace = trace;
    }

    public Context getContext() {
        return this.context;
    }

    /**
     * Stores the context, initializes the file manager with it, creates the task handle and
     * deletes finished or expired task records, logging the result of that deletion.
     */
    public void init(Context context) {
        setContext(context);
        this.fileManager.init(this.context);
        this.taskHandle = new PatchTaskHandle(this.context);
        PatchLog.logDebug(TAG, "delete finished or expired apk patch task, result = " + this.taskHandle.deleteFinishedOrExpiredTasks());
    }

    public PatchProgress getPatchInfo(String taskID) {
        PatchFutureTask pft;
        // Returns null for a null or empty id, or for an id with no running task; otherwise it
        // returns the running worker's holder info.
        if (TextUtils.isEmpty(taskID) || (pft = this.runningTasks.get(taskID)) == null) {
            return null;
        }
        return pft.worker.holder.info;
    }
}
