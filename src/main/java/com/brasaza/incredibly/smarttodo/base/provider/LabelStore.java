package com.brasaza.incredibly.smarttodo.base.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.brasaza.incredibly.smarttodo.base.model.Label;

import java.util.ArrayList;
import java.util.List;

public class LabelStore {

    public interface Columns {
        /**
         * Name of the table itself, not of a column; every query, CREATE_TABLE and DROP_TABLE use
         * it.
         */
        String NAME = "TABLE_LABEL";
        String USE = "USE";
        String TYPE = "TYPE";
        String TIME = "TIME";
        String IS_DEFAULT = "IS_DEFAULT";
        String COUNT = "COUNT";
        String ID = "ID";
    }

    private static String CREATE_TABLE;
    private static String DROP_TABLE;
    /**
     * The cursor readers fetch values by position, so this order (USE=0, TYPE=1, COUNT=2, TIME=3,
     * IS_DEFAULT=4, ID=5) must match the indexes in getTimeLabelFromCursor and
     * getTimeLabelsFromCursor.
     */
    private static final String[] PROJECTION = new String[]{
            Columns.USE, Columns.TYPE,
            Columns.COUNT, Columns.TIME, Columns.IS_DEFAULT, Columns.ID
    };
    private static LabelStore sInstance = null;

    static {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(Columns.NAME).append(" ( ");
        // ID has no primary key or unique constraint, so only updateSafely's lookup-then-write
        // stops two rows from sharing an id.
        builder.append(Columns.ID).append(" INTEGER NOT NULL, ");
        builder.append(Columns.USE).append(" INTEGER, ");
        builder.append(Columns.TYPE).append(" INTEGER, ");
        // SQLite gives a LONG-declared column numeric affinity, so whole-number times are stored
        // as integers and read back with getLong.
        builder.append(Columns.TIME).append(" LONG, ");
        builder.append(Columns.IS_DEFAULT).append(" INTEGER, ");
        builder.append(Columns.COUNT).append(" INTEGER NOT NULL);");
        CREATE_TABLE = builder.toString();

        builder = new StringBuilder();
        builder.append("DROP TABLE IF EXISTS ").append(Columns.NAME);
        DROP_TABLE = builder.toString();
    }

