/*
 * Tests the main screen: each drawer view lists the tasks that fall in its range or tag, a swipe
 * moves a task a round forward or back, and a long press starts a selection that delete and
 * archive then act on. Each test stores its data first, then launches the activity and waits for
 * the loaders to finish. Later steps drive the UI through the helpers at the end. `screen` reduces
 * what is shown to one comparable string, and `row` lays the list out so that any row can be
 * found. A fixed clock is used where dates matter, and `realClock` resets it after every test.
 */
package com.brasaza.incredibly.smarttodo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.view.XRecyclerView;
import com.codetroopers.betterpickers.calendardatepicker.CalendarDatePickerDialogFragment;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.DateTimeUtils;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen: browsing the views of the drawer, advancing and stepping back a task by
 * swiping its row, and selecting rows to delete or re-tag them.
 */
public class MainScreenTest extends AppTest {
    /**
     * The application context that the stores are written through, shared by the tests and by the
     * `store` and `stored` helpers.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Restores the system clock so that a fixed time set by one test does not leak into the next.
     */
    @After
    public void realClock() {
        DateTimeUtils.setCurrentMillisSystem();
    }

    @Test
    public void drawerViewsShowTheirTasksAndPullReloads() throws Exception {
        // Wednesday 11 June 2025: its week runs Mon 9 to Sun 15.
        DateTimeUtils.setCurrentMillisFixed(new DateTime(2025, 6, 11, 10, 0).getMillis());
        // D later takes `work.id` as its tag, so the tag must be stored before D.
        Tag work = new Tag("工作", false);
        TagStore.getInstance().updateSafely(mContext, work);
        // A falls on the fixed day itself, C later in the same month, and D in the next month
        // under the tag, so each view below adds one more of them.
        store("A", new DateTime(2025, 6, 11, 15, 0), -1);
        // A deadline of exactly Friday 00:00 belongs to Friday, as in Util.isExist's half-open days.
        Task b = store("B", null, -1);
        // B is stored first with no time, then its deadline is set and the same task is stored
        // again.
        b.deadline = new DateTime(2025, 6, 13, 0, 0).getMillis();
        TaskStore.getInstance().updateSafely(mContext, b);
        store("C", new DateTime(2025, 6, 30, 9, 0), -1);
        store("D", new DateTime(2025, 7, 2, 9, 0), work.id);

        MainActivity main = launch();
        idle();
        // The title comes first, then the sorted first letters of the rows. The digits are the
        // sample rows whose content starts with 1 to 4, which are listed before anything is
        // stored.
        assertEquals("今天 1234A", screen(main));
        drawer(main, R.id.action_week);
        assertEquals("本周 1234AB", screen(main));
        drawer(main, R.id.action_month);
        assertEquals("本月 1234ABC", screen(main));
        // The empty view stays hidden while the view has rows.
        View empty = main.findViewById(R.id.empty_view);
        assertEquals(View.GONE, empty.getVisibility());

        // B has no `executeAt` (-1), so the day view finds it through its deadline alone.
        pickDay(main, 13);
        assertEquals("6月13日 B", screen(main));
        pickDay(main, 20);
        // Seven days after B's day no task matches, not even the samples, so the empty view shows.
        assertEquals("6月20日 ", screen(main));
        assertEquals(View.VISIBLE, empty.getVisibility());

        drawer(main, "工作");
        assertEquals("工作 D", screen(main));

        // The view goes back to today first, so that the refresh reloads the view that E belongs
        // to.
        drawer(main, R.id.action_today);
        store("E", new DateTime(2025, 6, 11, 18, 0), -1);
        // The refresh callback is called directly, as a pull gesture would. After the loaders
        // finish, the spinner must be off again.
        main.onRefresh();
        idle();
        assertEquals("今天 1234AE", screen(main));
        assertFalse(((SwipeRefreshLayout) main.findViewById(R.id.refresh_layout)).isRefreshing());
    }

