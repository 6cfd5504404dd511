package com.brasaza.incredibly.smarttodo.base.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.brasaza.incredibly.smarttodo.base.model.Repeat;
import com.brasaza.incredibly.smarttodo.base.model.Sync;
import com.brasaza.incredibly.smarttodo.base.model.User;

import java.util.ArrayList;
import java.util.List;

public class RepeatStore {

    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static RepeatStore sInstance;

    public interface Columns {

        String NAME = "TABLE_REPEAT";
        String COUNT = "COUNT";
        String ID = "ID";
        String OBJ_ID = "OBJ_ID";
        String UPDATE_TIME = "UPDATE_TIME";

    }


    /**
     * Column order here fixes the cursor indices used in getRepeat: 0 ID, 1 COUNT, 2 OBJ_ID, 3
     * UPDATE_TIME. Reordering this array means changing those indices too.
     */
    private static final String[] PROJECTION = new String[]{
            Columns.ID,
            Columns.COUNT,
            Columns.OBJ_ID,
            Columns.UPDATE_TIME
    };

    private static String CREATE_TABLE;

    private static String DROP_TABLE;

    static {
        // The table declares no primary key or unique constraint on ID, so there is one row per ID
        // only because updateSafely checks for a row before inserting.
        StringBuilder buffer = new StringBuilder();
        buffer.append("CREATE TABLE IF NOT EXISTS " + Columns.NAME + " ( ");
        buffer.append(Columns.COUNT).append(" INTEGER,");
        buffer.append(Columns.ID).append(" INTEGER NOT NULL, ");
        buffer.append(Columns.UPDATE_TIME).append(" LONG NOT NULL, ");
        buffer.append(Columns.OBJ_ID).append(" STRING);");
        CREATE_TABLE = buffer.toString();
        buffer = new StringBuilder();
        // Used only by onDowngrade, before the table is recreated.
        buffer.append("DROP TABLE IF EXISTS ").append(Columns.NAME);
        DROP_TABLE = buffer.toString();
    }

    /**
     * Maps every persisted field, including the remote objectId, so an update overwrites the whole
     * row and not just the changed columns.
     */
    private ContentValues getContentValues(Repeat repeat) {
        ContentValues values = new ContentValues();
        values.put(Columns.COUNT, repeat.count);
        values.put(Columns.ID, repeat.id);
        values.put(Columns.OBJ_ID, repeat.getObjectId());
        values.put(Columns.UPDATE_TIME, repeat.updateAt);
        return values;
    }


