/*
 * Drives the add and edit task screen through its views and dialogs and checks what reaches the
 * local stores. Each test opens `AddActivity` from the add button or a tapped row. It sets fields
 * by clicking label rows and picking dialog items by their displayed text. It then saves through
 * the create menu and hands the result back to `MainActivity` by hand. The saved task is reloaded
 * by its `TASK_ID` extra, and its fields, notifies, reviews, repeat mask and scheduled alarm are
 * compared with values computed from the clock. The starting data holds four tasks, so task counts
 * are four before a save and five after.
 */
package com.brasaza.incredibly.smarttodo.add;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.RepeatStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.brasaza.incredibly.smarttodo.base.provider.TaskStore;
import com.brasaza.incredibly.smarttodo.base.util.StringUtil;
import com.brasaza.incredibly.smarttodo.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AddTaskTest extends AppTest {

    @Test
    public void fabAddsTaskWithAllItsParts() {
        MainActivity main = launch();
        // Created before the screen opens so the tag dialog lists it.
        TagStore.getInstance().updateSafely(main, new Tag("学习", false));
        main.findViewById(R.id.fab_add).performClick();
        AddActivity add = next(main, AddActivity.class);
        // The main screen gives the end of its view (tomorrow 00:00 in the today view); the new
        // task's deadline is the moment before it.
        long given = add.getIntent().getLongExtra("ADD_TASK_DEAD_LINE", 0);
        assertEquals(new DateTime().plusDays(1).withTimeAtStartOfDay().getMillis(), given);
        assertEquals(StringUtil.getDeadlineString(given - 1), text(add, R.id.task_deadline_text));

        ((TextView) add.findViewById(R.id.edit_text)).setText("背单词");
        shadowOf(add).clickMenuItem(R.id.action_info);
        AlertDialog info = latest();
        // The info dialog opens with position 1 checked. Choosing position 2 leads to the saved
        // task being hard and not important.
        assertEquals(1, info.getListView().getCheckedItemPosition());
        info.getListView().performItemClick(null, 2, 2);
        add.findViewById(R.id.app_tag_text).performClick();
        pick(latest(), "学习");
        add.findViewById(R.id.linear_execute_time).performClick();
        // This label's execute time is one hour from the moment it is picked.
        pick(latest(), new Label(1, 2, 1).toString());
        // `withTime` zeroes seconds and millis, since `pickTime` only sets date, hour and minute;
        // the saved deadline must then match exactly.
        DateTime deadline = new DateTime().plusDays(3).withTime(12, 0, 0, 0);
        add.findViewById(R.id.task_deadline_text).performClick();
        pickTime(deadline);
        add.findViewById(R.id.linear_execute_notify).performClick();
        MaterialDialog notifies = latest();
        // Together with the item already checked, this gives two notify times: `executeAt` and 15
        // minutes before it.
        pick(notifies, new Label(2, 1, 15).toString());
        notifies.getActionButton(DialogAction.POSITIVE).performClick();
        add.findViewById(R.id.linear_execute_review).performClick();
        // This review label gives four rounds with counts 1, 2, 4 and 7, and a `maxState` of 5,
        // one more than the rounds.
        pick(latest(), new Label(3, 7, 4).toString());
        add.findViewById(R.id.linear_execute_repeat).performClick();
        MaterialDialog repeat = latest();
        // Monday and Wednesday save as 0x40 | 0x10, and the other test saves Friday alone as 0x04,
        // so each day is one bit.
        pick(repeat, "周一");
        pick(repeat, "周三");
        repeat.getActionButton(DialogAction.POSITIVE).performClick();

        Task task = save(main, add);
        assertEquals("背单词", rowText(main, 0));
        assertEquals(5, count("TABLE_TASK"));
        assertFalse(task.important);
        assertTrue(task.hard);
        assertEquals(TagStore.getInstance().loadByName(main, "学习").id, task.tagId);
        assertEquals(deadline.getMillis(), task.deadline);
        // Compared within a minute, since the execute time was read from the clock when the label
        // was picked.
        assertTrue(Math.abs(task.executeAt - new DateTime().plusHours(1).getMillis()) < 60000);
        Set<Long> notifyAt = new TreeSet<>();
        for (Notify notify : NotifyStore.getInstance().loadAllByTaskId(main, task.id)) {
            notifyAt.add(notify.notifyAt);
        }
        // A `TreeSet` on both sides so the order in which notifies load does not matter.
        assertEquals(new TreeSet<>(Arrays.asList(task.executeAt - 15 * 60000, task.executeAt)), notifyAt);
        assertEquals("[1, 2, 4, 7]", reviewCounts(main, task).toString());
        assertEquals(5, task.maxState);
        assertEquals(0x40 | 0x10, RepeatStore.getInstance().loadRepeatById(main, task.repeatId).count);
    }

    @Test
    public void taskWithTheProposedDeadlineStaysInItsViewAfterAReload() {
        MainActivity main = launch();
        main.findViewById(R.id.fab_add).performClick();
        AddActivity add = next(main, AddActivity.class);
        ((TextView) add.findViewById(R.id.edit_text)).setText("交水费");
        save(main, add);
        // Four rows plus the new task: a deadline of today's last millisecond keeps it inside the
        // today view after the reload.
        main.onRefresh();
        idle();
        assertEquals(5, ((RecyclerView) main.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
    }

    @Test
    public void tappingRowEditsContentAndDeadlineKeepingItsReviews() {
        MainActivity main = launch();
        Task before = TaskStore.getInstance().loadTaskById(main, taskAt(main, 0).id);
        // Reviews and notifies are made before `updateSafely`, since making reviews changes fields
        // of the task such as `maxState`.
        Loader.createReviewsByLabels(main, before, new Label(3, 7, 4));
        before.executeAt = new DateTime().plusHours(1).getMillis();
        before.deadline = new DateTime().plusDays(1).getMillis();
        Loader.createNotifiesByLabels(main, before, Arrays.asList(new Label(2, 1, 5)));
        TaskStore.getInstance().updateSafely(main, before);
        // Kept to check after the edit that the same review rows survive rather than being made
        // anew.
        List<Review> reviews = ReviewStore.getInstance().loadByTaskId(main, before.id);

        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AddActivity edit = next(main, AddActivity.class);
        idle();
        assertEquals(before.content, text(edit, R.id.edit_text));
        assertEquals("默认", text(edit, R.id.app_tag_text));
        assertEquals(StringUtil.getDeadlineString(before.deadline), text(edit, R.id.task_deadline_text));
        assertEquals(new Label(3, 7, 4).toString(), text(edit, R.id.text_execute_review));

        ((TextView) edit.findViewById(R.id.edit_text)).setText("改过的任务");
        edit.findViewById(R.id.linear_execute_time).performClick();
        // Four hours from now, so the 5-minute reminder should land at now plus 4 hours minus 5
        // minutes.
        pick(latest(), new Label(1, 2, 4).toString());
        DateTime deadline = new DateTime().plusDays(2).withTime(9, 30, 0, 0);
        edit.findViewById(R.id.task_deadline_text).performClick();
        pickTime(deadline);
        Task after = save(main, edit);

        assertEquals(before.id, after.id);
        assertEquals("改过的任务", after.content);
        assertEquals(deadline.getMillis(), after.deadline);
        // The reminder and its alarm follow the new execute time.
        long notifyAt = after.executeAt - 5 * 60000;
        assertTrue(Math.abs(notifyAt - new DateTime().plusHours(4).minusMinutes(5).getMillis()) < 60000);
        assertEquals(notifyAt, NotifyStore.getInstance().loadAllByTaskId(main, after.id).get(0).notifyAt);
        // Robolectric's shadow alarm manager reports the next alarm; its trigger must be the moved
        // reminder time.
        assertEquals(notifyAt, shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE))
                .getNextScheduledAlarm().getTriggerAtMs());
        assertEquals("改过的任务", rowText(main, 0));
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(4, count("TABLE_TASK"));
        List<Review> kept = ReviewStore.getInstance().loadByTaskId(main, before.id);
        assertEquals(reviews.size(), kept.size());
        // Matching review ids show the rows were kept, not deleted and recreated.
        assertEquals(reviews.get(0).id, kept.get(0).id);
    }

    @Test
    public void emptyTitlePastDeadlineAndLateExecuteTimeAreRefused() {
        MainActivity main = launch();
        main.findViewById(R.id.fab_add).performClick();
        AddActivity add = next(main, AddActivity.class);
        idle();
        // With an empty title, create shows a toast and leaves the screen open.
        shadowOf(add).clickMenuItem(R.id.action_create);
        assertEquals("标题不能为空", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());

        String shown = text(add, R.id.task_deadline_text);
        add.findViewById(R.id.task_deadline_text).performClick();
        // A past deadline is refused at once and the deadline text stays as it was.
        pickTime(new DateTime().minusDays(1));
        assertEquals("截止时间设置过于提前!", ShadowToast.getTextOfLatestToast());
        assertEquals(shown, text(add, R.id.task_deadline_text));

        // An execute time a week away moves the deadline to the end of that day.
        ((TextView) add.findViewById(R.id.edit_text)).setText("周报");
        add.findViewById(R.id.linear_execute_time).performClick();
        pick(latest(), new Label(1, 4, 1).toString());
        // `secondOfDay().withMaximumValue()` gives the last second of the day a week from now, the
        // end of the execute day.
        long pushed = new DateTime().plusWeeks(1).secondOfDay().withMaximumValue().getMillis();
        assertEquals(StringUtil.getDeadlineString(pushed), text(add, R.id.task_deadline_text));
        // A deadline picked afterwards before it is refused on save. The picker opens on the
        // deadline shown.
        add.findViewById(R.id.task_deadline_text).performClick();
        // A max of -1 makes `find` return the first `DatePicker`; its day must be the pushed
        // deadline's.
        assertEquals(new DateTime(pushed).getDayOfMonth(),
                find(((Dialog) latest()).getWindow().getDecorView(), DatePicker.class, -1).getDayOfMonth());
        // Two days ahead is before the execute time a week away, so save is refused and the table
        // stays at four.
        pickTime(new DateTime().plusDays(2));
        shadowOf(add).clickMenuItem(R.id.action_create);
        assertEquals("时间设置错误!", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        assertEquals(4, count("TABLE_TASK"));

        add.findViewById(R.id.image_execute_time).performClick();
        // After the execute-time image is clicked, the task saves with `executeAt` -1 and the
        // count reaches five.
        assertEquals(-1, save(main, add).executeAt);
        assertEquals(5, count("TABLE_TASK"));
    }

    /** The repeat picker also starts from no repeat at all. */
    @Test
    public void repeatPickerWithNoRepeatSavesTheChosenDays() {
        MainActivity main = launch();
        main.findViewById(R.id.fab_add).performClick();
        AddActivity add = next(main, AddActivity.class);
        ((TextView) add.findViewById(R.id.edit_text)).setText("倒垃圾");
        // `setRepeat` is called directly with null to open the picker with no repeat chosen.
        new AddPresenter(add).setRepeat(add, null);
        MaterialDialog repeat = latest();
        pick(repeat, "周五");
        repeat.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0x04, RepeatStore.getInstance().loadRepeatById(main, save(main, add).repeatId).count);
    }

    private static Task taskAt(MainActivity main, int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        return ((com.brasaza.incredibly.smarttodo.main.TaskAdaptor) list.getAdapter()).getTaskFromPosition(position);
    }

    private static List<Integer> reviewCounts(MainActivity main, Task task) {
        List<Integer> counts = new ArrayList<>();
        for (Review review : ReviewStore.getInstance().loadByTaskId(main, task.id)) {
            counts.add(review.count);
        }
        return counts;
    }

    /** Saves through the menu and hands AddActivity's result back to the main screen. */
    private static Task save(MainActivity main, AddActivity add) {
        shadowOf(add).clickMenuItem(R.id.action_create);
        assertTrue(add.isFinishing());
        // The create item must finish the screen. Its result code and intent then go to the main
        // screen, and the task is reloaded by the `TASK_ID` extra.
        shadowOf(main).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        idle();
        return TaskStore.getInstance().loadTaskById(main, shadowOf(add).getResultIntent().getIntExtra("TASK_ID", -1));
    }

    @SuppressWarnings("unchecked")
    private static <T extends Dialog> T latest() {
        // `idle` first so a dialog opened by the last click is showing. The cast is unchecked, so
        // a caller asking for the wrong dialog type fails at its own call site.
        idle();
        return (T) ShadowDialog.getLatestDialog();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String rowText(MainActivity main, int position) {
        RecyclerView list = (RecyclerView) main.findViewById(R.id.recycler_view);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(R.id.text_content)).getText().toString();
    }

    /** Taps the list item of a material dialog that shows the given text. */
    private static void pick(MaterialDialog dialog, String item) {
        // Items match on exact text; if one is absent the message lists every item the dialog has.
        int position = dialog.getItems().indexOf(item);
        assertTrue(item + " in " + dialog.getItems(), position >= 0);
        RecyclerView list = dialog.getRecyclerView();
        // The row is scrolled into view and laid out first, since
        // `findViewHolderForAdapterPosition` returns null for a row not yet bound.
        list.scrollToPosition(position);
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /** Sets the date-and-time picker that is showing to the given minute and submits it. */
    private static void pickTime(DateTime time) {
        android.app.AlertDialog dialog = latest();
        View root = dialog.getWindow().getDecorView();
        DatePicker date = find(root, DatePicker.class, -1);
        // `DatePicker` months count from 0, while Joda's run from 1 to 12, hence the minus one.
        date.updateDate(time.getYear(), time.getMonthOfYear() - 1, time.getDayOfMonth());
        // The hour and minute pickers are told apart by their maximum, 23 against 59.
        find(root, NumberPicker.class, 23).setValue(time.getHourOfDay());
        find(root, NumberPicker.class, 59).setValue(time.getMinuteOfHour());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The first view of the type; for number pickers, the one with that maximum. */
    private static <T extends View> T find(View view, Class<T> type, int max) {
        // A negative max accepts any view of the type. Otherwise the view is cast to
        // `NumberPicker`, so a max is only meaningful when the type is `NumberPicker`.
        if (type.isInstance(view) && (max < 0 || ((NumberPicker) view).getMaxValue() == max)) {
            return type.cast(view);
        }
        // A depth-first walk in child order, so the first match in tree order wins; null when
        // nothing matches.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, max);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
