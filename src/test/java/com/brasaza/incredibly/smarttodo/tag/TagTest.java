/*
 * Covers the tag screen (TagActivity) and the tag and task store queries behind it. The screen
 * pairs a form (name field, default switch, hide switch) with a list of tags with counts. The form
 * is saved through the action_reset menu item, a long-press and then the snackbar action delete a
 * row, and a back press while the form is in use does not finish the screen. The screen fills its
 * form after a delay, so tests advance the main looper by 500 ms, and one test taps a row before
 * that delay on purpose. The store tests create rows directly with tag and task, and the deletion
 * test calls TagPresenter with a stub View.
 */
package com.brasaza.incredibly.smarttodo.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.main.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class TagTest extends AppTest {

    @Test
    public void tagsScreenAddsRenamesHidesDefaultsDeletesAndTheDrawerFollows() {
        MainActivity main = launch();
        NavigationView nav = (NavigationView) main.findViewById(R.id.navigation_view);
        nav.getMenu().performIdentifierAction(R.id.action_category, 0);
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        TagActivity tags = Robolectric.buildActivity(TagActivity.class, started.intent).setup().get();
        // Runs the delayed work, including the form's first fill, by advancing the main looper 500
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TagStore store = TagStore.getInstance();
        EditText edit = (EditText) tags.findViewById(R.id.text_input_edit);
        RecyclerView list = (RecyclerView) tags.findViewById(R.id.recycler_view);
        assertEquals("默认", edit.getText().toString());
        // The seeded default tag holds all four sample tasks, none done.
        assertEquals("默认 已完成(0)/总数(4)", rowText(list, 0));

        // This back press leaves the screen open, and two are needed later to finish it.
        tags.onBackPressed();
        assertFalse(tags.isFinishing());
        // An empty name and a duplicate name are rejected with toasts. A new name is added at row
        // 0.
        save(tags, "");
        assertEquals("标签不能为空", ShadowToast.getTextOfLatestToast());
        save(tags, "默认");
        assertEquals("已有同名标签存在", ShadowToast.getTextOfLatestToast());
        save(tags, "工作");
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("工作 已完成(0)/总数(0)", rowText(list, 0));
        // The id is kept so the rename below can be shown to update the same row.
        int id = store.loadByName(tags, "工作").id;

        tags.onBackPressed();
        // Tapping a row loads that tag into the form, so the next save renames it.
        row(list, 0).performClick();
        assertEquals("工作", edit.getText().toString());
        save(tags, "学习");
        assertEquals(id, store.loadByName(tags, "学习").id);
        assertNull(store.loadByName(tags, "工作"));
        // The default switch stores the tag's name under DEFAULT_TAG.
        tags.findViewById(R.id.default_switch).performClick();
        assertEquals("学习", PreferenceManager.getDefaultSharedPreferences(tags).getString("DEFAULT_TAG", null));
        View hide = tags.findViewById(R.id.hide_switch);
        hide.performClick();
        assertTrue(store.loadByName(tags, "学习").isHide);
        hide.performClick();
        assertFalse(store.loadByName(tags, "学习").isHide);

        // Row 1 is the seeded default tag. Deleting it also deletes its four tasks, which leaves
        // TABLE_TASK empty.
        delete(tags, list, 1);
        assertNull(store.loadByName(tags, "默认"));
        assertEquals(0, count("TABLE_TASK"));
        assertEquals("学习 已完成(0)/总数(0)", rowText(list, 0));
        assertEquals(1, list.getAdapter().getItemCount());

        tags.onBackPressed();
        tags.onBackPressed();
        assertTrue(tags.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tags).getResultCode());
        // Passing the result back makes main rebuild its drawer.
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
        List<String> drawerTags = new ArrayList<>();
        Menu menu = nav.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Tags appear in the drawer as items with id 0, and the other items have their own
            // ids.
            if (menu.getItem(i).getItemId() == 0) drawerTags.add(menu.getItem(i).getTitle().toString());
        }
        assertEquals("[学习]", drawerTags.toString());
    }

    @Test
    public void deletingTheTagInTheFormLeavesTheFormForANewTag() {
        launch();
        TagActivity tags = Robolectric.buildActivity(TagActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The deleted tag's id is kept so the tag saved later can be shown to be a new row.
        int deleted = TagStore.getInstance().loadByName(tags, "默认").id;
        View row = row((RecyclerView) tags.findViewById(R.id.recycler_view), 0);
        row.performLongClick();
        idle();
        tags.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        // Taps on the row on its way out do nothing.
        row.performClick();
        row.performLongClick();
        idle();
        // With the form's tag gone, the hide switch has nothing to change.
        tags.findViewById(R.id.hide_switch).performClick();
        save(tags, "工作");
        List<Tag> all = TagStore.getInstance().loadAllForList(tags);
        assertEquals(1, all.size());
        assertEquals("工作", all.get(0).name);
        // A new id shows the save inserted a tag and did not revive the deleted one.
        assertNotEquals(deleted, all.get(0).id);
    }

    @Test
    public void aTagTappedBeforeTheFormLoadsIsNotMadeTheDefault() {
        launch();
        tag("工作");
        TagActivity tags = Robolectric.buildActivity(TagActivity.class).setup().get();
        RecyclerView list = (RecyclerView) tags.findViewById(R.id.recycler_view);
        // The list order of the two tags is not fixed, so the row is found by its text.
        int position = rowText(list, 0).startsWith("工作") ? 0 : 1;
        // The tap lands before the 500 ms fill has run.
        row(list, position).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The getString fallback is the seeded default name, so the assertion passes only if the
        // default was left unchanged.
        assertEquals("默认", PreferenceManager.getDefaultSharedPreferences(tags).getString("DEFAULT_TAG", "默认"));
    }

    @Test
    public void countsTasksWithAStateAsDoneOverAllTasksOfTheTag() {
        Tag work = tag("工作");
        // The tasks have states 0/1, 1/1 and 1/3, so any nonzero state counts as done and the
        // worked count is 2 of 3. The task in the other tag is not counted.
        task(work, 0, 1);
        task(work, 1, 1);
        task(work, 1, 3);
        task(tag("生活"), 1, 1);
        Pair<Integer, Integer> counts = TaskStore.getInstance().getCountByTag(app(), work);
        assertEquals(2, (int) counts.first);
        assertEquals(3, (int) counts.second);
        // A tag with no tasks gives 0 of 0.
        counts = TaskStore.getInstance().getCountByTag(app(), tag("空"));
        assertEquals(0, (int) counts.first);
        assertEquals(0, (int) counts.second);
    }

    @Test
    public void aNameIsTakenOnlyByATagOfExactlyThatName() {
        tag("工作");
        assertTrue(TagStore.getInstance().isExist(app(), "工作"));
        // Neither a prefix nor a longer name counts as a match.
        assertFalse(TagStore.getInstance().isExist(app(), "工"));
        assertFalse(TagStore.getInstance().isExist(app(), "工作室"));
    }

    @Test
    public void deletingATagDeletesItsTasksTheirNotifiesReviewsAndQueuedSyncsOnly() {
        Tag work = tag("工作");
        Tag home = tag("生活");
        // pushRemote queues sync rows. Each of the two tasks below gets one too, along with a
        // reminder and a review row.
        TagStore.getInstance().pushRemote(app(), work);
        for (int i = 0; i < 2; i++) {
            Task task = task(work, 0, 3);
            TaskStore.getInstance().pushRemote(app(), task);
            Notify notify = new Notify(1, 5);
            notify.taskId = task.id;
            NotifyStore.getInstance().updateSafely(app(), notify);
            Review review = new Review(3, 1, 1);
            review.taskId = task.id;
            ReviewStore.getInstance().updateSafely(app(), review);
        }
        // This task is in the other tag and must survive the delete.
        Task kept = task(home, 0, 1);
        final int[] deleted = {-1};
        // The stub View records only the position the presenter reports back for deletion.
        new TagPresenter(new TagContract.View() {
            public void showItem(Tag item, int position) {}
            public void showTags(List<Tag> tags) {}
            public void deleteItem(Tag item, int position) { deleted[0] = position; }
            public void addItem(Tag item) {}
        }).deleteItem(app(), work, 3);

        // The presenter passes the position it was given on to the view unchanged.
        assertEquals(3, deleted[0]);
        assertNull(TagStore.getInstance().loadById(app(), work.id));
        assertEquals("生活", TagStore.getInstance().loadById(app(), home.id).name);
        assertEquals(1, count("TABLE_TASK"));
        assertEquals(kept.content, TaskStore.getInstance().loadTaskById(app(), kept.id).content);
        assertEquals(0, count("TABLE_NOTIFY"));
        assertEquals(0, count("TABLE_REVIEW"));
        // Every queued sync row belonged to the deleted tag or its tasks, so none is left.
        assertEquals(0, count("TABLE_SYNC"));
    }

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    private static Tag tag(String name) {
        Tag tag = new Tag(name, false);
        TagStore.getInstance().updateSafely(app(), tag);
        return tag;
    }

    private static Task task(Tag tag, int state, int maxState) {
        // The content is built from the tag name and states, which keeps each test task's text
        // distinct.
        Task task = new Task(tag.name + state + "/" + maxState, false, false);
        task.tagId = tag.id;
        task.state = state;
        task.maxState = maxState;
        TaskStore.getInstance().updateSafely(app(), task);
        return task;
    }

    private static void save(TagActivity tags, String name) {
        ((EditText) tags.findViewById(R.id.text_input_edit)).setText(name);
        // action_reset is the form's save action.
        shadowOf(tags).clickMenuItem(R.id.action_reset);
        idle();
    }

    private static void delete(TagActivity tags, RecyclerView list, int position) {
        row(list, position).performLongClick();
        idle();
        tags.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        idle();
    }

    private static View row(RecyclerView list, int position) {
        // Pending layout must run first, or the lookup returns a null holder.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position) {
        View row = row(list, position);
        idle();
        // The row's title and its done/total count, joined by a space.
        return ((TextView) row.findViewById(R.id.text_title)).getText() + " "
                + ((TextView) row.findViewById(R.id.text_count)).getText();
    }
}
