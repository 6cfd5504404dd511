package com.brasaza.incredibly.smarttodo.base.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.brasaza.incredibly.smarttodo.base.model.Sync;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.User;

import java.util.ArrayList;
import java.util.List;

public class TagStore {

  public interface Columns {
    String TABLE_NAME = "TABLE_TAG";
    String ID = "id";
    String NAME = "name";
    String IS_HIDE = "is_hide";
    String UPDATE_TIME = "update_time";
    String OBJECT_ID = "obj_id";
  }

  /**
   * The order here matters: getTagListFromCursor and getTagFromCursor read columns by position, 0
   * to 4, as id, name, is_hide, obj_id, update_time.
   */
  private static final String[] PROJECTION = new String[] { Columns.ID, Columns.NAME,
      Columns.IS_HIDE, Columns.OBJECT_ID, Columns.UPDATE_TIME };

  private static TagStore sInstance = null;

  /**
   * Creates the shared instance lazily on the first call, checking again under the class lock so
   * that concurrent first calls create only one.
   */
  public static TagStore getInstance() {
    if (sInstance == null) {
      synchronized (TagStore.class) {
        if (sInstance == null) {
          sInstance = new TagStore();
        }
      }
    }
    return sInstance;
  }

  private static String CREATE_TABLE;
  static {
    // The table declares no primary key or unique constraint, so id uniqueness rests on the
    // query-then-update path in updateSafely(Context, Tag).
    StringBuilder builder = new StringBuilder();
    builder.append("CREATE TABLE IF NOT EXISTS ").append(Columns.TABLE_NAME).append(" ( ");
    builder.append(Columns.ID).append(" INTEGER NOT NULL, ");
    builder.append(Columns.IS_HIDE).append(" INTEGER NOT NULL,");
    builder.append(Columns.OBJECT_ID).append(" STRING,");
    builder.append(Columns.UPDATE_TIME).append(" LONG NOT NULL,");
    builder.append(Columns.NAME).append(" STRING NOT NULL);");
    CREATE_TABLE = builder.toString();
  }

  private static String DROP_TABLE;
  static {
    StringBuilder builder = new StringBuilder();
    builder.append("DROP TABLE IF EXISTS ").append(Columns.TABLE_NAME);
    DROP_TABLE = builder.toString();
  }

  public void onCreate(SQLiteDatabase db) {
    db.execSQL(CREATE_TABLE);
  }