    /**
     * Upsert keyed on Repeat.id. A null repeat is ignored; otherwise the row with the same ID is
     * looked up and updated, or a new row is inserted. For example, saving id 5 twice inserts once
     * and then updates that row. The lookup and the write share one transaction: if either throws,
     * setTransactionSuccessful is skipped and endTransaction rolls both back.
     */
    public void updateSafely(Context context, Repeat repeat) {
        if (repeat != null) {
            Cursor cursor = null;
            SQLiteDatabase database = TodoStore.getWritableDatabase(context);
            database.beginTransaction();
            try {
                try {
                    ContentValues values = getContentValues(repeat);
                    cursor = database.query(Columns.NAME, PROJECTION, Columns.ID + "= ? ",
                            new String[]{repeat.id + ""}, null, null, null, null);
                    if (cursor == null || !cursor.moveToFirst()) {
                        database.insert(Columns.NAME, null, values);
                    } else {
                        database.update(Columns.NAME, values, Columns.ID + " = ? ", new String[]{repeat.id + ""});
                    }
                } finally {
                    // The cursor is closed in this inner finally, before the commit, so it is
                    // released even when the query or the write throws.
                    TodoStore.closeCursor(cursor);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Deleting an ID that is not stored changes nothing and raises no error.
     */
    public void deleteById(Context context, int id) {
        SQLiteDatabase database = TodoStore.getWritableDatabase(context);
        database.beginTransaction();
        try {
            database.delete(Columns.NAME, Columns.ID + " = ?", new String[]{id + ""});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Returns every row in table order, with no sorting. An empty table yields an empty list, not
     * null.
     */
    public List<Repeat> loadAll(Context context) {
        List<Repeat> repeats = new ArrayList<>();
        Cursor cursor = null;
        SQLiteDatabase database = TodoStore.getReadableDatabase(context);
        database.beginTransaction();
        try {
            try {
                cursor = database.query(Columns.NAME, PROJECTION, null, null, null, null, null, null);
                repeats = getRepeatsFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return repeats;
    }



    /**
     * The limit "1" means at most one row is read. Returns null when no row has this ID.
     */
    public Repeat loadRepeatById(Context context, int id) {
        Repeat repeat = null;
        Cursor cursor = null;
        SQLiteDatabase database = TodoStore.getReadableDatabase(context);
        database.beginTransaction();
        try {
            try {
                cursor = database.query(Columns.NAME, PROJECTION, Columns.ID + " = ?", new String[]{id + ""}
                        , null, null, null, "1");
                repeat = getRepeatFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return repeat;
    }

    private List<Repeat> getRepeatsFromCursor(Cursor cursor) {
        List<Repeat> repeats = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Repeat repeat = getRepeat(cursor);
                repeats.add(repeat);
            } while (cursor.moveToNext());
        }
        return repeats;
    }

    /**
     * Reads columns by position, so it depends on a cursor queried with PROJECTION and already
     * moved onto a row.
     */
    private Repeat getRepeat(Cursor cursor) {
        Repeat repeat = new Repeat();
        repeat.id = cursor.getInt(0);
        repeat.count = cursor.getInt(1);
        repeat.setObjectId(cursor.getString(2));
        repeat.updateAt = cursor.getLong(3);
        return repeat;
    }

    /**
     * Null when the cursor is null or has no rows.
     */
    private Repeat getRepeatFromCursor(Cursor cursor) {
        Repeat repeat = null;
        if (cursor != null && cursor.moveToFirst()) {
            repeat = getRepeat(cursor);
        }
        return repeat;
    }

    /**
     * Removes the record from Bmob and settles its pending Sync entry. An empty objectId means
     * there is no remote copy, so the entry is simply removed. Otherwise the remote delete runs
     * asynchronously: on failure the entry is stored, so the delete stays pending, and on success
     * it is removed. The callback may run after this method returns.
     */
    public void deleteRemote(final Context context, Repeat repeat) {
        if (repeat == null) {
            return;
        }
        final String objectId = repeat.getObjectId();
        final Sync sync = new Sync();
        // sync type of repeat records
        sync.type = Sync.TYPE_REPEAT;
        sync.id = repeat.id;
        sync.isDelete = true;
        sync.updateTime = System.currentTimeMillis();
        sync.objId = repeat.getObjectId();
        if (TextUtils.isEmpty(objectId)) {
            SyncStore.getInstance().delete(context, sync);
        } else {
            repeat.delete(objectId, new UpdateListener() {
                @Override
                public void done(BmobException e) {
                    if (e != null) {
                        SyncStore.getInstance().updateSafely(context, sync);
                    } else {
                        SyncStore.getInstance().delete(context, sync);
                    }
                }
            });
        }
    }

    /**
     * With no signed-in user, only a pending Sync entry is stored. Otherwise the record is linked
     * to the user and is either created on Bmob (when it has no objectId) or updated in place. The
     * Sync entry is stored on failure and removed on success.
     */
    public void pushRemote(final Context context, final Repeat repeat) {
        if (repeat == null) {
            return;
        }
        final User user = User.getCurrentUser(User.class);
        final Sync sync = getSync(repeat, false);
        if (user == null) {
            SyncStore.getInstance().updateSafely(context, sync);
        } else {
            repeat.user = user;
            final String objId = repeat.getObjectId();
            if (TextUtils.isEmpty(objId)) {
                repeat.save(new SaveListener<String>() {
                    @Override
                    public void done(String objectId, BmobException e) {
                        if (e != null) {
                            SyncStore.getInstance().updateSafely(context, sync);
                        } else {
                            // Writing the new objectId back locally sends later pushes down the
                            // update branch instead of creating a second remote object.
                            repeat.setObjectId(objectId);
                            RepeatStore.this.updateSafely(context, repeat);
                            sync.objId = objectId;
                            SyncStore.getInstance().delete(context, sync);
                        }
                    }
                });
            } else {
                repeat.update(objId, new UpdateListener() {
                    @Override
                    public void done(BmobException e) {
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

    /**
     * Builds the Sync entry that identifies this record by TYPE_REPEAT and its id, stamped with
     * the current time.
     */
    public static Sync getSync(Repeat repeat, boolean isDelete) {
        Sync sync = new Sync();
        sync.type = Sync.TYPE_REPEAT;
        sync.id = repeat.id;
        sync.isDelete = isDelete;
        sync.updateTime = System.currentTimeMillis();
        sync.objId = repeat.getObjectId();
        return sync;
    }

    /**
     * Double-checked creation: the class lock is taken only while sInstance is still null.
     */
    public static RepeatStore getInstance() {
        if (sInstance == null) {
            synchronized (RepeatStore.class) {
                if (sInstance == null) {
                    sInstance = new RepeatStore();
                }
            }
        }
        return sInstance;
    }


    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * CREATE TABLE IF NOT EXISTS leaves an existing table and its rows untouched. An upgrade
     * therefore only adds the table when it is missing and applies no column changes.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Dropping first discards every stored repeat, and the table is then rebuilt with the current
     * schema.
     */
    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE);
        db.execSQL(CREATE_TABLE);
    }


}
