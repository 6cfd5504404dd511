package com.brasaza.incredibly.smarttodo.base.model;

import cn.bmob.v3.BmobObject;

import java.util.UUID;

import org.joda.time.DateTime;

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
        // Runs before each constructor body, giving every Review a new id, isDone false and
        // updateAt now.
        init();
    }

    public Review() {
    }

    public Review(int type, int count, int barrier) {
        this.type = type;
        this.count = count;
        this.state = barrier;
    }

    private void init() {
        id = UUID.randomUUID().hashCode();
        isDone = false;
        updateAt = System.currentTimeMillis();
    }

    /**
     * Counted from the current time, not a stored base; type 7 adds days, unknown types return
     * now.
     */
    public long getFixTime() {
        return type == 1 ? DateTime.now().plusMinutes(count).getMillis() :
                type == 2 ? DateTime.now().plusHours(count).getMillis() :
                        type == 3 ? DateTime.now().plusDays(count).getMillis() :
                                type == 4 ? DateTime.now().plusWeeks(count).getMillis() :
                                        type == 5 ? DateTime.now().plusMonths(count).getMillis() :
                                                type == 7 ? DateTime.now().plusDays(count).getMillis() :
                                                        DateTime.now().getMillis();
    }
}
