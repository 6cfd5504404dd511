package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Stub: an in-process stand-in for the Bmob cloud SDK's BmobObject (cn.bmob.v3), which no registry
 * here serves; there is no server. Each class has one static in-memory table named after it
 * (BmobUser and its subclasses: "_User"). A row is a map of the object's public instance fields
 * plus objectId, createdAt and updatedAt; a BmobObject-valued field such as Task.user is kept as
 * its objectId, like a server's pointer. objectIds are 10 random letters and digits.
 * Listeners are called synchronously on the calling thread before the call returns (the real SDK
 * posts them to the main thread). The app's listener bodies only write SQLite and the sync queue,
 * and the one view update after a sync goes through PullCallback, which posts to the main thread.
 */
public class BmobObject {
    private static final Map<String, Map<String, Map<String, Object>>> TABLES = new HashMap<>();
    private static final String ID_CHARS =
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final Random RANDOM = new Random();

    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    /**
     * Inserts a new row and hands its generated objectId to the listener.
     */
    public void save(SaveListener<String> listener) {
        listener.done(insert(this, now()), null);
    }

    /**
     * Replaces the row objId with this object's fields; an unknown objId gives error 101.
     */
    public void update(String objId, UpdateListener listener) {
        listener.done(replace(objId, this, now()));
    }

    /**
     * Removes the row objId from this class's table; an unknown objId gives error 101.
     */
    public void delete(String objId, UpdateListener listener) {
        listener.done(remove(tableName(getClass()), objId));
    }

    /**
     * The public instance fields, a BmobObject value stored as its objectId.
     */
    Map<String, Object> toRow() {
        Map<String, Object> row = new HashMap<>();
        try {
            for (Field field : getClass().getFields()) {
                if (Modifier.isStatic(field.getModifiers())) continue;
                Object value = field.get(this);
                row.put(field.getName(), value instanceof BmobObject ? ((BmobObject) value).objectId : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    /**
     * Sets objectId and the public instance fields from a row; a pointer field gets a new object
     * that carries only the objectId.
     */
    void fromRow(Map<String, Object> row) {
        objectId = (String) row.get("objectId");
        try {
            for (Field field : getClass().getFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers)) continue;
                Object value = row.get(field.getName());
                if (value != null && BmobObject.class.isAssignableFrom(field.getType())) {
                    BmobObject pointer = (BmobObject) newInstance(field.getType());
                    pointer.objectId = (String) value;
                    value = pointer;
                }
                if (value != null || !field.getType().isPrimitive()) field.set(this, value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static String tableName(Class<?> clazz) {
        return BmobUser.class.isAssignableFrom(clazz) ? "_User" : clazz.getSimpleName();
    }

    /**
     * A fresh object of clazz (which needs a public no-arg constructor) filled from the row.
     */
    static <T> T copyOf(Class<T> clazz, Map<String, Object> row) {
        T copy = newInstance(clazz);
        ((BmobObject) copy).fromRow(row);
        return copy;
    }

    private static <T> T newInstance(Class<T> clazz) {
        try {
            return clazz.getConstructor().newInstance();
        } catch (Exception e) {
            throw new IllegalStateException("no public no-arg constructor in " + clazz, e);
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    static BmobException notFound(String objId) {
        return new BmobException(101, "object not found for " + objId + ".");
    }

    /**
     * A snapshot of the table's rows; rows are never changed once stored, only replaced.
     */
    static List<Map<String, Object>> rows(String table) {
        synchronized (TABLES) {
            return new ArrayList<>(table(table).values());
        }
    }

    static String insert(BmobObject object, String at) {
        Map<String, Object> row = object.toRow();
        synchronized (TABLES) {
            Map<String, Map<String, Object>> table = table(tableName(object.getClass()));
            String id;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 10; i++) sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
                id = sb.toString();
            } while (table.containsKey(id));
            row.put("objectId", id);
            row.put("createdAt", at);
            row.put("updatedAt", at);
            table.put(id, row);
            return id;
        }
    }

    static BmobException replace(String objId, BmobObject object, String at) {
        Map<String, Object> row = object.toRow();
        synchronized (TABLES) {
            Map<String, Map<String, Object>> table = table(tableName(object.getClass()));
            Map<String, Object> old = table.get(objId);
            if (old == null) return notFound(objId);
            row.put("objectId", objId);
            row.put("createdAt", old.get("createdAt"));
            row.put("updatedAt", at);
            table.put(objId, row);
            return null;
        }
    }

    static BmobException remove(String table, String objId) {
        synchronized (TABLES) {
            return table(table).remove(objId) == null ? notFound(objId) : null;
        }
    }

    private static Map<String, Map<String, Object>> table(String name) {
        Map<String, Map<String, Object>> table = TABLES.get(name);
        if (table == null) {
            table = new LinkedHashMap<>();
            TABLES.put(name, table);
        }
        return table;
    }
}
