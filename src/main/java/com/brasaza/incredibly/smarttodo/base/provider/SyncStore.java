package com.brasaza.incredibly.smarttodo.base.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brasaza.incredibly.smarttodo.base.model.Sync;

import java.util.ArrayList;
import java.util.List;

/**
 * Queue of local changes that still have to reach the remote store. One row per (id, type): a
 * later change of the same row replaces the earlier entry.
 */
public class SyncStore {

    public interface Columns {
        String NAME = "TABLE_SYNC";
        String ID = "id";
        String OBJECT_ID = "obj_id";
        String UPDATE_TIME = "update_time";
        String TYPE = "type";
        String TASK_ID = "task_id";
        String IS_DELETE = "is_delete";
    }

    private static final String[] PROJECTION = new String[]{Columns.ID, Columns.OBJECT_ID,
            Columns.UPDATE_TIME, Columns.TYPE, Columns.TASK_ID, Columns.IS_DELETE};

    /**
     * The table has no primary key and no unique constraint, so (id, type) stays unique only
     * through updateSafely's query-then-write.
     */
    private static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + Columns.NAME + " ( "
            + Columns.ID + " INTEGER NOT NULL, "
            + Columns.OBJECT_ID + " STRING, "
            + Columns.UPDATE_TIME + " LONG NOT NULL, "
            + Columns.TYPE + " INTEGER NOT NULL, "
            + Columns.TASK_ID + " INTEGER, "
            + Columns.IS_DELETE + " INTEGER NOT NULL);";
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS " + Columns.NAME;

    private static SyncStore sInstance = null;

    public static SyncStore getInstance() {
        if (sInstance == null) {
            synchronized (SyncStore.class) {
                if (sInstance == null) {
                    sInstance = new SyncStore();
                }
            }
        }
        return sInstance;
    }

    /**
     * Upsert keyed on id and type.
     */
    public void updateSafely(Context context, Sync sync) {
        if (sync == null) {
            return;
        }
        SQLiteDatabase db = TodoStore.getWritableDatabase(context);
        // The existence check and the insert or update commit together. If anything throws,
        // setTransactionSuccessful is skipped and endTransaction rolls the write back.
        db.beginTransaction();
        Cursor cursor = null;
        try {
            // The inner try closes the cursor before the transaction ends, even when the query or
            // write throws.
            try {
                ContentValues cv = new ContentValues();
                cv.put(Columns.ID, sync.id);
                cv.put(Columns.OBJECT_ID, sync.objId);
                cv.put(Columns.UPDATE_TIME, sync.updateTime);
                cv.put(Columns.TYPE, sync.type);
                cv.put(Columns.TASK_ID, sync.taskId);
                cv.put(Columns.IS_DELETE, sync.isDelete ? 1 : 0);
                String where = Columns.ID + " = ? AND " + Columns.TYPE + " = ?";
                // Both keys are bound as strings; for example, id 7 becomes "7".
                String[] args = new String[]{"" + sync.id, "" + sync.type};
                // Limit "1", because only whether a match exists matters.
                cursor = db.query(Columns.NAME, PROJECTION, where, args, null, null, null, "1");
                if (cursor != null && cursor.moveToFirst()) {
                    // Rewrites every column, so the latest call wins. A row queued first with
                    // isDelete false and then with isDelete true ends as one entry with is_delete
                    // 1.
                    db.update(Columns.NAME, cv, where, args);
                } else {
                    db.insert(Columns.NAME, null, cv);
                }
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Removes the entry of the same row and type. The objId is not compared: an entry queued
     * before the first upload has none.
     */
    public void delete(Context context, Sync sync) {
        if (sync == null) {
            return;
        }
        deleteBy(context, Columns.ID, sync.type, sync.id);
    }

    public List<Sync> loadAll(Context context) {
        List<Sync> syncs = new ArrayList<>();
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        Cursor cursor = null;
        try {
            // Ordered by update_time ascending, so the oldest change comes first.
            cursor = db.query(Columns.NAME, PROJECTION, null, null, null, null, Columns.UPDATE_TIME);
            while (cursor != null && cursor.moveToNext()) {
                Sync sync = new Sync();
                sync.id = cursor.getInt(0);
                sync.objId = cursor.getString(1);
                sync.updateTime = cursor.getLong(2);
                sync.type = cursor.getInt(3);
                sync.taskId = cursor.getInt(4);
                // updateSafely stores the flag as 1 or 0.
                sync.isDelete = cursor.getInt(5) == 1;
                syncs.add(sync);
            }
        } finally {
            TodoStore.closeCursor(cursor);
        }
        return syncs;
    }

    /**
     * Clears the entries of every type at once.
     */
    public void deleteAll(Context context) {
        TodoStore.getWritableDatabase(context).delete(Columns.NAME, null, null);
    }

    public void deleteTaskById(Context context, int id) {
        deleteBy(context, Columns.ID, Sync.TYPE_TASK, id);
    }

    public void deleteTagById(Context context, int id) {
        deleteBy(context, Columns.ID, Sync.TYPE_TAG, id);
    }

    public void deleteRepeatById(Context context, int id) {
        deleteBy(context, Columns.ID, Sync.TYPE_REPEAT, id);
    }

    public void deleteNotifyById(Context context, int id) {
        deleteBy(context, Columns.ID, Sync.TYPE_NOTIFY, id);
    }

    /**
     * Matches on task_id rather than the entry's own id, so every notify entry of that task goes.
     */
    public void deleteNotifyByTaskId(Context context, int taskId) {
        deleteBy(context, Columns.TASK_ID, Sync.TYPE_NOTIFY, taskId);
    }

    public void deleteReviewById(Context context, int id) {
        deleteBy(context, Columns.ID, Sync.TYPE_REVIEW, id);
    }

    public void deleteReviewByTaskId(Context context, int taskId) {
        deleteBy(context, Columns.TASK_ID, Sync.TYPE_REVIEW, taskId);
    }

    /**
     * column is always one of the Columns constants and is concatenated into the clause. The value
     * and the type are bound as arguments.
     */
    private void deleteBy(Context context, String column, int type, int value) {
        TodoStore.getWritableDatabase(context).delete(Columns.NAME,
                column + " = ? AND " + Columns.TYPE + " = ?", new String[]{"" + value, "" + type});
    }

    void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Only creates the table if it is absent. Existing rows and columns are left as they are.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Drops the table, so every pending entry is lost on a downgrade.
     */
    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE);
        db.execSQL(CREATE_TABLE);
    }
}
