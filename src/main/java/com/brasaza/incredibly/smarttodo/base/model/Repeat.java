/*
 * Cloud-stored (Bmob) repeat record whose count holds a frequency; both constructors run init
 * first for a random id, the current updateAt and count 0, and the int constructor then overwrites
 * count with freq.
 */
package com.brasaza.incredibly.smarttodo.base.model;

import cn.bmob.v3.BmobObject;

import java.util.UUID;

public class Repeat extends BmobObject {
    public int id; // hash code of uuid
    public User user;
    public int count;
    public long updateAt;

    private void init() {
        id = UUID.randomUUID().hashCode();
        updateAt = System.currentTimeMillis();
        count = 0;
    }

    public Repeat() {
        init();
    }

    public Repeat(int freq) {
        init();
        count = freq;
    }
}
