package com.brasaza.incredibly.smarttodo.base.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Sync;
import com.brasaza.incredibly.smarttodo.base.model.User;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class ReviewStore {

    /**
     * Created lazily by getInstance and then shared by all callers.
     */
    private static ReviewStore sInstance;

    public interface Columns {
        String NAME = "TABLE_REVIEW";
        String ID = "ID";
        String IS_DONE = "IS_DONE";
        String STATE = "STATE";
        String OBJ_ID = "OBJ_ID ";
        String UPDATE_TIME = "UPDATE_TIME";
        String TASK_ID = "TASK_ID";
        String TYPE = "TYPE";
        String COUNT = "COUNT";
    }

    /**
     * getReview reads indices in this order: 0 TYPE, 1 ID, 2 IS_DONE, 3 STATE, 4 OBJ_ID, 5
     * UPDATE_TIME, 6 TASK_ID, 7 COUNT. This differs from the order in CREATE_TABLE, so any change
     * here must be matched in getReview.
     */
    private static final String[] PROJECTION = new String[]{
            Columns.TYPE,
            Columns.ID,
            Columns.IS_DONE,
            Columns.STATE,
            Columns.OBJ_ID,
            Columns.UPDATE_TIME,
            Columns.TASK_ID,
            Columns.COUNT
    };

    private static String CREATE_TABLE;
    private static String DROP_TABLE;

    static {
        // Every column except OBJ_ID is NOT NULL, so an insert needs all of them, which
        // getContentValues supplies. There is no key on ID; one row per ID holds only through the
        // check in updateSafely.
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ").append(Columns.NAME).append(" ( ");
        builder.append(Columns.ID).append(" INTEGER NOT NULL, ");
        builder.append(Columns.IS_DONE).append(" INTEGER NOT NULL,");
        builder.append(Columns.TASK_ID).append(" INTEGER NOT NULL,");
        builder.append(Columns.OBJ_ID).append(" STRING, ");
        builder.append(Columns.STATE).append(" INTEGER NOT NULL,");
        builder.append(Columns.TYPE).append(" INTEGER NOT NULL,");
        builder.append(Columns.COUNT).append(" INTEGER NOT NULL,");
        builder.append(Columns.UPDATE_TIME).append(" LONG NOT NULL);");
        CREATE_TABLE = builder.toString();

        builder = new StringBuilder();
        builder.append("DROP TABLE IF EXISTS ").append(Columns.NAME);
        DROP_TABLE = builder.toString();
    }

    /**
     * isDone is stored as 1 or 0, and getReview reads it back as true only for 1.
     */
    private ContentValues getContentValues(Review review) {
        ContentValues values = new ContentValues();
        values.put(Columns.TYPE, review.type);
        values.put(Columns.ID, review.id);
        values.put(Columns.IS_DONE, review.isDone ? 1 : 0);
        values.put(Columns.STATE, review.state);
        values.put(Columns.OBJ_ID, review.getObjectId());
        values.put(Columns.UPDATE_TIME, review.updateAt);
        values.put(Columns.TASK_ID, review.taskId);
        values.put(Columns.COUNT, review.count);
        return values;
    }

    /**
     * Upsert keyed on Review.id. A null review is ignored; an existing row with the same ID is
     * overwritten with all fields, otherwise a new row is inserted. The lookup and the write run
     * in one transaction, so an exception in either rolls both back.
     */
    public void updateSafely(Context context, Review review) {
        if (review != null) {
            Cursor cursor = null;
            SQLiteDatabase database = TodoStore.getWritableDatabase(context);
            database.beginTransaction();
            try {
                try {
                    cursor = database.query(Columns.NAME, PROJECTION, Columns.ID + "= ? ", new String[]{review.id + ""}
                            , null, null, null, null);
                    ContentValues values = getContentValues(review);
                    if (cursor == null || !cursor.moveToFirst()) {
                        database.insert(Columns.NAME, null, values);
                    } else {
                        database.update(Columns.NAME, values, Columns.ID + " = ?", new String[]{review.id + ""});
                    }
                } finally {
                    TodoStore.closeCursor(cursor);
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        }
    }

    /**
     * Removes rows by review ID only; other reviews of the same task stay.
     */
    public void deleteById(Context context, int id) {
        SQLiteDatabase database = TodoStore.getWritableDatabase(context);
        database.beginTransaction();
        try {
            database.delete(Columns.NAME, Columns.ID + " = ? ", new String[]{id + ""});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Removes every local review of the task but leaves remote copies; deleteRemoteByTaskId also
     * handles those.
     */
    public void deleteByTaskId(Context context, int taskId) {
        SQLiteDatabase database = TodoStore.getWritableDatabase(context);
        database.beginTransaction();
        try {
            database.delete(Columns.NAME, Columns.TASK_ID + " = ? ", new String[]{taskId + ""});
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }


    /**
     * Returns the task's reviews sorted by STATE in ascending order, the default for the orderBy
     * argument. A task with no reviews gives an empty list.
     */
    public List<Review> loadByTaskId(Context context, int taskId) {
        List<Review> reviews = new ArrayList<>();
        SQLiteDatabase database = TodoStore.getReadableDatabase(context);
        database.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                cursor = database.query(Columns.NAME, PROJECTION, Columns.TASK_ID + " = ?",
                        new String[]{taskId + ""}, null, null,
                        Columns.STATE, null);
                reviews = getReviewsFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return reviews;
    }

    /**
     * Matches on both task and state and reads at most one row. Returns null when nothing matches.
     */
    public Review loadReviewByState(Context context, int taskId, int state) {
        Review review = null;
        SQLiteDatabase database = TodoStore.getReadableDatabase(context);
        database.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                cursor = database.query(Columns.NAME, PROJECTION, Columns.TASK_ID + " =? and "
                        + Columns.STATE + " =?", new String[]{taskId + "", state + " "}, null, null, null
                        , "1");
                review = getReviewFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return review;
    }

    /**
     * The limit "1" means at most one row is read. Returns null when the ID is absent.
     */
    public Review loadReviewById(Context context, int id) {
        Review review = null;
        SQLiteDatabase database = TodoStore.getReadableDatabase(context);
        database.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                cursor = database.query(Columns.NAME, PROJECTION, Columns.ID + " =? ",
                        new String[]{id + ""}, null, null, null, "1");
                review = getReviewFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return review;
    }

    /**
     * Counts only the task's reviews whose STATE is above 0, using the cursor's row count. For
     * example, reviews with states 0, 1 and 2 give 2. No match leaves count at 0.
     */
    public int getCountByTaskId(Context context, int taskId) {
        int count = 0;
        SQLiteDatabase database = TodoStore.getReadableDatabase(context);
        database.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                cursor = database.query(Columns.NAME, PROJECTION, Columns.TASK_ID + "= ? and "
                                + Columns.STATE + " > ?",
                        new String[]{taskId + "", "0"}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    count = cursor.getCount();
                }
            } finally {
                TodoStore.closeCursor(cursor);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return count;
    }

    /**
     * True as soon as the task has at least one local review, whatever its state.
     */
    public boolean isExist(Context context, int taskId) {
        Cursor cursor = null;
        boolean isExist = false;
        SQLiteDatabase database = TodoStore.getWritableDatabase(context);
        database.beginTransaction();
        try {
            try {
                cursor = database.query(Columns.NAME, PROJECTION, Columns.TASK_ID + "= ? ",
                        new String[]{taskId + ""}, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    isExist = true;
                }
            } finally {
                TodoStore.closeCursor(cursor);
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
        return isExist;
    }


    /**
     * Unlike the repeat variant, the entry also carries the review's taskId alongside its id,
     * stamped with the current time.
     */
    public static Sync getSync(Review review, boolean isDelete) {
        Sync sync = new Sync();
        // sync type of review records
        sync.type = Sync.TYPE_REVIEW;
        sync.updateTime = System.currentTimeMillis();
        sync.isDelete = isDelete;
        sync.id = review.id;
        sync.taskId = review.taskId;
        sync.objId = review.getObjectId();
        return sync;
    }

    /**
     * Deletes the review on Bmob and settles its pending Sync entry. With no objectId there is no
     * remote copy, so the entry is just removed. Otherwise the asynchronous callback stores the
     * entry on failure and removes it on success.
     */
    public void deleteRemote(final Context context, Review review) {
        if (review == null) {
            return;
        }
        final String objectId = review.getObjectId();
        final Sync sync = getSync(review, true);
        if (TextUtils.isEmpty(objectId)) {
            SyncStore.getInstance().delete(context, sync);
        } else {
            review.delete(objectId, new UpdateListener() {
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
     * With no signed-in user, only a pending Sync entry is stored. Otherwise the review is linked
     * to the user and is created on Bmob when it has no objectId, or updated in place when it has
     * one. The Sync entry is stored on failure and removed on success.
     */
    public void pushRemote(final Context context, final Review review) {
        if (review == null) {
            return;
        }
        final User user = User.getCurrentUser(User.class);
        final Sync sync = getSync(review, false);
        if (user == null) {
            SyncStore.getInstance().updateSafely(context, sync);
        } else {
            review.user = user;
            final String objId = review.getObjectId();
            if (TextUtils.isEmpty(objId)) {
                review.save(new SaveListener<String>() {
                    @Override
                    public void done(String objectId, BmobException e) {
                        if (e != null) {
                            SyncStore.getInstance().updateSafely(context, sync);
                        } else {
                            // Writing the new objectId back locally sends later pushes down the
                            // update branch rather than creating a duplicate remote review.
                            review.setObjectId(objectId);
                            ReviewStore.this.updateSafely(context, review);
                            sync.objId = objectId;
                            SyncStore.getInstance().delete(context, sync);
                        }
                    }
                });
            } else {
                review.update(objId, new UpdateListener() {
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
     * Walks every row from the first; a null or empty cursor gives an empty list.
     */
    private List<Review> getReviewsFromCursor(Cursor cursor) {
        List<Review> reviews = new ArrayList<>();
        if (cursor != null && cursor.moveToFirst()) {
            do {
                Review review = getReview(cursor);
                reviews.add(review);
            } while (cursor.moveToNext());
        }
        return reviews;
    }

    /**
     * Reads by position, so it needs a cursor queried with PROJECTION and already moved onto a
     * row.
     */
    private Review getReview(Cursor cursor) {
        Review review = new Review();
        review.type = cursor.getInt(0);
        review.id = cursor.getInt(1);
        review.isDone = cursor.getInt(2) == 1;
        review.state = cursor.getInt(3);
        review.setObjectId(cursor.getString(4));
        review.updateAt = cursor.getLong(5);
        review.taskId = cursor.getInt(6);
        review.count = cursor.getInt(7);
        return review;
    }

    /**
     * Null when the cursor is null or has no rows.
     */
    private Review getReviewFromCursor(Cursor cursor) {
        Review review = null;
        if (cursor != null && cursor.moveToFirst()) {
            review = getReview(cursor);
        }
        return review;
    }


    /**
     * Builds a Bmob query for the signed-in user's reviews of one task. It matches the user's
     * objectId in the "user" field and uses the local TASK_ID column name as the remote field
     * name. Returns null rather than an Observable when no user is signed in, so callers must
     * check before subscribing.
     */
    public Observable<List<Review>> loadNetworkReviews(int taskId) {
        User user = User.getCurrentUser(User.class);
        if (user == null) {
            return null;
        }
        BmobQuery<Review> query = new BmobQuery<>();
        query.addWhereEqualTo("user", user.getObjectId());
        query.addWhereEqualTo(Columns.TASK_ID, taskId);
        return query.findObjectsObservable(Review.class);
    }

    /**
     * The local list is read before the local delete, because afterwards loadByTaskId would find
     * nothing. Each remote delete then runs asynchronously after the local rows are gone. A remote
     * failure leaves a pending Sync entry and does not restore the local row.
     */
    public void deleteRemoteByTaskId(Context context, int taskId) {
        List<Review> reviews = loadByTaskId(context, taskId);
        deleteByTaskId(context, taskId);
        if (reviews != null) {
            for (Review review : reviews) {
                deleteRemote(context, review);
            }
        }
    }

    /**
     * Double-checked creation: the class lock is taken only while sInstance is still null.
     */
    public static ReviewStore getInstance() {
        if (sInstance == null) {
            synchronized (ReviewStore.class) {
                if (sInstance == null) {
                    sInstance = new ReviewStore();
                }
            }
        }
        return sInstance;
    }

    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * CREATE TABLE IF NOT EXISTS keeps an existing table and its rows, so an upgrade applies no
     * column changes.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Dropping first discards every stored review before the table is recreated with the current
     * schema.
     */
    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE);
        db.execSQL(CREATE_TABLE);
    }


}
