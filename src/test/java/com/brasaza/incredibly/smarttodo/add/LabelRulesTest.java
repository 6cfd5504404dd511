/*
 * Checks the rules beneath adding a task. These are how an execute label moves a base time, how
 * notify labels count back from the execute time, and how a review label becomes review rows. They
 * also cover how labels sort and how the custom label dialogs handle duplicates. Pure rules are
 * called directly with a fixed base time. Dialog checks open a dialog, set its spinners by
 * position and press its create button. They then read the label passed to a callback or the text
 * left on the add screen.
 */
package com.brasaza.incredibly.smarttodo.add;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.dialog.ReviewLabelDialog;
import com.brasaza.incredibly.smarttodo.base.listener.Callback;
import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Review;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.NotifyStore;
import com.brasaza.incredibly.smarttodo.base.provider.ReviewStore;
import com.brasaza.incredibly.smarttodo.base.util.Util;
import com.brasaza.incredibly.smarttodo.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.joda.time.DateTime;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules that adding a task rests on: label times, notify times, review rounds, label dialogs. */
public class LabelRulesTest extends AppTest {

    @Test
    public void executeAndNotifyTimesFollowTheLabel() {
        // A base on the last day of a month: one month on, Joda clamps to the shorter month's last
        // day.
        DateTime base = new DateTime(2024, 1, 31, 10, 0);
        assertEquals(base.plusMinutes(5).getMillis(), new Label(1, 1, 5).getExeTime(base.getMillis()));
        assertEquals(base.plusHours(2).getMillis(), new Label(1, 2, 2).getExeTime(base.getMillis()));
        assertEquals(base.plusDays(3).getMillis(), new Label(1, 3, 3).getExeTime(base.getMillis()));
        assertEquals(base.plusWeeks(1).getMillis(), new Label(1, 4, 1).getExeTime(base.getMillis()));
        assertEquals(new DateTime(2024, 2, 29, 10, 0).getMillis(), new Label(1, 5, 1).getExeTime(base.getMillis()));
        // With 9 as the middle value, the count itself comes back as the time, here 42.
        assertEquals(42L, new Label(1, 9, 42L).getExeTime(base.getMillis()));

        // Notifies count back from the execute time; those already past are not stored.
        android.content.Context context = RuntimeEnvironment.getApplication();
        Task task = new Task("t", true, false);
        // Execute time is 30 minutes away, so the two longer labels would fall in the past and are
        // not stored. Only on time and 15 minutes before remain.
        task.executeAt = new DateTime().plusMinutes(30).getMillis();
        Loader.createNotifiesByLabels(context, task, Arrays.asList(new Label(2, 1, 0),
                new Label(2, 1, 15), new Label(2, 2, 1), new Label(2, 3, 1)));
        TreeSet<Long> at = new TreeSet<>();
        for (Notify notify : NotifyStore.getInstance().loadAllByTaskId(context, task.id)) {
            at.add(notify.notifyAt);
        }
        assertEquals(new TreeSet<>(Arrays.asList(task.executeAt - 15 * 60000, task.executeAt)), at);
        // Each stored notify queues one sync entry, and the skipped ones queue none.
        assertEquals(2, count("TABLE_SYNC"));
        // Without an execute time there is nothing to count back from.
        Task none = new Task("n", true, false);
        Loader.createNotifiesByLabels(context, none, Arrays.asList(new Label(2, 1, 0)));
        assertEquals(0, NotifyStore.getInstance().loadAllByTaskId(context, none.id).size());
    }

    @Test
    public void customCurveSetsTheReviewRounds() {
        MainActivity main = launch();
        final Label[] made = new Label[1];
        // Starts with no label; the callback catches whatever the create button builds.
        ReviewLabelDialog dialog = new ReviewLabelDialog(main, null);
        dialog.setCallback(new Callback() {
            @Override
            public void onUpdate(Label label) {
                made[0] = label;
            }
        });
        AlertDialog shown = dialog.create();
        shown.show();
        View curve = shown.findViewById(R.id.curve_layout);
        // Type position 1 is the curve, which shows the curve layout. Count position 2 means three
        // rounds, so the fourth row is hidden.
        select(shown, R.id.type_spinner, 1);
        assertEquals(View.VISIBLE, curve.getVisibility());
        select(shown, R.id.curve_count_spinner, 2);
        assertEquals(View.GONE, shown.findViewById(R.id.layout_4).getVisibility());
        // Interval spinners at positions 2, 3 and 6 yield review counts 2, 3 and 6 for rounds 1 to
        // 3.
        select(shown, R.id.curve_1_spinner, 2);
        select(shown, R.id.curve_2_spinner, 3);
        select(shown, R.id.curve_3_spinner, 6);
        create(shown);
        assertEquals(new Label(3, 7, 3), made[0]);

        Task task = new Task("curve", true, false);
        // `state` 1 is reset to 0, and `maxState` becomes the round count plus one, here 4.
        task.state = 1;
        Loader.createReviewsByLabels(main, task, made[0]);
        assertEquals("[2@1, 3@2, 6@3]", rounds(main, task).toString());
        assertEquals(4, task.maxState);
        assertEquals(0, task.state);
        // The next dialog opens on the intervals just chosen.
        ReviewLabelDialog again = new ReviewLabelDialog(main, made[0]);
        AlertDialog reopened = again.create();
        reopened.show();
        // Reopening with the made label restores the third interval, read back as the item 6.
        assertEquals(6, ((Spinner) reopened.findViewById(R.id.curve_3_spinner)).getSelectedItem());

        Task weekend = new Task("w", true, false);
        // These two labels each make a single review row; the second gives a `maxState` of 2.
        Loader.createReviewsByLabels(main, weekend, new Label(3, 6, 5));
        assertEquals("[1@1]", rounds(main, weekend).toString());
        Task weeks = new Task("k", true, false);
        Loader.createReviewsByLabels(main, weeks, new Label(3, 4, 2));
        assertEquals("[2@1]", rounds(main, weeks).toString());
        assertEquals(2, weeks.maxState);

        // A day label past the curve's six rounds offers the default 4 when turned into a curve.
        AlertDialog days = new ReviewLabelDialog(main, new Label(3, 3, 10)).create();
        days.show();
        select(days, R.id.type_spinner, 1);
        assertEquals(4, ((Spinner) days.findViewById(R.id.curve_count_spinner)).getSelectedItem());
    }

