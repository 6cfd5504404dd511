package cn.bmob.v3;

import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;

import java.util.Map;

/**
 * Stub: a plain sign-in stand-in for the Bmob cloud SDK's BmobUser (cn.bmob.v3); there is no
 * server. Users are rows of the in-memory "_User" table (see BmobObject). Sign up refuses a taken
 * name, log in refuses a wrong password, and the signed-in user is kept in memory until logOut.
 * Listeners are called synchronously on the calling thread.
 */
public class BmobUser extends BmobObject {
    private static volatile String sCurrentId;
    private String username;
    private String password;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Stores this user and signs it in; the listener gets this object, or error 202 for a taken
     * name.
     */
    @SuppressWarnings("unchecked")
    public <T> void signUp(SaveListener<T> listener) {
        BmobException error = null;
        synchronized (BmobUser.class) {
            if (findByName(username) != null) {
                error = new BmobException(202, "username '" + username + "' already taken.");
            } else {
                setObjectId(insert(this, now()));
                sCurrentId = getObjectId();
            }
        }
        listener.done(error == null ? (T) this : null, error);
    }

    /**
     * Signs in by name and password; the listener gets a fresh copy of the stored user, or error
     * 101 for an unknown name or a wrong password.
     */
    @SuppressWarnings("unchecked")
    public <T> void login(SaveListener<T> listener) {
        Map<String, Object> row = findByName(username);
        if (row == null || password == null || !password.equals(row.get("password"))) {
            listener.done(null, new BmobException(101, "username or password incorrect."));
            return;
        }
        sCurrentId = (String) row.get("objectId");
        listener.done((T) copyOf(getClass(), row), null);
    }

    public static void logOut() {
        sCurrentId = null;
    }

    /**
     * A fresh copy of the signed-in user as clazz, or null when nobody is signed in.
     */
    public static <T> T getCurrentUser(Class<T> clazz) {
        String id = sCurrentId;
        if (id == null) return null;
        for (Map<String, Object> row : rows("_User")) {
            if (id.equals(row.get("objectId"))) return copyOf(clazz, row);
        }
        return null;
    }

    @Override
    Map<String, Object> toRow() {
        Map<String, Object> row = super.toRow();
        row.put("username", username);
        row.put("password", password);
        return row;
    }

    @Override
    void fromRow(Map<String, Object> row) {
        super.fromRow(row);
        username = (String) row.get("username");
    }

    private static Map<String, Object> findByName(String name) {
        for (Map<String, Object> row : rows("_User")) {
            if (name != null && name.equals(row.get("username"))) return row;
        }
        return null;
    }
}