  /**
   * Because the statement uses IF NOT EXISTS, an upgrade keeps an existing table and its rows
   * unchanged and only creates the table when it is missing.
   */
  void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    db.execSQL(CREATE_TABLE);
  }

  void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    // A downgrade drops every stored tag, then recreates an empty table.
    db.execSQL(DROP_TABLE);
    db.execSQL(CREATE_TABLE);

  }

  public void pushRemote(final Context context, final Tag item) {
    if (item == null) {
      return;
    }
    // The sync record is built before any network call so both callbacks can store or remove the
    // same record; isDelete is false because this is a push.
    final Sync sync = getSync(item, false);
    User user = User.getCurrentUser(User.class);
    // With no signed-in user nothing is sent, and the pending sync is kept for a later attempt.
    if (user == null) {
      SyncStore.getInstance().updateSafely(context, sync);
    } else {
      item.user = user;
      String objId = item.getObjectId();
      // An empty object id means the tag was never saved remotely, so it is created with save;
      // otherwise the existing remote object is updated.
      if (TextUtils.isEmpty(objId)) {
        item.save(new SaveListener<String>() {
          @Override
          public void done(String objId, BmobException e) {
            if (e == null) {
              // The new remote id is written back locally so the next push takes the update branch
              // instead of creating a second remote object.
              item.setObjectId(objId);
              updateSafely(context, item);
              SyncStore.getInstance().delete(context, sync);
            } else {
              SyncStore.getInstance().updateSafely(context, sync);
            }
          }
        });
      } else {
        item.update(objId, new UpdateListener() {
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

  public void deleteRemote(final Context context, final Tag tag) {
    if (tag == null) {
      return;
    }
    String objId = tag.getObjectId();
    final Sync sync = getSync(tag, true);
    // A tag that was never saved remotely has nothing to delete there, so only its sync record and
    // local row are removed.
    if (TextUtils.isEmpty(objId)) {
      SyncStore.getInstance().delete(context, sync);
      deleteById(context, tag.id);
    } else {
      tag.delete(objId, new UpdateListener() {
        @Override
        public void done(BmobException e) {
          if (e != null) {
            SyncStore.getInstance().updateSafely(context, sync);
          } else {
            SyncStore.getInstance().delete(context, sync);
          }
          // The local row is deleted whether or not the remote delete succeeded; on failure the
          // stored sync record, with isDelete true, keeps the pending delete.
          deleteById(context, tag.id);
        }
      });
    }
  }

  public static Sync getSync(Tag tag, boolean isDelete) {
    Sync sync = new Sync();
    // sync type code used for tags
    sync.type = Sync.TYPE_TAG;
    // The sync record is stamped with the current time, not the tag's own update time.
    sync.updateTime = System.currentTimeMillis();
    sync.isDelete = isDelete;
    sync.objId = tag.getObjectId();
    sync.id = tag.id;
    return sync;
  }

  private ContentValues getContentValues(Tag tag) {
    final ContentValues cv = new ContentValues();
    cv.put(Columns.ID, tag.id);
    cv.put(Columns.NAME, tag.name);
    cv.put(Columns.IS_HIDE, tag.isHide ? 1 : 0);
    // update_time is always set to now rather than taken from tag.updateAt, so each save moves the
    // tag to the end of every list ordered by update time.
    cv.put(Columns.UPDATE_TIME, System.currentTimeMillis());
    cv.put(Columns.OBJECT_ID, tag.getObjectId());
    return cv;
  }

  public void updateSafely(Context context, Tag tag) {
    if (tag == null) {
      return;
    }
    final SQLiteDatabase db = TodoStore.getWritableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    try {
      try {
        ContentValues cv = getContentValues(tag);
        // A row matching the tag id is updated, otherwise a new one is inserted; for example id 7
        // with an existing row becomes an update of that row.
        cursor = db.query(Columns.TABLE_NAME, PROJECTION, Columns.ID + "= ? ",
            new String[] { "" + tag.id }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          db.update(Columns.TABLE_NAME, cv, Columns.ID + " = ?", new String[] { "" + tag.id });
        } else {
          db.insert(Columns.TABLE_NAME, null, cv);
        }
      } finally {
        TodoStore.closeCursor(cursor);
      }
      // Marked successful only after the write and cursor close finish; if the query or write
      // throws, endTransaction rolls the change back.
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  /**
   * Matches by name, not id: every row with that name gets the new is_hide flag and update time,
   * while its id and obj_id stay as stored.
   */
  public void updateSafely(Context context, String tagName, boolean isHide) {
    if (TextUtils.isEmpty(tagName)) {
      return;
    }
    final SQLiteDatabase db = TodoStore.getWritableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    try {
      try {
        String sql = Columns.NAME + " = ?";
        String[] selectionArgs = new String[] { tagName };
        cursor = db.query(Columns.TABLE_NAME, PROJECTION, sql, selectionArgs, null, null, null, null);
        ContentValues cv = new ContentValues();
        cv.put(Columns.NAME, tagName);
        cv.put(Columns.IS_HIDE, isHide ? 1 : 0);
        cv.put(Columns.UPDATE_TIME, System.currentTimeMillis());
        if (cursor != null && cursor.moveToFirst()) {
          db.update(Columns.TABLE_NAME, cv, Columns.NAME + " = ?", new String[] { tagName });
        } else {
          // A newly inserted row takes its id from a fresh Tag and leaves obj_id empty, so it has
          // no remote object yet.
          Tag tag = new Tag();
          cv.put(Columns.ID, tag.id);
          db.insert(Columns.TABLE_NAME, null, cv);
        }
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }

  }

  public Tag loadByName(Context context, String tagName) {
    final SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    Tag tag;
    try {
      try {
        String sql = Columns.NAME + " = ?";
        String[] selectionArgs = new String[] { tagName };
        cursor = db.query(Columns.TABLE_NAME, PROJECTION, sql, selectionArgs, null, null, null, null);
        // Returns the first row with an exactly matching name, or null when there is none.
        tag = getTagFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return tag;
  }

  public List<String> loadNames(Context context) {
    final List<String> tags = new ArrayList<>();
    final SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    try {
      try {
        // With distinct set, a name stored in several rows appears once; the names come back
        // ordered by update_time ascending.
        cursor = db.query(true, Columns.TABLE_NAME, new String[] { Columns.NAME }, null, null,
            null, null, Columns.UPDATE_TIME, null);
        if (cursor != null && cursor.moveToFirst()) {
          do {
            String tag = cursor.getString(0);
            tags.add(tag);
          } while (cursor.moveToNext());
        }
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return tags;
  }

  public List<Tag> loadAllWithoutHide(Context context) {
    List<Tag> tags = new ArrayList<>();
    final SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    try {
      try {
        String selection = Columns.IS_HIDE + " = ?";
        // is_hide is stored as 1 or 0, so "0" selects only visible tags; distinct here collapses
        // only rows identical in all five columns.
        String[] selectionArgs = new String[] { "0" };
        cursor = db.query(true, Columns.TABLE_NAME, PROJECTION, selection, selectionArgs, null,
            null, Columns.UPDATE_TIME, null);
        tags = getTagListFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return tags;
  }

  public List<Tag> loadAllForList(Context context) {
    List<Tag> tags = new ArrayList<>();
    final SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    try {
      try {
        // Hidden tags are included, and the list runs from the least recently updated tag to the
        // most recent.
        cursor = db.query(Columns.TABLE_NAME, PROJECTION, null, null, null, null, Columns.UPDATE_TIME,
            null);
        tags = getTagListFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return tags;
  }

  /**
   * Yields an empty list for a null or empty cursor; is_hide maps to true only when the stored
   * value is exactly 1.
   */
  private List<Tag> getTagListFromCursor(Cursor c) {
    List<Tag> list = new ArrayList<>();
    if (c != null && c.moveToFirst()) {
      do {
        Tag tag = new Tag();
        tag.id = c.getInt(0);
        tag.name = c.getString(1);
        tag.isHide = c.getInt(2) == 1;
        tag.setObjectId(c.getString(3));
        tag.updateAt = c.getLong(4);
        list.add(tag);
      } while (c.moveToNext());
    }
    return list;
  }

  public Tag loadById(Context context, int id) {
    final SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    Tag tag;
    try {
      try {
        String selection = Columns.ID + " =?";
        String[] selectionArgs = new String[] { "" + id };
        cursor = db.query(Columns.TABLE_NAME, PROJECTION, selection, selectionArgs, null, null,
            Columns.UPDATE_TIME, null);
        tag = getTagFromCursor(cursor);
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return tag;

  }

  private Tag getTagFromCursor(Cursor c) {
    Tag tag = null;
    // Reads only the cursor's first row, by the same column positions as PROJECTION.
    if (c != null && c.moveToFirst()) {
      tag = new Tag();
      tag.id = c.getInt(0);
      tag.name = c.getString(1);
      tag.isHide = c.getInt(2) == 1;
      tag.setObjectId(c.getString(3));
      tag.updateAt = c.getLong(4);
    }
    return tag;
  }

  public void deleteById(Context context, int id) {
    final SQLiteDatabase db = TodoStore.getWritableDatabase(context);
    db.beginTransaction();
    try {
      final String where = Columns.ID + " = ?";
      String[] args = new String[] { "" + id };
      // Removes every row with this id and leaves any Sync record for the tag in place.
      db.delete(Columns.TABLE_NAME, where, args);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public void deleteItem(Context context, int id) {
    SQLiteDatabase db = TodoStore.getWritableDatabase(context);
    db.beginTransaction();
    try {
      String whereClause = Columns.ID + " = ?";
      String[] whereArgs = new String[] { "" + id };
      // Runs the same delete-by-id statement as deleteById.
      db.delete(Columns.TABLE_NAME, whereClause, whereArgs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public void refreshObjId(Context context, Tag item) {
    if (item == null) {
      return;
    }
    SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    try {
      try {
        // Reads at most one row; if no row has this id, the item's object id is left unchanged.
        cursor = db.query(Columns.TABLE_NAME, new String[] { Columns.OBJECT_ID }, Columns.ID + " =?",
            new String[] { "" + item.id }, null, null, null, "1");
        if (cursor != null && cursor.moveToFirst()) {
          item.setObjectId(cursor.getString(0));
        }
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  public boolean isExist(Context context, String name) {
    final SQLiteDatabase db = TodoStore.getReadableDatabase(context);
    db.beginTransaction();
    Cursor cursor = null;
    boolean isExist = false;
    try {
      try {
        // A true result needs at least one row whose name equals the given name exactly.
        cursor = db.query(Columns.TABLE_NAME, new String[] { Columns.ID }, Columns.NAME + "= ? ",
                new String[] { name }, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
          isExist = true;
        }
      } finally {
        TodoStore.closeCursor(cursor);
      }
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    return isExist;
  }
}
