/*
 * Runs one patch job on a pool thread. It reads the old file and the patch fully into memory,
 * applies them with jbsdiff into a memory buffer, then writes the result in 64 KB chunks. Between
 * steps, report publishes progress and checks for a pause marker or a stop request; when either is
 * set, report calls end itself and run returns. Success, failure and stop all finish through end,
 * which records the state, releases the patch source and notifies the listener.
 */
package com.tencent.yybsdk.apkpatch;

import com.tencent.yybsdk.apkpatch.data.db.PatchTaskHandle;
import com.tencent.yybsdk.apkpatch.log.PatchLog;
import com.tencent.yybsdk.apkpatch.model.PatchProgress;

import io.sigpipe.jbsdiff.Patch;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 合成一个补丁任务：读旧文件与补丁，以 bsdiff 合成，分块写出新文件。每步之间检查暂停与取消。
 */
public class PatchWorker implements Runnable {
    private static final String TAG = "PatchWorker";
    /* 读写失败、补丁损坏的错误码 */
    public static final int ERROR_IO = -1;
    public static final int ERROR_BAD_PATCH = -2;
    private static final int CHUNK = 64 * 1024;

    public final Holder holder;
    private final PatchStateListener listener;
    private final PatchTaskHandle taskHandle;
    /**
     * Set by PatchFutureTask's constructor. report writes its stopping flag, so it must be set
     * before run can reach a stop.
     */
    volatile PatchFutureTask future;

    public PatchWorker(PatchTask task, PatchStateListener listener, PatchTaskHandle taskHandle) {
        this.holder = new Holder(task);
        this.listener = listener;
        this.taskHandle = taskHandle;
    }

    @Override
    public void run() {
        PatchTask task = holder.task;
        OutputStream out = null;
        try {
            // Progress marks are 0 before reading, 20 after reading, 60 after patching, and 60 to
            // 100 while writing. A true return means end has already run, so run only has to
            // leave.
            if (report(0)) {
                return;
            }
            // The whole old file and patch are held in memory, since the bsdiff call takes byte
            // arrays.
            byte[] old = readAll(new FileInputStream(task.oldFile));
            byte[] patch = readAll(task.source.open());
            if (report(20)) {
                return;
            }
            ByteArrayOutputStream patched = new ByteArrayOutputStream();
            Patch.patch(old, patch, patched);
            if (report(60)) {
                return;
            }
            byte[] bytes = patched.toByteArray();
            out = new FileOutputStream(task.newFile);
            for (int written = 0; written < bytes.length; ) {
                int n = Math.min(CHUNK, bytes.length - written);
                out.write(bytes, written, n);
                written += n;
                // Integer arithmetic. For a 204800-byte result, the chunks end at 65536, 131072,
                // 196608 and 204800 bytes, reporting 72, 85, 98 and 100. An empty result skips the
                // loop, so nothing is divided by zero and an empty file is written.
                if (report(60 + 40 * written / bytes.length)) {
                    return;
                }
            }
            // Closed before success is reported, so the data is flushed first. Setting out to null
            // stops the finally block from closing it again.
            out.close();
            out = null;
            end(PatchStateListener.STATE_SUCCEEDED, 0, null);
        } catch (IOException e) {
            // IOException is caught before Exception because it is a subclass. Read and write
            // errors become ERROR_IO, and any other exception, such as one raised while applying
            // the patch, becomes ERROR_BAD_PATCH.
            end(PatchStateListener.STATE_FAILED, ERROR_IO, e.toString());
        } catch (Exception e) {
            end(PatchStateListener.STATE_FAILED, ERROR_BAD_PATCH, e.toString());
        } finally {
            // out is still set here only after an early return or a failure while writing. By then
            // end has already deleted the new file.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    PatchLog.logWarn(TAG, "close " + task.newFile + ": " + e);
                }
            }
        }
    }

    /**
     * 报告进度；任务被要求暂停或取消时转入停止并结束任务。
     *
     * @return 任务是否已停止
     */
    private boolean report(int progress) {
        PatchTask task = holder.task;
        // Progress is stored even when stopping, so holder.info shows where the job halted.
        holder.info.progress = progress;
        boolean paused = PatchFileManager.isPaused(task.getTaskId());
        // A stop request and a pause marker both halt the job. When both are set, the stop wins
        // and the job ends as CANCELLED rather than PAUSED.
        if (!paused && !holder.info.isStopped()) {
            // The database row is switched to RUNNING only once, at the first mark.
            if (progress == 0) {
                taskHandle.setState(task.getTaskId(), PatchStateListener.STATE_RUNNING);
            }
            PatchLog.logInfo(TAG, task.getTaskId() + " progress " + progress);
            listener.onApkPatchProgress(task, PatchStateListener.STATE_RUNNING, progress);
            return false;
        }
        future.stopping = true;
        listener.onApkPatchProgress(task, PatchStateListener.STATE_STOPPING, progress);
        end(holder.info.isStopped() ? PatchStateListener.STATE_CANCELLED : PatchStateListener.STATE_PAUSED, 0, null);
        return true;
    }

    /**
     * 结束任务：非成功时删除未写完的新文件，记录状态，释放补丁来源，再回调。
     */
    private void end(int state, int flag, String msg) {
        PatchTask task = holder.task;
        // Every end other than success removes the partial output, a pause included, so no output
        // of an unfinished run is left behind.
        if (state != PatchStateListener.STATE_SUCCEEDED) {
            task.newFile.delete();
        }
        taskHandle.setState(task.getTaskId(), state);
        try {
            task.source.close();
        } catch (IOException e) {
            PatchLog.logWarn(TAG, "close source of " + task.getTaskId() + ": " + e);
        }
        // The listener is called last, after the database row and the patch source are settled.
        listener.onApkPatchState(task, state, flag, msg);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The stream is closed in every case, including when a read throws.
            byte[] buffer = new byte[CHUNK];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * 任务与其进度。
     */
    public static class Holder {
        public final PatchTask task;
        /**
         * stop() on this object cancels the job at its next report.
         */
        public final PatchProgress info = new PatchProgress();

        Holder(PatchTask task) {
            this.task = task;
        }
    }
}