    @Test
    public void swipeRightAdvancesAndSwipeLeftStepsBack() throws Exception {
        Tag study = new Tag("复习", false);
        TagStore.getInstance().updateSafely(mContext, study);
        Task review = new Task("R", true, false);
        review.tagId = study.id;
        // The tag is set before the reviews are built. The progress check at the end expects three
        // rounds in all.
        Loader.createReviewsByLabels(mContext, review, new Label(3, 7, 2));
        TaskStore.getInstance().updateSafely(mContext, review);
        // The alarm assertion below expects this reminder to fire five minutes before `executeAt`.
        Notify reminder = new Notify(1, 5);
        reminder.taskId = review.id;
        reminder.notifyAt = DateTime.now().plusHours(1).getMillis();
        NotifyStore.getInstance().updateSafely(mContext, reminder);
        MainActivity main = launch();
        idle();

        String sample = "1.向右滑动推进或完成任务,向左滑动可以回退任务。";
        swipe(main, sample, ItemTouchHelper.RIGHT);
        // A sample task has a single round, so one right swipe completes it, and its progress
        // reads 1/1.
        assertEquals(1, stored(sample, main).state);
        assertEquals("1/1", ((TextView) row(main, sample).itemView.findViewById(R.id.text_progress)).getText());

        // The first review round is a day later: the task leaves today's list.
        swipe(main, "R", ItemTouchHelper.RIGHT);
        // The task is reloaded from the store, so the check covers what was saved and not the
        // in-memory object.
        Task advanced = TaskStore.getInstance().loadTaskById(mContext, review.id);
        assertEquals(1, advanced.state);
        DateTime tomorrow = DateTime.now().plusDays(1).withTimeAtStartOfDay();
        // Only the day is compared, because the test does not fix the clock and the hour of the
        // next round is not asserted.
        assertEquals(tomorrow, new DateTime(advanced.executeAt).withTimeAtStartOfDay());
        // Signed out too, the alarm moves with the reminder to the next round.
        assertEquals(advanced.executeAt - 5 * 60000, shadowOf((AlarmManager) mContext.getSystemService(
                Context.ALARM_SERVICE)).getNextScheduledAlarm().getTriggerAtMs());
        assertEquals("今天 1234", screen(main));

        // R has left today's list, and `row` throws for a row that is not shown, so the swipe back
        // has to happen in the tag's view.
        drawer(main, "复习");
        swipe(main, "R", ItemTouchHelper.LEFT);
        Task back = TaskStore.getInstance().loadTaskById(mContext, review.id);
        assertEquals(0, back.state);
        // Stepping back from the first round returns the task to state 0, with no execute time and
        // progress 0/3.
        assertEquals(-1, back.executeAt);
        assertEquals("0/3", ((TextView) row(main, "R").itemView.findViewById(R.id.text_progress)).getText());
    }

