/*
 * Keeps one SQLite row per patch task, keyed by task id, holding its last state and the time of
 * that update. setState overwrites the row on each call and deleteFinishedOrExpiredTasks prunes
 * rows, so a task's row always shows its latest state.
 */
package com.tencent.yybsdk.apkpatch.data.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tencent.yybsdk.apkpatch.PatchStateListener;

/**
 * 补丁任务记录（SQLite）：任务 id、状态及其更新时间。
 */
public class PatchTaskHandle extends SQLiteOpenHelper {
    /* 超过此时长未更新的任务视为过期 */
    private static final long EXPIRE_MILLIS = 7L * 24 * 60 * 60 * 1000;

    public PatchTaskHandle(Context context) {
        super(context, "apk_patch.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE patch_task (task_id TEXT PRIMARY KEY, state INTEGER NOT NULL, time INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized void setState(String taskId, int state) {
        ContentValues values = new ContentValues();
        values.put("task_id", taskId);
        values.put("state", state);
        values.put("time", System.currentTimeMillis());
        // CONFLICT_REPLACE turns a second setState for the same id into an overwrite, which
        // refreshes time as well.
        getWritableDatabase().insertWithOnConflict("patch_task", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * @return 删除的任务数
     */
    public synchronized int deleteFinishedOrExpiredTasks() {
        // EXPIRE_MILLIS is 604,800,000 ms, which is seven days. Only SUCCEEDED counts as finished,
        // so failed, paused or cancelled rows stay until their time is more than seven days old.
        return getWritableDatabase().delete("patch_task", "state = ? OR time < ?", new String[] {
                String.valueOf(PatchStateListener.STATE_SUCCEEDED), String.valueOf(System.currentTimeMillis() - EXPIRE_MILLIS)});
    }
}
