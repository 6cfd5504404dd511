/*
 * Cloud-stored (Bmob) reminder tied to a task by taskId. type and count give an offset before an
 * execution time, while the fixed type holds an absolute notifyAt directly. The instance
 * initializer runs init before every constructor body, so each Notify gets a random id and its
 * creation time as updateAt. computeNotifyTime fills notifyAt by subtracting the offset from an
 * execution time such as one from Label.getExeTime.
 */
package com.brasaza.incredibly.smarttodo.base.model;

import cn.bmob.v3.BmobObject;

import java.util.UUID;

import org.joda.time.DateTime;
import com.brasaza.incredibly.smarttodo.base.util.Const;

public class Notify extends BmobObject {
    public User user;
    public int taskId;
    public int id; // hashCode of UUID
    public long updateAt;
    public int type;
    public int count;
    public long notifyAt;

    {
        init();
    }

    public Notify() {
    }

    public Notify(int type, int count) {
        this.type = type;
        this.count = count;
    }

    public Notify(long fixTime) {
        type = Const.TIME_TYPE_FIX;
        notifyAt = fixTime;
    }

    private void init() {
        id = UUID.randomUUID().hashCode();
        updateAt = System.currentTimeMillis();
    }

    /**
     * Takes unit and count from the label, not from this object's own fields; a fixed-type label
     * copies its fixTime. For any unmatched type notifyAt keeps its previous value.
     */
    public void computeNotifyTime(Label label, long exe) {
        if (label.type == Const.TIME_TYPE_MINUTE) notifyAt = new DateTime(exe).minusMinutes(label.count).getMillis();
        else if (label.type == Const.TIME_TYPE_HOUR) notifyAt = new DateTime(exe).minusHours(label.count).getMillis();
        else if (label.type == Const.TIME_TYPE_DAY) notifyAt = new DateTime(exe).minusDays(label.count).getMillis();
        else if (label.type == Const.TIME_TYPE_WEEK) notifyAt = new DateTime(exe).minusWeeks(label.count).getMillis();
        else if (label.type == Const.TIME_TYPE_MONTH) notifyAt = new DateTime(exe).minusMonths(label.count).getMillis();
        else if (label.type == Const.TIME_TYPE_FIX) notifyAt = label.fixTime;
    }

    /**
     * e.g. hour type, count 2, exe at 15:00 gives notifyAt 13:00. The fixed type has no branch
     * here, so a fixed notify keeps the notifyAt set by its constructor.
     */
    public void computeNotifyTime(long exe) {
        if (type == Const.TIME_TYPE_MINUTE) notifyAt = new DateTime(exe).minusMinutes(count).getMillis();
        else if (type == Const.TIME_TYPE_HOUR) notifyAt = new DateTime(exe).minusHours(count).getMillis();
        else if (type == Const.TIME_TYPE_DAY) notifyAt = new DateTime(exe).minusDays(count).getMillis();
        else if (type == Const.TIME_TYPE_WEEK) notifyAt = new DateTime(exe).minusWeeks(count).getMillis();
        else if (type == Const.TIME_TYPE_MONTH) notifyAt = new DateTime(exe).minusMonths(count).getMillis();
    }
}
