/*
 * Runs ApkPatchManager on real bsdiff patches. task() writes an old file and a patch into the
 * cache directory; the patch is made from OLD and NEW by jbsdiff's Diff, or is plain text when
 * corrupt. startPatch runs the task, and the listener writes each state report into the states
 * queue as "id:state:flag", where next() waits up to ten seconds for it. Progress reports look up
 * a one-shot hook by state, so a test can stop a task or start another one at the moment a task
 * reaches that state. setUp clears the singleton, so each test gets a fresh manager and thread
 * pool.
 */
package com.tencent.yybsdk.apkpatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.yybsdk.apkpatch.data.db.PatchTaskHandle;

import io.sigpipe.jbsdiff.Diff;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApkPatchManagerTest {
    private static final byte[] OLD = "classes.dex v1, resources v1, manifest".getBytes();
    private static final byte[] NEW = "classes.dex v2, resources v1, manifest, assets".getBytes();
    private final BlockingQueue<String> states = new LinkedBlockingQueue<String>();
    /**
     * Keyed by state. remove() in onApkPatchProgress makes each hook run only once, at the first
     * progress report of that state.
     */
    private final Map<Integer, Runnable> hooks = new ConcurrentHashMap<Integer, Runnable>();
    private Context context;
    private ApkPatchManager manager;

    @Before
    public void setUp() throws Exception {
        Field instance = ApkPatchManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        context = RuntimeEnvironment.getApplication();
        manager = ApkPatchManager.getInstance();
        manager.init(context);
        manager.setListener(new PatchStateListener() {
            @Override
            public void onApkPatchProgress(PatchTask task, int state, int progress) {
                Runnable hook = hooks.remove(state);
                if (hook != null) {
                    hook.run();
                }
            }

            @Override
            public void onApkPatchState(PatchTask task, int state, int flag, String msg) {
                // Only the id, state and flag are recorded. The message argument is left out of
                // the comparison.
                states.add(task.getTaskId() + ":" + state + ":" + flag);
            }
        });
    }

    private PatchTask task(String id, boolean corrupt) throws Exception {
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        Diff.diff(OLD, NEW, patch);
        // A corrupt patch keeps the real old file but holds text that Diff never produced.
        byte[] patchBytes = corrupt ? "not a bsdiff patch".getBytes() : patch.toByteArray();
        File dir = context.getCacheDir();
        write(new File(dir, id + ".old"), OLD);
        write(new File(dir, id + ".patch"), patchBytes);
        // The test never writes the .new file, so its presence or absence afterwards comes from
        // the manager alone.
        return new PatchTask(id, new File(dir, id + ".old"), new File(dir, id + ".patch"), new File(dir, id + ".new"));
    }

    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    private String next() throws Exception {
        return states.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void patchWritesTheNewFileAndACorruptOneFails() throws Exception {
        PatchTask good = task("good", false);
        manager.startPatch(good);
        assertEquals("good:7:0", next());
        assertArrayEquals(NEW, Files.readAllBytes(good.newFile.toPath()));

        PatchTask bad = task("bad", true);
        manager.startPatch(bad);
        assertEquals("bad:8:" + PatchWorker.ERROR_BAD_PATCH, next());
        // A patch that fails must leave no partial output file behind.
        assertFalse(bad.newFile.exists());
    }

    @Test
    public void pausedTaskRunsAgainOnceResumed() throws Exception {
        PatchTask task = task("p", false);
        // The pause is set by id before any task exists. The following start reports state 4
        // instead of patching. After resumeTask, starting the same task object reaches state 7
        // with flag 0.
        manager.pauseTask("p");
        manager.startPatch(task);
        assertEquals("p:4:0", next());
        manager.resumeTask("p");
        manager.startPatch(task);
        assertEquals("p:7:0", next());
    }

    @Test
    public void stopCancelsAndASecondStartOfARunningIdIsIgnored() throws Exception {
        // The hook stops task s from inside its own running report. The first state the test sees
        // is then 6, not the 7 that an undisturbed task reports.
        hooks.put(PatchStateListener.STATE_RUNNING, () -> manager.getPatchInfo("s").stop());
        manager.startPatch(task("s", false));
        assertEquals("s:6:0", next());

        final PatchTask again = task("r", false);
        // The hook starts a second task with the running id r. Only one report arrives, and the
        // 500 ms poll must stay empty, so the second start reported nothing at all.
        hooks.put(PatchStateListener.STATE_RUNNING, () -> manager.startPatch(again));
        manager.startPatch(task("r", false));
        assertEquals("r:7:0", next());
        assertNull(states.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void startWhileStoppingIsParkedThenReplayed() throws Exception {
        final PatchTask replay = task("w", false);
        // The first hook stops w while it runs. The second hook starts a new w while the first is
        // still stopping. The first report the test sees is the replayed task's 7, and the
        // replay's new file holds NEW.
        hooks.put(PatchStateListener.STATE_RUNNING, () -> manager.getPatchInfo("w").stop());
        hooks.put(PatchStateListener.STATE_STOPPING, () -> manager.startPatch(replay));
        manager.startPatch(task("w", false));
        assertEquals("w:7:0", next());
        assertArrayEquals(NEW, Files.readAllBytes(replay.newFile.toPath()));
    }

    @Test
    public void refusedByThePoolFailsAtOnce() throws Exception {
        Field pool = ApkPatchManager.class.getDeclaredField("threadPool");
        pool.setAccessible(true);
        ((ThreadPoolExecutor) pool.get(manager)).shutdown();
        manager.startPatch(task("x", false));
        // poll() without a timeout means the report with flag -32 must already be queued when
        // startPatch returns, so the refusal is reported on the caller's thread.
        assertEquals("x:8:-32", states.poll());
    }

    @Test
    public void initDeletesFinishedAndExpiredTasks() throws Exception {
        manager.startPatch(task("done", false));
        assertEquals("done:7:0", next());
        PatchTaskHandle handle = new PatchTaskHandle(context);
        handle.setState("running", PatchStateListener.STATE_RUNNING);
        // Adds a row for id old with state 4 and 0 in its third column, written straight into the
        // patch_task table.
        handle.getWritableDatabase().execSQL("INSERT INTO patch_task VALUES (?, ?, ?)", new Object[] {"old", 4, 0L});

        // After this second init, the finished row done and the inserted row old must be gone,
        // leaving only the row for running.
        manager.init(context);
        SQLiteDatabase db = handle.getReadableDatabase();
        Cursor rows = db.rawQuery("SELECT task_id FROM patch_task", null);
        assertEquals(1, rows.getCount());
        rows.moveToFirst();
        assertEquals("running", rows.getString(0));
        rows.close();
    }
}
