/*
 * Callback contract between PatchWorker and its client. Progress calls carry RUNNING or STOPPING
 * with a percentage from 0 to 100, and a state call reports how the task ended, with a flag of 0
 * except on failure.
 */
package com.tencent.yybsdk.apkpatch;

/**
 * 补丁任务的进度与状态回调。
 */
public interface PatchStateListener {
    /* 进度中的状态：合成中、正在暂停或取消 */
    int STATE_RUNNING = 3;
    int STATE_STOPPING = 5;
    /* 结束状态 */
    int STATE_PAUSED = 4;
    int STATE_CANCELLED = 6;
    int STATE_SUCCEEDED = 7;
    int STATE_FAILED = 8;

    void onApkPatchProgress(PatchTask task, int state, int progress);

    /**
     * @param flag 失败时为负的错误码，否则为 0
     */
    void onApkPatchState(PatchTask task, int state, int flag, String msg);
}