    /**
     * True when at least one row has the same use, type and count; id, time and default flag are
     * not compared. Numbers are bound as their decimal strings, e.g. use 2 becomes "2".
     */
    public boolean isExist(Context context, int use, int type, int count) {
        boolean isExist = false;
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                String selection = Columns.USE + " =? and " + Columns.TYPE + " =? and " + Columns.COUNT + " =?";
                String[] selectionArgs = new String[]{use + "", type + "", count + ""};
                cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null, null);
                if ((cursor != null) && (cursor.moveToFirst())) {
                    isExist = true;
                }
            } finally {
                TodoStore.closeCursor(cursor);
            }
            // Marked successful only after the cursor is closed; if the query throws,
            // endTransaction runs without this and the transaction is rolled back.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return isExist;
    }

    /**
     * Same match as the other isExist, with the three values taken from the label; a null label
     * gives false without opening the database.
     */
    public boolean isExist(Context context, Label label) {
        boolean isExist = false;
        if (label != null) {
            SQLiteDatabase db = TodoStore.getReadableDatabase(context);
            db.beginTransaction();
            Cursor cursor = null;
            try {
                try {
                    String selection = Columns.USE + " =? and " + Columns.TYPE + " =? and " + Columns.COUNT + " =?";
                    String[] selectionArgs = new String[]{label.use + "", label.type + "", label.count + ""};
                    cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null, null);
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        isExist = true;
                    }
                } finally {
                    TodoStore.closeCursor(cursor);
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return isExist;
    }

    /**
     * Upsert keyed only on label.id. Example: the first call for id 7 finds no row and inserts
     * one; a later call with id 7 overwrites all six columns of the matching row. A null label is
     * ignored.
     */
    public void updateSafely(Context context, Label label) {
        if (label != null) {
            SQLiteDatabase db = TodoStore.getWritableDatabase(context);
            db.beginTransaction();
            try {
                Cursor cursor = null;
                ContentValues values = new ContentValues();
                values.put(Columns.USE, label.use);
                values.put(Columns.TYPE, label.type);
                values.put(Columns.COUNT, label.count);
                values.put(Columns.TIME, label.fixTime);
                values.put(Columns.ID, label.id);
                // Stored as 1 or 0 because the readers treat only 1 as true.
                values.put(Columns.IS_DEFAULT, label.isDefault ? 1 : 0);
                try {
                    String selection = Columns.ID + " =? ";
                    String[] selectionArgs = new String[]{label.id + ""};
                    cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null, null);
                    // The check and the write share one write transaction, so a failure in either
                    // rolls back both.
                    if ((cursor != null) && (cursor.moveToFirst())) {
                        db.update(Columns.NAME, values, selection, selectionArgs);
                    } else {
                        db.insert(Columns.NAME, null, values);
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
     * Removes every row whose ID equals label.id, so duplicate ids all go; a null label does
     * nothing.
     */
    public void delete(Context context, Label label) {
        if (label != null) {
            SQLiteDatabase db = TodoStore.getWritableDatabase(context);
            db.beginTransaction();
            try {
                String selection = Columns.ID + " =? ";
                String[] selectionArgs = new String[]{label.id + ""};
                db.delete(Columns.NAME, selection, selectionArgs);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Returns all rows whose USE is 2. If no rows match, getTimeLabelsFromCursor still returns an
     * empty list, so the null here is replaced unless the query throws.
     */
    public List<Label> loadNotifyLabels(Context context) {
        List<Label> labels = null;
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                String selection = Columns.USE + " = ?";
                String[] selectionArgs = new String[]{"2"};
                cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null);
                labels = getTimeLabelsFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return labels;
    }

    /**
     * Same as loadNotifyLabels but selects USE = 1.
     */
    public List<Label> loadDelayLabels(Context context) {
        List<Label> labels = null;
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                String selection = Columns.USE + " = ?";
                String[] selectionArgs = new String[]{"1"};
                cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null);
                labels = getTimeLabelsFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return labels;
    }

    /**
     * Selects rows with USE 2 and IS_DEFAULT 1; the list created here is replaced by the one
     * getTimeLabelsFromCursor builds.
     */
    public List<Label> loadDefaultNotifies(Context context) {
        List<Label> labels = new ArrayList<Label>();
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                String selection = Columns.USE + " = ? and " + Columns.IS_DEFAULT + " = ?";
                String[] selectionArgs = new String[]{"2", "1"};
                cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null);
                labels = getTimeLabelsFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return labels;
    }

    /**
     * Selects rows with USE 3 and IS_DEFAULT 1 and returns one Label, or null when none match.
     */
    public Label loadDefaultReview(Context context) {
        Label label = null;
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                String selection = Columns.USE + " = ? and " + Columns.IS_DEFAULT + " = ?";
                String[] selectionArgs = new String[]{"3", "1"};
                cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null);
                // If several rows match, the reader keeps the last one. The query has no ORDER BY,
                // so which row that is depends on SQLite's row order.
                label = getTimeLabelFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return label;
    }

    /**
     * Same lookup as loadDefaultReview with USE 1.
     */
    public Label loadDefaultDelay(Context context) {
        Label label = null;
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                String selection = Columns.USE + " = ? and " + Columns.IS_DEFAULT + " = ?";
                String[] selectionArgs = new String[]{"1", "1"};
                cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null);
                label = getTimeLabelFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return label;
    }

    /**
     * Returns every row with USE 3, as a list that may be empty.
     */
    public List<Label> loadReviewLabels(Context context) {
        List<Label> labels = null;
        SQLiteDatabase db = TodoStore.getReadableDatabase(context);
        db.beginTransaction();
        Cursor cursor = null;
        try {
            try {
                String selection = Columns.USE + " = ?";
                String[] selectionArgs = new String[]{"3"};
                cursor = db.query(Columns.NAME, PROJECTION, selection, selectionArgs, null, null, null);
                labels = getTimeLabelsFromCursor(cursor);
            } finally {
                TodoStore.closeCursor(cursor);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return labels;
    }

    /**
     * Walks every row and overwrites the result each time, so it yields the last row's Label, or
     * null for a null or empty cursor.
     */
    private Label getTimeLabelFromCursor(Cursor cursor) {
        Label label = null;
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                int use = cursor.getInt(0);
                int type = cursor.getInt(1);
                // Column 2 is COUNT in PROJECTION, so the stored count arrives as the
                // constructor's period argument and isExist and updateSafely match and write it
                // through label.count.
                int period = cursor.getInt(2);
                long fixTime = cursor.getLong(3);
                int isDefault = cursor.getInt(4);
                int id = cursor.getInt(5);
                label = new Label(use, type, period, fixTime);
                // Any stored value other than 1, including 0 or NULL read as 0, gives false.
                label.isDefault = isDefault == 1;
                label.id = id;
            } while (cursor.moveToNext());
        }
        return label;
    }

    /**
     * Builds one Label per row, in cursor order, and returns an empty list rather than null when
     * nothing matched.
     */
    private List<Label> getTimeLabelsFromCursor(Cursor cursor) {
        List<Label> labels = new ArrayList<>();
        if ((cursor != null) && (cursor.moveToFirst())) {
            do {
                int use = cursor.getInt(0);
                int type = cursor.getInt(1);
                int period = cursor.getInt(2);
                long fixTime = cursor.getLong(3);
                int isDefault = cursor.getInt(4);
                int id = cursor.getInt(5);
                Label label = new Label(use, type, period, fixTime);
                label.isDefault = isDefault == 1;
                label.id = id;
                labels.add(label);
            } while (cursor.moveToNext());
        }
        return labels;
    }

    /**
     * Creates the shared instance on first call. The synchronized re-check keeps two threads that
     * both saw null from each creating one.
     */
    public static LabelStore getInstance() {
        if (sInstance == null) {
            synchronized (LabelStore.class) {
                if (sInstance == null) {
                    sInstance = new LabelStore();
                }
            }
        }
        return sInstance;
    }

    /**
     * Uses IF NOT EXISTS, so running it against a database that already has the table leaves
     * existing rows untouched.
     */
    void onCreate(SQLiteDatabase db) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Only makes sure the table exists; existing rows are kept and the version numbers are not
     * used.
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(CREATE_TABLE);
    }

    /**
     * Drops the table, losing all stored labels, then recreates it empty with the current schema.
     */
    void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL(DROP_TABLE);
        db.execSQL(CREATE_TABLE);
    }
}
