package com.brasaza.incredibly.smarttodo.base.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.brasaza.incredibly.smarttodo.base.model.Sync;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.model.User;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

public class TaskStore {

    /**
     * Created lazily by getInstance and stays null until the first call.
     */
    private static TaskStore sInstance = null;

    /**
     * This column order fixes cursor indices: getTask reads index 0 as ID through index 15 as
     * REPEAT_ID, so adding or moving a column means changing both together. It differs from the
     * order in CREATE_TABLE, which does not matter because every full-row query names these
     * columns explicitly.
     */
    private final static String[] PROJECTION = {
            Columns.ID, Columns.OBJ_ID, Columns.IMPORTANT, Columns.HARD, Columns.CONTENT, Columns.TAG_ID, Columns.COMMENT,
            Columns.STATE, Columns.MAX_STATE, Columns.COUNT_DOWN, Columns.DURATION,
            Columns.EXECUTE_AT, Columns.DEATLINE, Columns.CREATE_AT, Columns.UPDATE_AT, Columns.REPEAT_ID
    };

    /**
     * Built once in the static block below and reused by onCreate, onUpgrade and onDowngrade.
     */
    private static String CREATE_TABLE, DROP_TABLE;

    static {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(Columns.NAME).append(" ( ");

        // ID has no PRIMARY KEY or UNIQUE constraint and is written from task.id, so one row per
        // ID holds only while writes go through the existence check in updateSafely.
        builder.append(Columns.ID).append(" INTEGER NOT NULL, ");
        builder.append(Columns.OBJ_ID).append(" STRING, ");
        builder.append(Columns.IMPORTANT).append(" INTEGER NOT NULL, ");
        builder.append(Columns.HARD).append(" INTEGER NOT NULL, ");
        builder.append(Columns.CONTENT).append(" STRING NOT NULL, ");
        builder.append(Columns.TAG_ID).append(" INTEGER, ");
        builder.append(Columns.COMMENT).append(" STRING, ");
        builder.append(Columns.CREATE_AT).append(" LONG NOT NULL,");
        builder.append(Columns.UPDATE_AT).append(" LONG NOT NULL,");
        builder.append(Columns.STATE).append(" INTEGER NOT NULL,");
        builder.append(Columns.MAX_STATE).append(" INTEGER NOT NULL,");
        builder.append(Columns.COUNT_DOWN).append(" LONG,");
        builder.append(Columns.DURATION).append(" LONG,");
        builder.append(Columns.EXECUTE_AT).append(" LONG, ");
        builder.append(Columns.REPEAT_ID).append(" INTEGER, ");
        builder.append(Columns.DEATLINE).append(" LONG); ");
        CREATE_TABLE = builder.toString();

        builder = new StringBuilder();
        // IF EXISTS lets onDowngrade run even when the table was never created.
        builder.append("DROP TABLE IF EXISTS ").append(Columns.NAME);
        DROP_TABLE = builder.toString();

    }


    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building an instance.
     */
    public static TaskStore getInstance() {
        if (sInstance == null) {
            synchronized (TaskStore.class) {
                if (sInstance == null) {
                    sInstance = new TaskStore();
                }
            }
        }
        return sInstance;
    }