    @Test
    public void labelsSortByUseThenTypeThenCount() {
        List<Label> labels = new ArrayList<>(Arrays.asList(new Label(1, 1, 30), new Label(2, 1, 5), new Label(1, 1, 5)));
        // Sorted in place: by the first value, then the second, then the count, so 5 precedes 30
        // within one type.
        Util.sortLabel(labels);
        assertEquals(Arrays.asList(new Label(1, 1, 5), new Label(1, 1, 30), new Label(2, 1, 5)), labels);
    }

    @Test
    public void customLabelsJoinTheChoiceUnlessTheyExist() {
        MainActivity main = launch();
        main.findViewById(R.id.fab_add).performClick();
        AddActivity add = next(main, AddActivity.class);
        idle();
        // Execute time: 2 hours is a preset, 3 hours is new.
        add.findViewById(R.id.linear_execute_time).performClick();
        ((MaterialDialog) latest()).getActionButton(DialogAction.NEUTRAL).performClick();
        AlertDialog exe = latest();
        // Count 2 with suffix 1 is 2 hours, equal to a preset. It is refused, and the row keeps
        // its default text.
        select(exe, R.id.count_spinner, 2);
        select(exe, R.id.suffix_spinner, 1);
        create(exe);
        assertEquals("已有相同习惯存在", ShadowToast.getTextOfLatestToast());
        assertEquals("执行时间", text(add, R.id.text_execute_time));
        add.findViewById(R.id.linear_execute_time).performClick();
        ((MaterialDialog) latest()).getActionButton(DialogAction.NEUTRAL).performClick();
        exe = latest();
        select(exe, R.id.count_spinner, 3);
        select(exe, R.id.suffix_spinner, 1);
        create(exe);
        // Count 3 with suffix 1 builds `Label(1, 2, 3)`, which is new and becomes the chosen
        // execute time.
        assertEquals(new Label(1, 2, 3).toString(), text(add, R.id.text_execute_time));

        // Notify: "0 days" is the preset "on time"; 4 weeks is new and joins the checked ones.
        ShadowToast.reset();
        add.findViewById(R.id.linear_execute_notify).performClick();
        MaterialDialog list = latest();
        int items = list.getItems().size();
        list.getActionButton(DialogAction.NEUTRAL).performClick();
        AlertDialog notify = latest();
        select(notify, R.id.count_spinner, 0);
        select(notify, R.id.suffix_spinner, 2);
        create(notify);
        assertEquals("已有相同习惯存在", ShadowToast.getTextOfLatestToast());
        // The refused label adds nothing to the notify list.
        assertEquals(items, list.getItems().size());
        list.getActionButton(DialogAction.NEUTRAL).performClick();
        notify = latest();
        select(notify, R.id.count_spinner, 4);
        select(notify, R.id.suffix_spinner, 3);
        create(notify);
        // The new label joins the list checked. Together with the preset it shows in the row text
        // with a count of 2.
        assertEquals(items + 1, list.getItems().size());
        list.getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals("准时; 4 周之前; (2)", text(add, R.id.text_execute_notify));
    }

    private static List<String> rounds(MainActivity main, Task task) {
        List<String> rounds = new ArrayList<>();
        for (Review review : ReviewStore.getInstance().loadByTaskId(main, task.id)) {
            rounds.add(review.count + "@" + review.state);
        }
        return rounds;
    }

    /** Presses the label dialog's create button. */
    private static void create(AlertDialog dialog) {
        // The custom label dialogs use their negative button for create.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static void select(android.app.Dialog dialog, int id, int position) {
        ((Spinner) dialog.findViewById(id)).setSelection(position);
        // `idle` lets the spinner's selection callback run before visibility or later spinners are
        // read.
        idle();
    }

    private static String text(AddActivity add, int id) {
        return ((TextView) add.findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.app.Dialog> T latest() {
        idle();
        return (T) ShadowDialog.getLatestDialog();
    }
}
