package com.brasaza.incredibly.smarttodo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobUser;

import com.brasaza.incredibly.smarttodo.base.provider.TodoStore;
import com.brasaza.incredibly.smarttodo.main.MainActivity;
import com.brasaza.incredibly.smarttodo.splash.SplashActivity;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Base of the app's tests: each test gets a fresh install (database, cloud store, signed-out
 * user), and work sent to the io scheduler runs at once on the calling thread, so a test only
 * has to idle the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshInstall() throws Exception {
        RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
        setStatic(TodoStore.class, "sInstance", null);
        Field tables = BmobObject.class.getDeclaredField("TABLES");
        tables.setAccessible(true);
        ((Map<?, ?>) tables.get(null)).clear();
        BmobUser.logOut();
    }

    @After
    public void closeDatabase() throws Exception {
        TodoStore.getInstance(RuntimeEnvironment.getApplication()).close();
        RxJavaHooks.reset();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the launcher activity and returns the main screen it hands over to. */
    protected static MainActivity launch() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    /** Starts the activity that {@code from} started last, with the intent it was given. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static int count(String table) {
        Cursor cursor = TodoStore.getReadableDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT COUNT(*) FROM " + table, null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }
}
