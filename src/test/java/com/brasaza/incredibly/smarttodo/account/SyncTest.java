/*
 * Checks the sync menu action against the Bmob cloud. Local changes are queued in `TABLE_SYNC`,
 * and a sync pushes each queued entry as an insert, update or delete and writes the cloud objectId
 * back. It then pulls tasks for the current view, keeping whichever copy has the later `updateAt`.
 * Helpers sign up through the UI, store and push already-uploaded tasks, and click the sync item
 * followed by `idle`. Both sides are read back: the cloud through blocking `BmobQuery` calls, the
 * local rows by SQL on `OBJ_ID`. One test swaps RxJava's start hook to fail all observables and
 * clears it again before anything else queries.
 */
package com.brasaza.incredibly.smarttodo.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import cn.bmob.v3.BmobObject;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.SaveListener;
import cn.bmob.v3.listener.UpdateListener;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.add.AddActivity;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Repeat;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.model.User;
import com.brasaza.incredibly.smarttodo.base.provider.RepeatStore;
import com.brasaza.incredibly.smarttodo.base.provider.SyncStore;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.provider.TodoStore;
import com.brasaza.incredibly.smarttodo.main.LoginActivity;
import com.brasaza.incredibly.smarttodo.main.MainActivity;
import com.brasaza.incredibly.smarttodo.main.TaskAdaptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func2;
import rx.plugins.RxJavaHooks;

/** The sync menu item pushes the queued changes, then pulls the current view back. */
public class SyncTest extends AppTest {

    /**
     * Callbacks that ignore the outcome; each test checks the cloud's state by querying it
     * afterwards instead.
     */
    private static final UpdateListener IGNORE = new UpdateListener() {
        @Override
        public void done(BmobException e) {
        }
    };

    private static final SaveListener<String> SAVED = new SaveListener<String>() {
        @Override
        public void done(String objectId, BmobException e) {
        }
    };

    /** No network: every cloud query, like any other observable work, fails. */
    @SuppressWarnings("rawtypes")
    private static final Func2<Observable, Observable.OnSubscribe, Observable.OnSubscribe> OFFLINE =
            new Func2<Observable, Observable.OnSubscribe, Observable.OnSubscribe>() {
                // Installed through `RxJavaHooks.setOnObservableStart`, this replaces each
                // starting observable's subscribe action. The new action only errors with an
                // `IOException`, so no query or upload reaches the cloud while it is set.
                @Override
                public Observable.OnSubscribe call(Observable observable, Observable.OnSubscribe onSubscribe) {
                    return new Observable.OnSubscribe<Object>() {
                        @Override
                        public void call(Subscriber<? super Object> subscriber) {
                            subscriber.onError(new IOException("offline"));
                        }
                    };
                }
            };

