/*
 * Exercises the preset label screen, reached from the drawer header through the settings screen,
 * and checks that its changes are stored. The screen has three ViewPager tabs: execute-time labels
 * (0), reminder labels (1) and review labels (2). Their defaults are read back through
 * AddActivity, loadDefaultNotifies and loadDefaultReview. Each tab's list is found through its
 * fragment's pager tag. A tab's fragment view exists only near the current page, so the test calls
 * page before it touches tab 2 or returns to tab 0. rows binds a fresh view holder for every
 * adapter position, so it reads all items and not only the laid-out ones.
 */
package com.brasaza.incredibly.smarttodo.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.brasaza.incredibly.smarttodo.AppTest;
import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.add.AddActivity;
import com.brasaza.incredibly.smarttodo.add.TimeSettingActivity;
import com.brasaza.incredibly.smarttodo.base.provider.LabelStore;
import com.brasaza.incredibly.smarttodo.main.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The preset labels, reached from the settings screen. */
public class PresetLabelsTest extends AppTest {

    @Test
    public void presetLabelsAreListedAddedEditedDeletedAndMadeDefault() {
        MainActivity main = launch();
        TimeSettingActivity labels = openLabels(main);
        // The execute-time tab starts with seven labels and no default ticked.
        assertEquals(Arrays.asList("5 分钟之后", "30 分钟之后", "1 小时之后", "2 小时之后", "4 小时之后",
                "1 天之后", "1 周之后"), rows(labels, 0));
        // Of the reminder labels, only the on-time one starts as a default.
        assertEquals(Arrays.asList("准时 *", "3 分钟之前", "5 分钟之前", "15 分钟之前", "30 分钟之前",
                "1 小时之前", "2 小时之前", "2 天之前"), rows(labels, 1));
        // Tab 2's fragment does not exist until the pager is near it.
        page(labels, 2);
        assertEquals(Arrays.asList("1 天之后", "2 天之后", "4 天之后", "1 周之后", "1 月之后", "周末复习",
                "艾宾浩斯复习法 4 次", "艾宾浩斯复习法 6 次"), rows(labels, 2));
        page(labels, 0);

        shadowOf(labels).clickMenuItem(R.id.action_add);
        // Unit index 0 is minutes, and here the count index equals the count, so this adds a label
        // for 10 minutes ahead.
        create(0, 10);
        // Row 0 (5 minutes) opens for editing and becomes 3 hours. The sorted list is then 10 min,
        // 30 min, 1 h, 2 h, 3 h, 4 h, 1 day, 1 week.
        row(labels, 0, 0).performClick();
        create(1, 3);
        // Row 1 is now 30 minutes, which is the label deleted below.
        row(labels, 0, 1).performLongClick();
        idle();
        // Confirmed from the last tab, when the first tab's view is gone.
        page(labels, 2);
        labels.findViewById(android.support.design.R.id.snackbar_action).performClick();
        page(labels, 0);
        // Row 3 is now the 3-hour label, and it is made the default.
        row(labels, 0, 3).findViewById(R.id.checked_default).performClick();
        assertEquals(Arrays.asList("10 分钟之后", "1 小时之后", "2 小时之后", "3 小时之后 *", "4 小时之后",
                "1 天之后", "1 周之后"), rows(labels, 0));
        // Stored: a new task starts with the default, and the picker offers the changed labels.
        labels.finish();
        main.findViewById(R.id.fab_add).performClick();
        AddActivity add = next(main, AddActivity.class);
        idle();
        // A new task's execute time starts at the stored default.
        assertEquals("3 小时之后", ((TextView) add.findViewById(R.id.text_execute_time)).getText().toString());
        add.findViewById(R.id.linear_execute_time).performClick();
        // The picker offers the same labels in the same order, without the default mark.
        assertEquals(rows(labels, 0).toString().replace(" *", ""),
                ((MaterialDialog) ShadowDialog.getLatestDialog()).getItems().toString());
    }