    @Test
    public void longPressSelectsThenDeleteAndArchiveActOnTheSelection() throws Exception {
        TagStore.getInstance().updateSafely(mContext, new Tag("工作", false));
        Task x = new Task("X", true, false);
        Loader.createReviewsByLabels(mContext, x, new Label(3, 7, 2));
        TaskStore.getInstance().updateSafely(mContext, x);
        Notify notify = new Notify(DateTime.now().plusHours(1).getMillis());
        notify.taskId = x.id;
        NotifyStore.getInstance().updateSafely(mContext, notify);
        MainActivity main = launch();
        idle();

        // The long press starts the selection with X, and a plain tap then adds the sample. The
        // title switches to the selection count.
        row(main, "X").itemView.performLongClick();
        row(main, "1.向右滑动推进或完成任务,向左滑动可以回退任务。").itemView.performClick();
        assertEquals("选中 2 个 1234X", screen(main));
        // Back leaves the selection and the normal title returns.
        main.onBackPressed();
        assertEquals("今天 1234X", screen(main));

        row(main, "X").itemView.performLongClick();
        // X's review and notify rows exist before the delete, so their removal below can be seen.
        assertTrue(count("TABLE_REVIEW") > 0 && count("TABLE_NOTIFY") > 0);
        shadowOf(main).clickMenuItem(R.id.action_delete);
        idle();
        // The snackbar's action is pressed after the delete. The task and every one of its review
        // and notify rows are then gone.
        main.getWindow().getDecorView().findViewById(R.id.snackbar_action).performClick();
        idle();
        assertEquals("今天 1234", screen(main));
        assertNull(TaskStore.getInstance().loadTaskById(mContext, x.id));
        assertEquals(0, count("TABLE_REVIEW") + count("TABLE_NOTIFY"));

        // The sample rows carry the default tag, so that view holds the row to be moved.
        drawer(main, "默认");
        String sample = "3.长按可以删除任务";
        Task moved = stored(sample, main);
        row(main, sample).itemView.performLongClick();
        shadowOf(main).clickMenuItem(R.id.action_archive);
        // The archive dialog lists tag names. The one that matches is clicked, with the position
        // also passed as the id.
        ListView tags = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < tags.getCount(); i++) {
            if ("工作".equals(tags.getItemAtPosition(i))) tags.performItemClick(null, i, i);
        }
        idle();
        // The moved row leaves the default view, and its stored tag id becomes that of the chosen
        // tag.
        assertEquals("默认 124", screen(main));
        assertEquals(TagStore.getInstance().loadByName(mContext, "工作").id,
                TaskStore.getInstance().loadTaskById(mContext, moved.id).tagId);
    }

    /**
     * Selection rules: in selection a tap (the colour block's too) toggles a row and a long press
     * never counts a row twice; leaving selection drops it.
     */
    @Test
    public void tapsToggleTheSelectionAndLeavingItClearsIt() {
        MainActivity main = launch();
        idle();
        String first = "1.向右滑动推进或完成任务,向左滑动可以回退任务。";
        String second = "2.点击颜色块将计时执行任务。";
        row(main, first).itemView.performLongClick();
        // A second long press on a row that is already selected keeps the count at 1.
        row(main, first).itemView.performLongClick();
        assertEquals("选中 1 个 1234", screen(main));
        // During selection, a tap on the colour block only toggles the row. No activity may start.
        row(main, second).itemView.findViewById(R.id.view_tag_color).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("选中 2 个 1234", screen(main));
        row(main, first).itemView.performClick();
        assertEquals("选中 1 个 1234", screen(main));
        assertTrue(row(main, second).itemView.isActivated());

        // The home button ends the selection. The rows lose their activated state, and the next
        // long press counts from 1 again.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertFalse(row(main, second).itemView.isActivated());
        row(main, first).itemView.performLongClick();
        assertEquals("选中 1 个 1234", screen(main));
    }

    /** The empty view shows while the list holds no more than the empty count, and follows it. */
    @Test
    public void emptyViewFollowsTheAdapterUpToTheEmptyCount() {
        XRecyclerView list = new XRecyclerView(mContext);
        View empty = new View(mContext);
        TaskAdaptor adaptor = new TaskAdaptor(null);
        // The empty view follows whichever adapter is set at the moment. An item count up to
        // `setEmptyCount` counts as empty.
        list.setAdapter(adaptor);
        list.setEmptyView(empty);
        list.setEmptyCount(1);
        Task a = new Task("a", true, false);
        // Two rows is more than the empty count of 1, so the view hides. Deleting one leaves 1 row
        // and shows it again.
        adaptor.replaceData(Arrays.asList(a, new Task("b", true, false)));
        assertEquals(View.GONE, empty.getVisibility());
        adaptor.deleteTask(a);
        assertEquals(View.VISIBLE, empty.getVisibility());
        adaptor.addOrReplaceTask(a);
        assertEquals(View.GONE, empty.getVisibility());

        // After the swap, changes to the old adapter no longer move the empty view. Adding c to it
        // leaves the view visible.
        list.setAdapter(new TaskAdaptor(null));
        assertEquals(View.VISIBLE, empty.getVisibility());
        adaptor.addOrReplaceTask(new Task("c", true, false));
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /**
     * A null time is stored as -1. The task keeps the id that the store gives it, for later
     * lookups.
     */
    private Task store(String content, DateTime executeAt, int tagId) {
        Task task = new Task(content, true, false);
        task.executeAt = executeAt == null ? -1 : executeAt.getMillis();
        task.tagId = tagId;
        TaskStore.getInstance().updateSafely(mContext, task);
        return task;
    }

    /** The title, then the first character of each row's content, sorted. */
    private static String screen(MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        // Sorting makes the string independent of the order the list shows rows in.
        char[] rows = new char[list.getAdapter().getItemCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = ((TaskAdaptor) list.getAdapter()).getTaskFromPosition(i).content.charAt(0);
        }
        Arrays.sort(rows);
        return ((TextView) main.findViewById(R.id.title_text)).getText() + " " + new String(rows);
    }

    /**
     * Taps the drawer item by its menu id, then waits for the view's load to finish.
     */
    private static void drawer(MainActivity main, int id) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /** Taps the drawer item of a tag: tag items are added by title, without ids of their own. */
    private static void drawer(MainActivity main, String tag) {
        MenuBuilder menu = (MenuBuilder) ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (tag.equals(menu.getItem(i).getTitle().toString())) menu.performItemAction(menu.getItem(i), 0);
        }
        idle();
    }

    /** Picks a day of June 2025 in the drawer's calendar and confirms it. */
    private static void pickDay(MainActivity main, int day) {
        // Opens the calendar through the drawer's some-day item and finds the dialog by its
        // fragment tag.
        drawer(main, R.id.action_some_day);
        CalendarDatePickerDialogFragment picker = (CalendarDatePickerDialogFragment)
                main.getSupportFragmentManager().findFragmentByTag("TIME_SELECT");
        // The month is zero-based here, so 5 picks the sixth month of the year.
        picker.onDayOfMonthSelected(2025, 5, day);
        picker.getDialog().findViewById(R.id.done_button).performClick();
        idle();
    }

    /** Lays the list out tall enough for every row and returns the row showing content. */
    private static RecyclerView.ViewHolder row(MainActivity main, String content) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        list.requestLayout();
        // A 4000-pixel height is assumed to bind every row. Off-screen rows would have no view
        // holder, and the lookup below would fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (content.equals(((TextView) holder.itemView.findViewById(R.id.text_content)).getText().toString())) {
                return holder;
            }
        }
        // Fails the test with the missing content, instead of returning null.
        throw new AssertionError("no row " + content);
    }

    /**
     * Maps the shown row to its adapter position, then to its task id, and reloads that task from
     * the store.
     */
    private Task stored(String content, MainActivity main) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        int position = row(main, content).getAdapterPosition();
        int id = ((TaskAdaptor) list.getAdapter()).getTaskFromPosition(position).id;
        return TaskStore.getInstance().loadTaskById(mContext, id);
    }

    /** Hands a swipe of the row to the list's ItemTouchHelper callback, as a finished gesture does. */
    private static void swipe(MainActivity main, String content, int direction) throws Exception {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        RecyclerView.ViewHolder holder = row(main, content);
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // The callback is held in a private field of `ItemTouchHelper` and is read by
                // reflection to call `onSwiped` directly.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(i))).onSwiped(holder, direction);
            }
        }
        // Waits for the reload that the swipe starts, so that later assertions see its result.
        idle();
    }
}