    @Test
    public void syncUploadsWhatWasQueuedAndPullsNewerCloudCopies() {
        MainActivity main = launch();
        // Signed out, the sync is refused with a toast. The cloud stays empty, not even the tag
        // queued at first boot is sent.
        sync(main);
        assertEquals("先登录再同步!", ShadowToast.getTextOfLatestToast());
        assertTrue(cloud(Tag.class).isEmpty());

        // Signed out, a task with a reminder, a review and a repeat is only queued, like the
        // first boot's tag.
        main.findViewById(R.id.fab_add).performClick();
        AddActivity add = next(main, AddActivity.class);
        idle();
        ((EditText) add.findViewById(R.id.edit_text)).setText("同步我");
        add.showExeTime(new Label(1, 1, 1));
        add.showNotifies(new ArrayList<>(Collections.singletonList(new Label(2, 1, 0))), true);
        add.showReviews(new Label(3, 3, 1), true);
        add.showRepeat(new Repeat(127), true);
        shadowOf(add).clickMenuItem(R.id.action_create);
        // Five is the four rows just created (task, notify, review, repeat) plus the tag already
        // in the queue.
        assertEquals(5, count("TABLE_SYNC"));

        // `signUp` returns the same main screen, so this sync runs signed in and must empty the
        // queue.
        sync(signUp(main));
        assertEquals(0, count("TABLE_SYNC"));
        // One cloud row each, its objectId written back to the local row.
        Class<?>[] types = {Task.class, Tag.class, Notify.class, Review.class, Repeat.class};
        String[] tables = {"TABLE_TASK", "TABLE_TAG", "TABLE_NOTIFY", "TABLE_REVIEW", "TABLE_REPEAT"};
        for (int i = 0; i < types.length; i++) {
            // The type and table arrays pair by index, and the table name doubles as the assertion
            // message. The set comparison plus size one means no row was uploaded twice or left
            // without its objectId.
            assertEquals(tables[i], objectIds(cloud(types[i].asSubclass(BmobObject.class))), localObjectIds(tables[i]));
            assertEquals(tables[i], 1, localObjectIds(tables[i]).size());
        }
        Task task = cloud(Task.class).get(0);
        assertEquals("同步我", task.content);
        // The uploaded task carries a pointer to the user who was signed in when it was pushed.
        assertEquals(User.getCurrentUser(User.class).getObjectId(), task.user.getObjectId());

        // Changed in the cloud (newer updateAt, due at noon today): the pull replaces the local copy.
        task.content = "云端改过";
        task.executeAt = DateTime.now().withTimeAtStartOfDay().plusHours(12).getMillis();
        // `updateAt` is raised by a second so the cloud copy is the newer one. Otherwise the pull
        // would keep the local content.
        task.updateAt += 1000;
        task.update(task.getObjectId(), IGNORE);
        sync(main);
        // The row index is reused below to long-click that same task in the list.
        int row = contents(main).indexOf("云端改过");
        assertTrue(row >= 0);

        // Deleted here: gone from the cloud after the next sync, and not pulled back.
        ((RecyclerView) main.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(row)
                .itemView.performLongClick();
        shadowOf(main).clickMenuItem(R.id.action_delete);
        // `idle` lets the delete show its snackbar before its action button is looked up by the
        // design library's id.
        idle();
        main.findViewById(android.support.design.R.id.snackbar_action).performClick();
        sync(main);
        assertTrue(cloud(Task.class).isEmpty());
        assertFalse(contents(main).contains("云端改过"));
    }

    /**
     * Never uploaded + deleted: dropped; + kept: inserted; uploaded + deleted: removed; + kept:
     * updated. The queue keeps one entry per row and type, the latest.
     */
    @Test
    public void syncTakesEachQueuedTaskByItsBranch() {
        MainActivity main = signUp(launch());
        TaskStore tasks = TaskStore.getInstance();
        SyncStore queue = SyncStore.getInstance();
        // A task queued as deleted that was never stored or uploaded; the sync is expected to drop
        // it.
        queue.updateSafely(main, TaskStore.getSync(new Task("a", false, false), true));
        Task neverUploadedKept = new Task("b", false, false);
        tasks.updateSafely(main, neverUploadedKept);
        queue.updateSafely(main, TaskStore.getSync(neverUploadedKept, false));
        Task uploadedDeleted = uploaded("c");
        // Queued first as an update, then deleted and queued again as a delete. The queue keeps
        // only the later entry for this row, so four entries are added, not five.
        queue.updateSafely(main, TaskStore.getSync(uploadedDeleted, false));
        tasks.deleteById(main, uploadedDeleted.id);
        queue.updateSafely(main, TaskStore.getSync(uploadedDeleted, true));
        Task uploadedKept = uploaded("d");
        uploadedKept.content = "d2";
        // `updateAt` of now makes this copy newer than the cloud one, which `uploaded` stamped an
        // hour back.
        uploadedKept.updateAt = System.currentTimeMillis();
        tasks.updateSafely(main, uploadedKept);
        queue.updateSafely(main, TaskStore.getSync(uploadedKept, false));
        assertEquals(5, count("TABLE_SYNC")); // these four and the first boot's tag

        // Offline, the remote delete and update cannot look up their cloud rows: they stay queued.
        RxJavaHooks.setOnObservableStart(OFFLINE);
        sync(main);
        // Cleared straight away; left set, every later query here, including the helpers' blocking
        // reads, would fail too.
        RxJavaHooks.setOnObservableStart(null);
        assertEquals(2, count("TABLE_SYNC"));
        sync(main);
        assertEquals(0, count("TABLE_SYNC"));
        // Online, the two leftovers are done. The cloud then holds only the inserted b and the
        // updated d2, with c deleted.
        List<Task> cloud = cloud(Task.class);
        assertEquals(2, cloud.size());
        for (Task task : cloud) {
            // Cloud rows carry the local `id` column, so each is matched to its task by it.
            assertEquals(task.id == neverUploadedKept.id ? "b" : "d2", task.content);
        }
        assertEquals(objectIds(cloud), localObjectIds("TABLE_TASK"));
    }

    /** The pull keeps the local copy unless the cloud's is newer, and adds the tasks it lacks. */
    @Test
    public void pullKeepsTheNewerCopy() {
        MainActivity main = signUp(launch());
        Task stale = uploaded("本地");
        stale.content = "旧的";
        // The cloud copy gets other content and an `updateAt` a second earlier, so it is older
        // than the local row and must not replace it.
        stale.updateAt -= 1000;
        stale.update(stale.getObjectId(), IGNORE);
        // Saved straight to the cloud with no local row and due at the same time, so the pull must
        // add it.
        Task elsewhere = new Task("别处", false, false);
        elsewhere.executeAt = stale.executeAt;
        elsewhere.user = User.getCurrentUser(User.class);
        elsewhere.save(SAVED);
        Task tonight = new Task("今晚", false, false);
        // Its deadline is the last millisecond of today, which places it in today's view by
        // deadline.
        tonight.deadline = DateTime.now().millisOfDay().withMaximumValue().getMillis();
        tonight.user = elsewhere.user;
        tonight.save(SAVED);

        sync(main);
        // Read from the local store, not the list, to show the stored row itself kept its content.
        assertEquals("本地", TaskStore.getInstance().loadTaskById(main, stale.id).content);
        List<String> contents = contents(main);
        assertTrue(contents.contains("本地"));
        assertTrue(contents.contains("别处"));
        assertTrue(contents.contains("今晚"));
        assertFalse(contents.contains("旧的"));
    }

    /** A cloud row that refuses an update is tried again as an update, and never deleted. */
    @Test
    public void aRefusedUpdateIsQueuedAgainAsAnUpdate() {
        MainActivity main = signUp(launch());
        Task task = uploaded("e");
        Tag tag = new Tag("家务", false);
        Repeat repeat = new Repeat(127);
        // All three start with the task's `updateAt`, an hour in the past.
        tag.updateAt = repeat.updateAt = task.updateAt;
        TagStore.getInstance().updateSafely(main, tag);
        TagStore.getInstance().pushRemote(main, tag);
        RepeatStore.getInstance().updateSafely(main, repeat);
        RepeatStore.getInstance().pushRemote(main, repeat);
        // Each cloud row now stands under another objectId, so updating the old one fails.
        for (BmobObject row : new BmobObject[]{task, tag, repeat}) {
            // The objectId is cleared before `save` so the cloud makes a new row instead of
            // updating. It is put back afterwards so the pushes below still aim at the deleted
            // row.
            String objectId = row.getObjectId();
            row.delete(objectId, IGNORE);
            row.setObjectId(null);
            row.save(SAVED);
            row.setObjectId(objectId);
        }
        // A fresh `updateAt` and a second push queue each object as an update against an objectId
        // that no longer exists.
        task.updateAt = tag.updateAt = repeat.updateAt = System.currentTimeMillis();
        TaskStore.getInstance().updateSafely(main, task);
        TaskStore.getInstance().pushRemote(main, task);
        TagStore.getInstance().updateSafely(main, tag);
        TagStore.getInstance().pushRemote(main, tag);
        RepeatStore.getInstance().updateSafely(main, repeat);
        RepeatStore.getInstance().pushRemote(main, repeat);

        // Two syncs: the refused update is queued again by the first and tried by the second.
        // Exactly one cloud row per id must remain.
        sync(main);
        sync(main);
        assertEquals(1, cloudRows(Task.class, task.id));
        assertEquals(1, cloudRows(Tag.class, tag.id));
        assertEquals(1, cloudRows(Repeat.class, repeat.id));
    }

    /**
     * Signs up as in `SignInTest`, but passes on whatever result code the login screen set, and
     * returns the main screen so calls can be chained.
     */
    private static MainActivity signUp(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0)
                .findViewById(R.id.header_image).performClick();
        LoginActivity login = next(main, LoginActivity.class);
        ((EditText) login.findViewById(R.id.edit_username)).setText("amy");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret");
        login.findViewById(R.id.button_sign_up).performClick();
        shadowOf(main).receiveResult(login.getIntent(), shadowOf(login).getResultCode(), null);
        return main;
    }