    /** Execute time and review keep one default; reminders may have several. */
    @Test
    public void defaultsFollowEachTabsRule() {
        TimeSettingActivity labels = openLabels(launch());
        // Rows 2 and 4 are 5 and 30 minutes before. Both are ticked and on time stays ticked, so
        // three defaults are loaded, in list order.
        row(labels, 1, 2).findViewById(R.id.checked_default).performClick();
        row(labels, 1, 4).findViewById(R.id.checked_default).performClick();
        assertEquals("[准时, 5 分钟之前, 30 分钟之前]",
                strings(LabelStore.getInstance().loadDefaultNotifies(labels)).toString());

        page(labels, 2);
        // Ticking row 3 after row 0 unticks row 0, so the review tab keeps one default.
        row(labels, 2, 0).findViewById(R.id.checked_default).performClick();
        row(labels, 2, 3).findViewById(R.id.checked_default).performClick();
        assertEquals("1 周之后", LabelStore.getInstance().loadDefaultReview(labels).toString());
        assertEquals("1 周之后 *", rows(labels, 2).get(3));
        assertEquals("1 天之后", rows(labels, 2).get(0));
        // Ticking the only default again clears it, so no default review label is loaded.
        row(labels, 2, 3).findViewById(R.id.checked_default).performClick();
        assertNull(LabelStore.getInstance().loadDefaultReview(labels));

        // Taps on a row on its way out do nothing.
        View gone = row(labels, 2, 0);
        // A long-press starts the delete, and the snackbar's action confirms it.
        gone.performLongClick();
        idle();
        labels.findViewById(android.support.design.R.id.snackbar_action).performClick();
        gone.findViewById(R.id.checked_default).performClick();
        gone.performLongClick();
        // The review tab had eight labels. Only the confirmed delete removed one.
        assertEquals(7, rows(labels, 2).size());
    }

    private static TimeSettingActivity openLabels(MainActivity main) {
        ((NavigationView) main.findViewById(R.id.navigation_view)).getHeaderView(0)
                .findViewById(R.id.header_settings).performClick();
        // Settings is opened from the drawer header, and the labels screen from its text_labels
        // entry.
        SettingsActivity settings = next(main, SettingsActivity.class);
        settings.findViewById(R.id.text_labels).performClick();
        return next(settings, TimeSettingActivity.class);
    }

    private static void page(TimeSettingActivity labels, int page) {
        ((ViewPager) labels.findViewById(R.id.view_pager)).setCurrentItem(page, false);
        idle();
    }

    /** Picks unit and count in the open label dialog and presses its create button. */
    private static void create(int unit, int count) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.suffix_spinner)).setSelection(unit);
        ((Spinner) dialog.findViewById(R.id.count_spinner)).setSelection(count);
        // The create button here is the dialog's BUTTON_NEGATIVE.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    private static RecyclerView list(TimeSettingActivity labels, int page) {
        // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
        // and this finds a tab's list through that tag.
        return (RecyclerView) labels.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page)
                .getView().findViewById(R.id.recycler_view);
    }

    private static View row(TimeSettingActivity labels, int page, int position) {
        // The idle lets pending layout run first, because findViewHolderForAdapterPosition returns
        // null for a position that is not laid out.
        idle();
        return list(labels, page).findViewHolderForAdapterPosition(position).itemView;
    }

    /** Each row's text as bound, " *" marking a default. */
    private static List<String> rows(TimeSettingActivity labels, int page) {
        idle();
        RecyclerView list = list(labels, page);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A holder made apart from the list lets every position be bound and read, whatever is
            // on screen.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            boolean isDefault = ((CheckBox) holder.itemView.findViewById(R.id.checked_default)).isChecked();
            rows.add(((TextView) holder.itemView.findViewById(R.id.text_view)).getText() + (isDefault ? " *" : ""));
        }
        return rows;
    }

    /**
     * Compares model objects through their toString text.
     */
    private static List<String> strings(List<?> items) {
        List<String> strings = new ArrayList<>();
        for (Object item : items) {
            strings.add(item.toString());
        }
        return strings;
    }
}
