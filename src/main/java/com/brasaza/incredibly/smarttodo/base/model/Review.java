/*
 * Cloud-stored (Bmob) review schedule for a task. type and count give the interval, and state and
 * isDone track progress. The instance initializer gives each new Review a random id, isDone false
 * and its creation time as updateAt.
 */
package com.brasaza.incredibly.smarttodo.base.model;

import cn.bmob.v3.BmobObject;

import java.util.UUID;

import org.joda.time.DateTime;
import com.brasaza.incredibly.smarttodo.base.util.Const;

public class Review extends BmobObject {
    public int id; // hash code of UUID
    public User user;
    public int taskId;
    public long updateAt;
    public int type;
    public int count;
    public int state;
    public boolean isDone;

    {
        init();
    }

    public Review() {
    }

    public Review(int type, int count, int state) {
        this.type = type;
        this.count = count;
        this.state = state;
    }

    private void init() {
        id = UUID.randomUUID().hashCode();
        isDone = false;
        updateAt = System.currentTimeMillis();
    }

    /**
     * Measured from the current moment, not from any task time; the curve type is read as count
     * days ahead, and any unmatched type returns now. e.g. week type with count 1 gives now plus
     * seven days.
     */
    public long getFixTime() {
        return type == Const.TIME_TYPE_MINUTE ? DateTime.now().plusMinutes(count).getMillis() :
                type == Const.TIME_TYPE_HOUR ? DateTime.now().plusHours(count).getMillis() :
                        type == Const.TIME_TYPE_DAY ? DateTime.now().plusDays(count).getMillis() :
                                type == Const.TIME_TYPE_WEEK ? DateTime.now().plusWeeks(count).getMillis() :
                                        type == Const.TIME_TYPE_MONTH ? DateTime.now().plusMonths(count).getMillis() :
                                                type == Const.TIME_TYPE_CURVE ? DateTime.now().plusDays(count).getMillis() :
                                                        DateTime.now().getMillis();
    }
}