    /** A task due at noon today, an hour old, stored and pushed while signed in. */
    private static Task uploaded(String content) {
        // Uses the application context, so it needs no activity. Setting `updateAt` an hour back
        // makes later edits stamped with now the newer ones.
        Context context = RuntimeEnvironment.getApplication();
        Task task = new Task(content, false, false);
        task.executeAt = DateTime.now().withTimeAtStartOfDay().plusHours(12).getMillis();
        task.updateAt -= 3600000L;
        TaskStore.getInstance().updateSafely(context, task);
        TaskStore.getInstance().pushRemote(context, task);
        return task;
    }

    private static void sync(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_synchronize);
        // `idle` runs the work the click started before the caller checks results.
        idle();
    }

    private static <T extends BmobObject> List<T> cloud(Class<T> type) {
        // `toBlocking().first()` waits for the query's list. It throws if the observable errors,
        // as it would while `OFFLINE` is installed.
        return new BmobQuery<T>().findObjectsObservable(type).toBlocking().first();
    }

    private static <T extends BmobObject> int cloudRows(Class<T> type, int id) {
        // Counts cloud rows by their own `id` column, whatever objectId they stand under.
        return new BmobQuery<T>().addWhereEqualTo("id", id).findObjectsObservable(type).toBlocking().first().size();
    }

    private static Set<String> objectIds(List<? extends BmobObject> rows) {
        Set<String> ids = new HashSet<>();
        for (BmobObject row : rows) {
            ids.add(row.getObjectId());
        }
        return ids;
    }

    private static Set<String> localObjectIds(String table) {
        Set<String> ids = new HashSet<>();
        // Rows whose `OBJ_ID` is null, never uploaded, are left out so the set compares directly
        // with the cloud's objectIds.
        Cursor cursor = TodoStore.getReadableDatabase(RuntimeEnvironment.getApplication())
                .rawQuery("SELECT OBJ_ID FROM " + table + " WHERE OBJ_ID IS NOT NULL", null);
        while (cursor.moveToNext()) {
            ids.add(cursor.getString(0));
        }
        cursor.close();
        return ids;
    }

    /**
     * Kept in adapter order, so `indexOf` gives the list position used for the long click.
     */
    private static List<String> contents(MainActivity main) {
        TaskAdaptor adaptor = (TaskAdaptor) ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter();
        List<String> contents = new ArrayList<>();
        for (int i = 0; i < adaptor.getItemCount(); i++) {
            contents.add(adaptor.getTaskFromPosition(i).content);
        }
        return contents;
    }
}
