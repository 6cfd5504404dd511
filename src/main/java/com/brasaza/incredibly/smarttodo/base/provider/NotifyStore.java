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

import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Sync;
import com.brasaza.incredibly.smarttodo.base.model.User;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;

public class NotifyStore {

  private static String CREATE_TABLE;
  private static String DROP_TABLE;
  /**
   * getNotify reads these columns by position 0 to 6, so this order must stay in step with it;
   * swapping two entries would silently load one field into another.
   */
  private static final String[] PROJECTION =
      { Columns.TYPE, Columns.COUNT, Columns.ID, Columns.TASK_ID, Columns.NOTIFY_TIME,
          Columns.UPDATE_TIME, Columns.OBJ_ID };
  private static NotifyStore sInstance;

  static {
    // Both SQL statements are built once, when the class loads. COUNT and OBJ_ID allow NULL while
    // the other columns are NOT NULL. No primary key or unique constraint is declared on ID, so
    // one row per id is kept only by the check in updateSafely.
    StringBuilder stringBuilder = new StringBuilder();

    stringBuilder.append("CREATE TABLE IF NOT EXISTS ");
    stringBuilder.append(Columns.NAME).append(" ( ");

    stringBuilder.append(Columns.TYPE).append(" INTEGER NOT NULL,");
    stringBuilder.append(Columns.COUNT).append(" INTEGER,");
    stringBuilder.append(Columns.ID).append(" INTEGER NOT NULL, ");
    stringBuilder.append(Columns.TASK_ID).append(" INTEGER NOT NULL,");
    stringBuilder.append(Columns.OBJ_ID).append(" STRING,");
    stringBuilder.append(Columns.UPDATE_TIME).append(" LONG NOT NULL,");
    stringBuilder.append(Columns.NOTIFY_TIME).append(" LONG NOT NULL);");

    CREATE_TABLE = stringBuilder.toString();

    StringBuilder sb = new StringBuilder();
    sb.append("DROP TABLE IF EXISTS ").append(Columns.NAME);
    DROP_TABLE = sb.toString();
  }

  /**
   * Holds the same seven columns as PROJECTION, so a new Notify field has to be added in both
   * places.
   */
  private ContentValues getContentValues(Notify notify) {
    ContentValues values = new ContentValues();
    values.put(Columns.TYPE, notify.type);
    values.put(Columns.COUNT, notify.count);
    values.put(Columns.ID, notify.id);
    values.put(Columns.TASK_ID, notify.taskId);
    values.put(Columns.NOTIFY_TIME, notify.notifyAt);
    values.put(Columns.UPDATE_TIME, notify.updateAt);
    values.put(Columns.OBJ_ID, notify.getObjectId());
    return values;
  }