    /**
     * Removes every row with this ID in one transaction; an ID with no row deletes nothing and
     * does not throw.
     */
    public void deleteById(Context context, long id) {
        SQLiteDatabase db = TodoStore.getWritableDatabase(context);
        db.beginTransaction();
        try {
            db.delete(Columns.NAME, "ID = ?", new String[]{id + ""});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Each task is deleted in its own transaction, so a failure partway leaves the earlier tasks
     * already removed; an empty list does nothing.
     */
    public void delete(Context context, List<Task> tasks) {
        for (Task task : tasks) {
            deleteById(context, task.id);
        }
    }

    /**
     * Insert-or-update keyed on task.id. A null task is ignored; otherwise the row is looked up
     * and either overwritten with every field or inserted, all in one transaction.
     */
    public void updateSafely(Context context, Task task) {

        if (task != null) {
            SQLiteDatabase db = TodoStore.getWritableDatabase(context);
            db.beginTransaction();
            try {
                Cursor cursor = null;
                ContentValues values = getContentValues(task);
                try {
                    // Only the ID column is fetched because the query just tests whether a row
                    // exists.
                    cursor = db.query(Columns.NAME, new String[]{Columns.ID}, "ID =?", new String[]{task.id + ""}, null, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        // Existing row found: every column, ID included, is replaced by the task's
                        // current values.
                        db.update(Columns.NAME, values, "ID =?", new String[]{task.id + ""});
                    } else {
                        db.insert(Columns.NAME, null, values);
                    }
                } finally {
                    TodoStore.closeCursor(cursor);
                }
                // Marked successful only after the write, so an exception from query, update or
                // insert makes endTransaction roll back.
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * 从已存在的Tag中载入Tasks
     */
    public List<Task> loadByTag(Context context, long tagId) {
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        try {
            Cursor cursor = null;
            List<Task> tasks;
            try {
                // Matches TAG_ID exactly, so untagged tasks and other tags are left out. No ORDER
                // BY is given, so row order is whatever SQLite returns. An unknown tag yields an
                // empty list, not null.
                cursor = db.query(
                        Columns.NAME, PROJECTION, Columns.TAG_ID + " = ? ", new String[]{tagId + ""},
                        null, null, null, null);
                tasks = getTasksFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
            return tasks;
        } finally {
            db.endTransaction();
        }
    }


    public Task loadTaskByRepeatId(Context context, long repeatId) {
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        try {
            Cursor cursor = null;
            Task task;
            try {
                // Start of today in the default time zone, from Joda-Time; both time tests below
                // compare strictly against it.
                long todayMillis = DateTime.now().withTimeAtStartOfDay().getMillis();

                // Picks a task of this repeat group that is dated before today: either EXECUTE_AT
                // is positive and earlier than midnight, or EXECUTE_AT is negative and the task
                // was created before midnight. A row with EXECUTE_AT 0 matches neither branch.
                // Ordered by UPDATE_AT ascending with limit 1, so the least recently updated match
                // wins. Example: with midnight at 1000, EXECUTE_AT 900 qualifies, but EXECUTE_AT
                // -1 with CREATE_AT 1200 does not.
                cursor = db.query(
                        Columns.NAME, PROJECTION,
                        Columns.REPEAT_ID + " =? and (" +
                                "(" + Columns.EXECUTE_AT + " > 0 and " + Columns.EXECUTE_AT + " < ?) or " +
                                "(" + Columns.EXECUTE_AT + " < 0 and " + Columns.CREATE_AT + " < ?))",
                        new String[]{repeatId + "", todayMillis + "", todayMillis + ""},
                        null, null, Columns.UPDATE_AT, "1");
                // Null when no earlier task of this repeat group exists.
                task = getTaskFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
            return task;
        } finally {
            db.endTransaction();
        }

    }


    public Task loadTaskById(Context context, long taskId) {
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        try {
            Cursor cursor = null;
            Task task;
            try {
                // ORDER BY CREATE_AT with LIMIT 1 picks the oldest-created row if several share
                // this ID; null if none match.
                cursor = db.query(
                        Columns.NAME, PROJECTION, Columns.ID + " =? ", new String[]{taskId + ""}, null, null, Columns.CREATE_AT, "1");
                task = getTaskFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
            return task;
        } finally {
            db.endTransaction();
        }
    }

    public List<Task> loadTasksByContent(Context context, String keyword) {
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        try {
            Cursor cursor = null;
            List<Task> tasks;
            try {
                // The keyword is wrapped in % on both sides for a substring match, so a % or _
                // inside it acts as a wildcard, and a null keyword becomes the literal text null.
                // SQLite LIKE ignores ASCII case by default. Results are sorted by CREATE_AT
                // ascending and capped at 10 rows.
                cursor = db.query(
                        Columns.NAME, PROJECTION, Columns.CONTENT + " like ?",
                        new String[]{"%" + keyword + "%"}, null, null, Columns.CREATE_AT, "10");
                tasks = getTasksFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
            return tasks;
        } finally {
            db.endTransaction();
        }
    }


    public String loadContentById(Context context, long id) {
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        try {
            Cursor cursor = null;
            // Stays null when no row has this ID.
            String content = null;
            try {
                cursor = db.query(Columns.NAME, new String[]{Columns.CONTENT}, Columns.ID + " = ?", new String[]{id + ""}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst())
                    content = cursor.getString(0);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
            return content;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * 根据时间条件，获取当前已安排的所有任务
     */
    public List<Task> loadAllByTime(Context ctx, long start, long end) {
        SQLiteDatabase db = TodoStore.getReadableDatabase(ctx);
        db.beginTransaction();

        try {
            // These fill the four placeholders in order: start and end bound EXECUTE_AT in the
            // first group, then start and end bound DEATLINE in the second.
            String[] selectionArgs = {
                    start + "", end + "", start + "", end + ""
            };
            Cursor cursor = null;
            List<Task> tasks;
            try {
                // A task is selected if its EXECUTE_AT lies strictly between start and end, or if
                // EXECUTE_AT is negative and its deadline lies strictly between them. Example:
                // start 100 and end 200 keeps EXECUTE_AT 150 and keeps EXECUTE_AT -1 with DEATLINE
                // 150. It drops EXECUTE_AT 100, since the bounds are exclusive, and drops
                // EXECUTE_AT 0 with DEATLINE 150, since 0 fits neither group.
                StringBuilder builder = new StringBuilder();
                builder.append("(");
                builder.append(Columns.EXECUTE_AT).append(" > ?");
                builder.append(" and ");//开始时间在范围内
                builder.append(Columns.EXECUTE_AT).append(" < ?");
                builder.append(") or (");//截止时间在范围内
                builder.append(Columns.EXECUTE_AT).append(" < 0");
                builder.append(" and ");
                builder.append(Columns.DEATLINE).append(" > ?");
                builder.append(" and ");
                builder.append(Columns.DEATLINE).append(" < ?");
                builder.append(")");

                cursor = db.query(
                        Columns.NAME, PROJECTION, builder.toString(), selectionArgs, null, null, null, null);
                tasks = getTasksFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
            return tasks;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Walks every row from the first and builds one Task per row; a null or empty cursor gives an
     * empty list.
     */
    private List<Task> getTasksFromCursor(Cursor cursor) {
        List<Task> tasks = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Task task = getTask(cursor);
                tasks.add(task);
            } while (cursor.moveToNext());
        }
        return tasks;
    }

    /**
     * Reloads only countDownAt and duration from the stored row into the given object. Other
     * fields are left alone, and nothing changes if the task is null or has no row.
     */
    public void refreshTiming(Context context, Task item) {
        if (item != null) {
            SQLiteDatabase db = TodoStore.getReadableDatabase(context);
            db.beginTransaction();
            try {
                Cursor cursor = null;
                try {
                    cursor = db.query(
                            Columns.NAME, new String[]{Columns.COUNT_DOWN, Columns.DURATION}, Columns.ID + " =?",
                            new String[]{item.id + ""}, null, null, null, "1");
                    if (cursor != null && cursor.moveToFirst()) {
                        item.countDownAt = cursor.getLong(0);
                        item.duration = cursor.getLong(1);
                    }
                } finally {
                    TodoStore.closeCursor(cursor);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Copies the stored OBJ_ID onto the task, so a caller holding an older copy, as deleteRemote
     * does, sees the remote id written back after a save.
     */
    public void refreshObjId(Context context, Task task) {
        if (task != null) {
            SQLiteDatabase db = TodoStore.getReadableDatabase(context);
            db.beginTransaction();
            try {
                Cursor cursor = null;
                try {
                    cursor = db.query(Columns.NAME, new String[]{Columns.OBJ_ID}, Columns.ID + " =?",
                            new String[]{task.id + ""}, null, null, null, "1");
                    if (cursor != null && cursor.moveToFirst()) {
                        task.setObjectId(cursor.getString(0));
                    }
                } finally {
                    TodoStore.closeCursor(cursor);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns the first row as a Task, or null for a null or empty cursor.
     */
    private Task getTaskFromCursor(Cursor cursor) {
        Task task = null;
        if (cursor != null && cursor.moveToFirst()) {
            task = getTask(cursor);
        }
        return task;
    }

    /**
     * Indices follow PROJECTION. IMPORTANT and HARD are stored as integers and read back as true
     * for any non-zero value.
     */
    private Task getTask(Cursor cursor) {
        Task task = new Task();
        task.id = cursor.getInt(0);
        task.setObjectId(cursor.getString(1));
        task.important = cursor.getInt(2) != 0;
        task.hard = cursor.getInt(3) != 0;
        task.content = cursor.getString(4);
        task.tagId = cursor.getInt(5);
        task.comment = cursor.getString(6);
        task.state = cursor.getInt(7);
        task.maxState = cursor.getInt(8);
        task.countDownAt = cursor.getLong(9);
        task.duration = cursor.getLong(10);
        task.executeAt = cursor.getLong(11);
        task.deadline = cursor.getLong(12);
        task.createAt = cursor.getLong(13);
        task.updateAt = cursor.getLong(14);
        task.repeatId = cursor.getInt(15);
        return task;
    }

    /**
     * Includes ID, so an insert through updateSafely keeps the task's own id instead of letting
     * SQLite choose one. Booleans go in as Boolean entries and come back through the non-zero
     * checks in getTask.
     */
    private ContentValues getContentValues(Task task) {
        ContentValues values = new ContentValues();
        values.put(Columns.ID, task.id);
        values.put(Columns.OBJ_ID, task.getObjectId());
        values.put(Columns.IMPORTANT, task.important);
        values.put(Columns.HARD, task.hard);
        values.put(Columns.CONTENT, task.content);
        values.put(Columns.TAG_ID, task.tagId);
        values.put(Columns.COMMENT, task.comment);
        values.put(Columns.STATE, task.state);
        values.put(Columns.MAX_STATE, task.maxState);
        values.put(Columns.COUNT_DOWN, task.countDownAt);
        values.put(Columns.DURATION, task.duration);
        values.put(Columns.EXECUTE_AT, task.executeAt);
        values.put(Columns.DEATLINE, task.deadline);
        values.put(Columns.CREATE_AT, task.createAt);
        values.put(Columns.UPDATE_AT, task.updateAt);
        values.put(Columns.REPEAT_ID, task.repeatId);
        return values;
    }


    /**
     * Builds the pending-sync record for a task. Both id and taskId take task.id, the object id is
     * copied as it stands and may be empty, and updateTime is the current wall-clock time in
     * milliseconds.
     */
    public static Sync getSync(Task task, boolean isDelete) {
        Sync sync = new Sync();
        sync.objId = task.getObjectId();
        sync.id = task.id;
        sync.taskId = task.id;
        // sync type for tasks
        sync.type = Sync.TYPE_TASK;
        sync.updateTime = System.currentTimeMillis();
        sync.isDelete = isDelete;
        return sync;
    }

    public void pushRemote(final Context context, final Task task) {
        if (task != null) {
            // Created up front so every branch, including the asynchronous callbacks, refers to
            // the same record.
            final Sync sync = getSync(task, false);
            User user = User.getCurrentUser(User.class);
            // No logged-in user: nothing is sent, and the task is recorded for a later sync.
            if (user == null) {
                SyncStore.getInstance().updateSafely(context, sync);
            } else {
                task.user = user;
                final String objId = task.getObjectId();
                // An empty object id means the task was never saved remotely, so it is created
                // there; otherwise the existing remote object is updated.
                if (TextUtils.isEmpty(objId)) {
                    task.save(new SaveListener<String>() {
                        @Override
                        public void done(String objectId, BmobException e) {
                            if (e != null) {
                                SyncStore.getInstance().updateSafely(context, sync);
                            } else {
                                // The id assigned by the server is written back to the local row,
                                // so later pushes take the update branch and deleteRemote can find
                                // it.
                                task.setObjectId(objectId);
                                TaskStore.this.updateSafely(context, task);
                                SyncStore.getInstance().delete(context, sync);
                            }
                        }
                    });
                } else {
                    task.update(objId, new UpdateListener() {
                        @Override
                        public void done(BmobException e) {
                            // A failed update keeps the sync record stored; a successful one
                            // removes it.
                            if (e != null) {
                                SyncStore.getInstance().updateSafely(context, sync);
                            } else {
                                SyncStore.getInstance().delete(context, sync);
                            }
                        }
                    });
                }
            }
        }
    }

    public void deleteRemote(final Context context, final Task task) {
        if (task != null) {
            // Reloads OBJ_ID first because the task passed in may not carry the id set by an
            // earlier asynchronous save.
            refreshObjId(context, task);
            final String objId = task.getObjectId();
            final Sync sync = getSync(task, true);
            if (TextUtils.isEmpty(objId)) {
                //未曾远程保存
                SyncStore.getInstance().delete(context, sync);
                deleteById(context, task.id);
            } else {
                // The remote delete runs asynchronously, and the local row is removed only inside
                // the callback, after the result is known.
                task.delete(objId, new UpdateListener() {
                    @Override
                    public void done(BmobException e) {
                        if (e != null) {
                            // This record has isDelete set, so a failed remote delete stays
                            // recorded even though the local row is removed below.
                            SyncStore.getInstance().updateSafely(context, sync);
                        } else {
                            //远程删除成功，同步操作
                            SyncStore.getInstance().delete(context, sync);
                        }
                        // Runs on both success and failure.
                        TaskStore.this.deleteById(context, task.id);
                    }
                });
            }
        }
    }

    /**
     * Counts rows with this REPEAT_ID using the cursor's row count; returns 0 when none match.
     */
    public int getCountByRepeatId(Context context, int id) {
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        try {
            Cursor cursor = null;
            int sum = 0;
            try {
                cursor = db.query(Columns.NAME, new String[]{Columns.ID}, Columns.REPEAT_ID + " = ?",
                        new String[]{"" + id}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    sum = cursor.getCount();
                }
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
            return sum;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Returns a Pair of (tasks with STATE of at least 1, all tasks) for the tag, in that order.
     * For example, states 0, 1 and 2 give (2, 3). The tag must not be null because tag.id is read
     * directly.
     */
    public Pair<Integer,Integer> getCountByTag(Context context, Tag tag) {
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        try {
            Cursor cursor = null;
            int sum = 0;
            int checkedSum = 0;
            try {
                cursor = db.query(Columns.NAME, new String[]{Columns.STATE},
                        Columns.TAG_ID + " =?", new String[]{tag.id + ""},
                        null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    sum = cursor.getCount();
                    do {
                        int state = cursor.getInt(0);
                        if (state >= 1) {
                            checkedSum++;
                        }
                    } while (cursor.moveToNext());
                }
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
            return new Pair<>(checkedSum, sum);
        } finally {
            db.endTransaction();
        }
    }

    public void deleteByTag(Context context, int tagId) {
        SQLiteDatabase db = TodoStore.getInstance(context).getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(Columns.NAME, Columns.TAG_ID + " = ?", new String[]{tagId + ""});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Table and column names; PROJECTION, CREATE_TABLE and getContentValues all refer to these, so
     * a renamed column changes everywhere at once.
     */
    public interface Columns {

        String NAME = "TABLE_TASK";

        String ID = "ID";
        String OBJ_ID = "OBJ_ID";
        String IMPORTANT = "IMPORTANT";
        String HARD = "HARD";
        String CONTENT = "CONTENT";
        String TAG_ID = "TAG_ID";
        String COMMENT = "COMMENT";
        String STATE = "STATE";
        String MAX_STATE = "MAX_STATE";
        String COUNT_DOWN = "COUNT_DOWN";
        String DURATION = "DURATION";
        String EXECUTE_AT = "EXECUTE_AT";
        String DEATLINE = "DEATLINE";
        String CREATE_AT = "CREATE_AT";
        String UPDATE_AT = "UPDATE_AT";
        String REPEAT_ID = "REPEAT_ID";
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table and its data untouched. An upgrade
     * therefore builds the table only when it is absent and adds no column to an existing table.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Drops and recreates the table, which discards every stored task.
     */
    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE);
        db.execSQL(CREATE_TABLE);
    }
}
