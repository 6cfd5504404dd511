/*
 * Holds one delay, notify or review setting and turns it into text or a time. use picks which of
 * the three text renderings toString gives, and type picks whether count or fixTime is read.
 * getExeTime turns the setting into an absolute millisecond time from a base. Equality compares
 * use, type and either fixTime (fixed type) or count, never id, so two labels built apart for the
 * same setting are equal.
 */
package com.brasaza.incredibly.smarttodo.base.model;

import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.StringUtil;

import java.util.UUID;

import org.joda.time.DateTime;

public class Label {
    public static final int USE_FOR_DELAY = 1;
    public static final int USE_FOR_NOTIFY = 2;
    public static final int USE_FOR_REVIEW = 3;

    /**
     * Random per instance, so it tells instances apart but plays no part in equals.
     */
    public int id; // hashcode of uuid
    public int use;
    public int type;
    public int count;
    public long fixTime;
    public boolean isDefault;

    public Label(int use, int type, int count) {
        id = UUID.randomUUID().hashCode();
        this.use = use;
        this.type = type;
        this.count = count;
    }

    public Label(int use, int type, long fixTime) {
        id = UUID.randomUUID().hashCode();
        this.use = use;
        this.type = type;
        this.fixTime = fixTime;
    }

    public Label(int use, int type, int count, long fixTime) {
        id = UUID.randomUUID().hashCode();
        this.use = use;
        this.type = type;
        this.count = count;
        this.fixTime = fixTime;
    }

    /**
     * Review labels always carry count, even for types whose text ignores it; fixTime stays 0.
     */
    public static Label create(Review review) {
        return review == null ? null : new Label(USE_FOR_REVIEW, review.type, review.count);
    }

    /**
     * A fixed-type notify copies its absolute notifyAt into fixTime; any other type copies the
     * relative count and leaves fixTime 0.
     */
    public static Label create(Notify notify) {
        return notify == null ? null : notify.type == Const.TIME_TYPE_FIX ? new Label(USE_FOR_NOTIFY, notify.type, notify.notifyAt) : new Label(USE_FOR_NOTIFY, notify.type, notify.count);
    }

    @Override
    public String toString() {
        // A use outside the three constants falls back to Object's class-name-and-hash text.
        return use == USE_FOR_DELAY ? getExecuteTimeLabel() : use == USE_FOR_NOTIFY ? getNotifyLabel() : use == USE_FOR_REVIEW ? getReviewLabel() : super.toString();
    }

    private String getReviewLabel() {
        String label;
        if (type == Const.TIME_TYPE_CURVE) label = "艾宾浩斯复习法 " + count + " 次";
        else if (type == Const.TIME_TYPE_WEEKEND) label = "周末复习";
        else label = count + " " + Const.getTimeTypeString(type) + "之后";
        return label;
    }

    private String getNotifyLabel() {
        String label;
        if (type == Const.TIME_TYPE_SELF) label = "自定义提醒时间";
        else if (type == Const.TIME_TYPE_FIX) label = StringUtil.getDeadlineString(fixTime);
        else label = count == 0 ? "准时" : count + " " + Const.getTimeTypeString(type) + "之前";
        return label;
    }

    private String getExecuteTimeLabel() {
        String label;
        if (type == Const.TIME_TYPE_SELF) label = "自定义执行时间";
        else if (type == Const.TIME_TYPE_FIX) label = StringUtil.getDeadlineString(fixTime);
        else label = count == 0 ? "准时" : count + " " + Const.getTimeTypeString(type) + "之后";
        return label;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Label) {
            Label label = (Label) obj;
            boolean same = use == label.use && type == label.type;
            // Fixed labels compare the absolute time and ignore count; the others compare count
            // and ignore fixTime, so stale values in the unused field don't affect equality.
            if (type == Const.TIME_TYPE_FIX) same = same && fixTime == label.fixTime;
            else same = same && count == label.count;
            return same;
        }
        return false;
    }

    /**
     * Adds count units to base in the default time zone via Joda DateTime; e.g. a day type with
     * count 2 and base at noon Monday gives noon Wednesday. The fixed type returns fixTime
     * whatever base is, and any type not matched below returns base unchanged.
     */
    public long getExeTime(long base) {
        long exe = base;
        if (type == Const.TIME_TYPE_FIX) exe = fixTime;
        else if (type == Const.TIME_TYPE_MINUTE) exe = new DateTime(base).plusMinutes(count).getMillis();
        else if (type == Const.TIME_TYPE_HOUR) exe = new DateTime(base).plusHours(count).getMillis();
        else if (type == Const.TIME_TYPE_DAY) exe = new DateTime(base).plusDays(count).getMillis();
        else if (type == Const.TIME_TYPE_WEEK) exe = new DateTime(base).plusWeeks(count).getMillis();
        else if (type == Const.TIME_TYPE_MONTH) exe = new DateTime(base).plusMonths(count).getMillis();
        return exe;
    }
}
