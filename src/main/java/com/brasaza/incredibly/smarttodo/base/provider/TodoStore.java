/*
 * Provides one lazily created helper for the app's SQLite file. Other stores reach the database
 * through the static accessors and close their cursors with closeCursor. Creation, upgrade and
 * downgrade are passed to the seven table stores in the same fixed order each time.
 */
package com.brasaza.incredibly.smarttodo.base.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The one SQLite database of the app. Each *Store owns its table; this helper only opens the
 * database and hands creation and version changes on to them.
 */
public class TodoStore extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "todo.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade on the next open; lowering it
     * calls onDowngrade.
     */
    private static final int DATABASE_VERSION = 1;

    private static TodoStore sInstance = null;

    public static TodoStore getInstance(Context context) {
        if (sInstance == null) {
            synchronized (TodoStore.class) {
                if (sInstance == null) {
                    // Keeps the application context, so the long-lived helper never holds an
                    // activity.
                    sInstance = new TodoStore(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * The first call opens or creates the file, which can run onCreate or onUpgrade before
     * returning.
     */
    public static SQLiteDatabase getWritableDatabase(Context context) {
        return getInstance(context).getWritableDatabase();
    }

    public static SQLiteDatabase getReadableDatabase(Context context) {
        return getInstance(context).getReadableDatabase();
    }

    /**
     * Tolerates null and already-closed cursors, so finally blocks can call it unconditionally.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    private TodoStore(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper runs this only when the file does not exist yet, inside its own
     * transaction.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        TaskStore.getInstance().onCreate(db);
        TagStore.getInstance().onCreate(db);
        LabelStore.getInstance().onCreate(db);
        NotifyStore.getInstance().onCreate(db);
        ReviewStore.getInstance().onCreate(db);
        RepeatStore.getInstance().onCreate(db);
        SyncStore.getInstance().onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TaskStore.getInstance().onUpgrade(db, oldVersion, newVersion);
        TagStore.getInstance().onUpgrade(db, oldVersion, newVersion);
        LabelStore.getInstance().onUpgrade(db, oldVersion, newVersion);
        NotifyStore.getInstance().onUpgrade(db, oldVersion, newVersion);
        ReviewStore.getInstance().onUpgrade(db, oldVersion, newVersion);
        RepeatStore.getInstance().onUpgrade(db, oldVersion, newVersion);
        SyncStore.getInstance().onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Without this override SQLiteOpenHelper throws on a downgrade; here each store handles it,
     * and SyncStore drops and recreates its table.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        TaskStore.getInstance().onDowngrade(db, oldVersion, newVersion);
        TagStore.getInstance().onDowngrade(db, oldVersion, newVersion);
        LabelStore.getInstance().onDowngrade(db, oldVersion, newVersion);
        NotifyStore.getInstance().onDowngrade(db, oldVersion, newVersion);
        ReviewStore.getInstance().onDowngrade(db, oldVersion, newVersion);
        RepeatStore.getInstance().onDowngrade(db, oldVersion, newVersion);
        SyncStore.getInstance().onDowngrade(db, oldVersion, newVersion);
    }
}
