/*
 * Cloud-stored (Bmob) to-do item with content, flags, timing fields and a progress counter. The
 * instance initializer fills defaults before any constructor body: important, not hard, no tag or
 * repeat (-1) and no execute time (-1). It also sets a deadline in the final second of today and a
 * 30-minute duration and countdown. isDelay and isDone read the timing and progress fields.
 * getTagColor and getColor map these to a colour, with overdue checked first, then done, then the
 * important/hard pair.
 */
package com.brasaza.incredibly.smarttodo.base.model;

import cn.bmob.v3.BmobObject;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseApp;

import java.util.UUID;

import org.joda.time.DateTime;

public class Task extends BmobObject {
    public int id; // hash code of UUID
    public User user;
    public boolean important;
    public boolean hard;
    public int tagId;
    public int state;// current progress; the task is done once state >= maxState
    public int maxState;

    public long executeAt;// < 0: no execute time set, the deadline applies instead
    public String content;
    public long deadline;
    public long duration;
    public long createAt;
    public long updateAt;
    public long countDownAt;
    public int repeatId;
    public String comment;// 评论

    {
        init();
    }

    public Task() {
    }

    public Task(String content, boolean important, boolean hard) {
        this.content = content;
        this.important = important;
        this.hard = hard;
    }

    private void init() {
        id = UUID.randomUUID().hashCode();
        important = true;
        tagId = -1;
        hard = false;
        state = 0;
        maxState = 1;
        executeAt = -1;
        repeatId = -1;
        createAt = System.currentTimeMillis();
        updateAt = System.currentTimeMillis();
        // withMaximumValue on secondOfDay moves today's date to its last second in the default
        // time zone.
        deadline = DateTime.now().secondOfDay().withMaximumValue().getMillis();
        // 1800000 ms is 30 minutes; countDownAt uses the same default.
        duration = 1800000L;
        countDownAt = 1800000L;
    }

    /**
     * Copies every declared field except id from old into task, so task keeps its own id; user is
     * shared by reference, not duplicated.
     */
    public static void copy(Task task, Task old) {
        task.createAt = old.createAt;
        task.updateAt = old.updateAt;
        task.duration = old.duration;
        task.countDownAt = old.countDownAt;
        task.hard = old.hard;
        task.important = old.important;
        task.maxState = old.maxState;
        task.executeAt = old.executeAt;
        task.comment = old.comment;
        task.repeatId = old.repeatId;
        task.tagId = old.tagId;
        task.deadline = old.deadline;
        task.state = old.state;
        task.content = old.content;
        task.user = old.user;
    }

    @Override
    public Task clone() {
        // new Task() draws a fresh random id, so the clone is a separate task by id even though
        // every other declared field matches.
        Task task = new Task();
        task.createAt = createAt;
        task.updateAt = updateAt;
        task.duration = duration;
        task.countDownAt = countDownAt;
        task.hard = hard;
        task.important = important;
        task.maxState = maxState;
        task.executeAt = executeAt;
        task.comment = comment;
        task.repeatId = repeatId;
        task.tagId = tagId;
        task.deadline = deadline;
        task.state = state;
        task.content = content;
        task.user = user;
        return task;
    }

    /**
     * Only a task with state below 1 can be overdue; it compares now with executeAt when set (>=
     * 0), otherwise with deadline. A task with maxState 3 and state 1 is therefore neither delayed
     * nor done.
     */
    public boolean isDelay() {
        return state < 1 ? (executeAt < 0 ? System.currentTimeMillis() > deadline :
                System.currentTimeMillis() > executeAt) : false;
    }

    /**
     * No bounds are checked, so state may drop below 0 or pass maxState; isDone just compares with
     * >=.
     */
    public void addState(int offset) {
        state += offset;
    }

    public void subState(int offset) {
        state -= offset;
    }

    public boolean isDone() {
        return state >= maxState;
    }

    public int getTagColor() {
        // The -1 is never returned, because the four important/hard combinations below cover every
        // case.
        int color = -1;
        if (isDelay())
            color = -6315871;
        else if (isDone())
            color = -4552329;
        else if (important && hard)
            color = BaseApp.getInstance().getResources().getColor(R.color.color_important_hard);
        else if (!important && hard)
            color = BaseApp.getInstance().getResources().getColor(R.color.color_hard);
        else if (important && !hard)
            color = BaseApp.getInstance().getResources().getColor(R.color.color_important_easy);
        else if (!important && !hard)
            color = BaseApp.getInstance().getResources().getColor(R.color.color_easy);
        return color;
    }

    /**
     * Same priority order as getTagColor, but reads the week-view colour resources.
     */
    public int getColor() {
        int color = -1;
        if (isDelay())
            color = -6315871;
        else if (isDone())
            color = -4552329;
        else if (important && hard)
            color = BaseApp.getInstance().getResources().getColor(R.color.color_important_hard_week);
        else if (!important && hard)
            color = BaseApp.getInstance().getResources().getColor(R.color.color_hard_week);
        else if (important && !hard)
            color = BaseApp.getInstance().getResources().getColor(R.color.color_important_easy_week);
        else if (!important && !hard)
            color = BaseApp.getInstance().getResources().getColor(R.color.color_easy_week);
        return color;
    }
}