  /**
   * Works as an upsert keyed on ID. If a row with id 5 already exists, every row with ID 5 is
   * updated; if none exists, a new row is inserted. The lookup and the write share one
   * transaction, so they are committed together. A null notify is ignored.
   */
  public void updateSafely(Context context, Notify notify) {
    if (notify == null) {
      return ;
    }

    SQLiteDatabase db = TodoStore.getWritableDatabase(context);
    db.beginTransaction();
    try {
      Cursor cursor = null;
      ContentValues values = getContentValues(notify);
      try {
        cursor = db.query(Columns.NAME, PROJECTION, Columns.ID + "= ? ",
            new String[] { notify.id + "" }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          db.update(Columns.NAME, values, Columns.ID + " = ? ", new String[] { notify.id + "" });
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



  /**
   * Returns the number of rows for the task. The moveToFirst guard makes a null or empty cursor
   * give 0, so three matching rows give 3 and none give 0.
   */
  public int getCountByTaskId(Context context, int taskId) {
    int count = 0;
    SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    try {
      Cursor cursor = null;
      try {
        cursor = db.query(Columns.NAME, PROJECTION, Columns.TASK_ID + "= ? ",
            new String[] { taskId + "" }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          count = cursor.getCount();
        }
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return count;
  }

  /**
   * Returns true as soon as at least one row exists for the task; the row contents are never read.
   */
  public boolean isExist(Context context, int taskId) {
    boolean isExist;
    SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    try {
      Cursor cursor = null;
      try {
        cursor = db.query(Columns.NAME, PROJECTION, Columns.TASK_ID + "= ? ",
            new String[] { taskId + "" }, null, null, null, null);
        isExist = cursor != null && cursor.moveToFirst();
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return isExist;
  }

  /**
   * Removes only local rows whose ID matches; nothing is sent to the backend.
   */
  public void deleteById(Context context, int id) {
    SQLiteDatabase db = TodoStore.getWritableDatabase(context);
    db.beginTransaction();
    try {
      db.delete(Columns.NAME, Columns.ID + " = ?", new String[] { id + "" });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public void clearInvalidNotifies(Context context) {
    SQLiteDatabase db = TodoStore.getWritableDatabase(context);
    db.beginTransaction();
    try {
      // The test below is strictly less-than, so a row whose NOTIFY_TIME equals this instant is
      // kept.
      long time = System.currentTimeMillis();
      // removes every notify whose time has already passed
      db.delete(Columns.NAME, Columns.NOTIFY_TIME + " < ? ",
          new String[] { time + "" });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public void deleteByTaskId(Context context, int taskId) {
    SQLiteDatabase db = TodoStore.getWritableDatabase(context);
    db.beginTransaction();
    try {
      db.delete(Columns.NAME, Columns.TASK_ID + " = ? ", new String[] { taskId + "" });
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns every row of the task in the order the table gives them. The result is an empty list
   * rather than null when there are none.
   */
  public List<Notify> loadAllByTaskId(Context context, int taskId) {
    SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    try {
      Cursor cursor = null;
      List<Notify> notifies;
      try {
        cursor = db.query(Columns.NAME, PROJECTION, Columns.TASK_ID + " = ?",
            new String[] { taskId + "" }, null, null, null, null);
        notifies = getNotifiesFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
      return notifies;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Runs the same query as loadAllByTaskId; deleteRemoteByTaskId relies on it to collect rows
   * before they are deleted.
   */
  public List<Notify> loadByTaskId(Context context, int taskId) {
    SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    try {
      Cursor cursor = null;
      List<Notify> notifies;
      try {
        cursor = db.query(Columns.NAME, PROJECTION, Columns.TASK_ID + " = ?",
            new String[] { taskId + "" }, null, null, null, null);
        notifies = getNotifiesFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
      return notifies;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Sorts by NOTIFY_TIME ascending with no filter, so the earliest reminder comes back even if its
   * time has already passed. Returns null when the table is empty.
   */
  public Notify loadFirstNotify(Context context) {
    SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    try {
      Cursor cursor = null;
      Notify notify;
      try {
        cursor = db.query(Columns.NAME, PROJECTION, null, null, null, null,
            Columns.NOTIFY_TIME, null);
        notify = getNotifyFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
      return notify;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Uses the same cutoff as clearInvalidNotifies, so it lists the rows that method would delete at
   * this moment. The time is captured before the transaction starts.
   */
  public List<Notify> needClearNotifies(Context context) {
    List<Notify> notifies = new ArrayList<>();
    long time = System.currentTimeMillis();
    SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    try {
      Cursor cursor = null;
      try {
        cursor = db.query(Columns.NAME, PROJECTION, Columns.NOTIFY_TIME + " < ? ",
            new String[] { String.valueOf(time) }, null, null, null, null);
        notifies = getNotifiesFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
      return notifies;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * The limit of 1 returns a single row. If duplicate IDs exist, the query sets no order for which
   * one is returned. Returns null when no row matches.
   */
  public Notify loadNotifyById(Context context, int id) {
    SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    try {
      Cursor cursor = null;
      Notify notify;
      try {
        cursor = db.query(Columns.NAME, PROJECTION, Columns.ID + " = ?",
            new String[] { id + "" }, null, null, null, "1");
        notify = getNotifyFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
      return notify;
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Returns null rather than an Observable when no user is logged in, so callers must check before
   * subscribing. The local TASK_ID column name is reused as the remote field name.
   */
  public Observable<List<Notify>> loadNetworkNotifies(int taskId) {
    User user = User.getCurrentUser(User.class);
    if (user == null) {
      return null;
    }
    BmobQuery<Notify> query = new BmobQuery<Notify>();
    query.addWhereEqualTo("user", user.getObjectId());
    query.addWhereEqualTo(Columns.TASK_ID, taskId);
    return query.findObjectsObservable(Notify.class);
  }

  /**
   * The Sync entry (isDelete false) is made before any network call and stored when there is no
   * user. A notify without an objectId is created remotely with save; one that has an objectId is
   * updated. Both callbacks run asynchronously after this method returns.
   */
  public void pushRemote(final Context context, final Notify notify) {
    if (notify == null) {
      return;
    }
    final User user = User.getCurrentUser(User.class);
    final Sync sync = getSync(notify, false);
    if (user == null) {
      SyncStore.getInstance().updateSafely(context, sync);
    } else {
      notify.user = user;
      String objId = notify.getObjectId();
      if (TextUtils.isEmpty(objId)) {
        notify.save(new SaveListener<String>() {
          @Override public void done(String objectId, BmobException e) {
            if (e != null) {
              SyncStore.getInstance().updateSafely(context, sync);
            } else {
              // Writing the new objectId back to the local row means the next push takes the
              // update branch instead of creating a second remote object.
              notify.setObjectId(objectId);
              NotifyStore.this.updateSafely(context, notify);
              // The Sync was built before the object had an objectId, so the new id is copied in
              // before the entry is removed.
              sync.objId = objectId;
              SyncStore.getInstance().delete(context, sync);
            }
          }
        });
      } else {
        notify.update(objId, new UpdateListener() {
          @Override public void done(BmobException e) {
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
   * An empty objectId means the reminder never reached the backend, so only the pending Sync is
   * dropped. Otherwise the remote object is deleted, and a failure keeps a delete Sync (isDelete
   * true) in SyncStore.
   */
  public void deleteRemote(final Context context, final Notify notify) {
    if (notify == null) {
      return;
    }
    String objId = notify.getObjectId();
    final Sync sync = getSync(notify, true);
    if (TextUtils.isEmpty(objId)) {
      SyncStore.getInstance().delete(context, sync);
    } else {
      notify.delete(objId, new UpdateListener() {
        @Override public void done(BmobException e) {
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
   * Rows are loaded before the local delete because the objectIds they carry are needed for the
   * remote deletes that follow.
   */
  public void deleteRemoteByTaskId(Context context, int taskId) {
    List<Notify> notifies = loadByTaskId(context, taskId);
    deleteByTaskId(context, taskId);
    if (notifies != null) {
      for (Notify notify : notifies) {
        deleteRemote(context, notify);
      }
    }
  }

  /**
   * Builds one Notify per row. A null or empty cursor gives an empty list.
   */
  private List<Notify> getNotifiesFromCursor(Cursor cursor) {
    List<Notify> result = new ArrayList<>();
    if (cursor != null && cursor.moveToFirst()) {
      do {
        Notify notify = getNotify(cursor);
        result.add(notify);
      } while (cursor.moveToNext());
    }
    return result;
  }

  /**
   * The column indices here follow the order of PROJECTION.
   */
  private Notify getNotify(Cursor cursor) {
    Notify notify = new Notify();
    notify.type = cursor.getInt(0);
    notify.count = cursor.getInt(1);
    notify.id = cursor.getInt(2);
    notify.taskId = cursor.getInt(3);
    notify.notifyAt = cursor.getLong(4);
    notify.updateAt = cursor.getLong(5);
    notify.setObjectId(cursor.getString(6));
    return notify;
  }

  /**
   * Reads only the first row, or returns null when the cursor is null or empty.
   */
  private Notify getNotifyFromCursor(Cursor cursor) {
      Notify notify = null;
    if (cursor != null && cursor.moveToFirst()) {
      notify = getNotify(cursor);
    }
    return notify;
  }

  /**
   * Takes a snapshot of the notify's ids at this moment and stamps it with the current time in
   * milliseconds.
   */
  public static Sync getSync(Notify notify, boolean isDelete) {
    Sync sync = new Sync();
    sync.type = Sync.TYPE_NOTIFY;
    sync.updateTime = System.currentTimeMillis();
    sync.isDelete = isDelete;
    sync.objId = notify.getObjectId();
    sync.id = notify.id;
    sync.taskId = notify.taskId;
    return sync;
  }

  /**
   * The null check is repeated inside the lock so two threads racing past the first check still
   * create only one instance.
   */
  public static NotifyStore getInstance() {
    if (sInstance == null) {
      synchronized (NotifyStore.class) {
        if (sInstance == null) {
          sInstance = new NotifyStore();
        }
      }
    }
    return sInstance;
  }

  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE);
  }

  /**
   * Reruns only CREATE TABLE IF NOT EXISTS, so on upgrade existing rows and their columns are left
   * unchanged.
   */
  void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(CREATE_TABLE);
  }

  /**
   * Drops and recreates the table, so every stored reminder is lost on a downgrade.
   */
  void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(DROP_TABLE);
    db.execSQL(CREATE_TABLE);
  }

  /**
   * These names are the table and column names in SQLite, and TASK_ID is also used as a field name
   * in the remote query.
   */
  public interface Columns {

    String NAME = "TABLE_NOTIFY";
    String TYPE = "TYPE";
    String COUNT = "COUNT";
    String ID = "ID";
    // task id
    String TASK_ID = "TASK_ID";
    String NOTIFY_TIME = "NOTIFY_TIME";
    // last update time
    String UPDATE_TIME = "UPDATE_TIME";
    String OBJ_ID = "OBJ_ID";
  }
}
