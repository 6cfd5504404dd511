/*
 * Cloud-stored (Bmob) named tag. init runs before any constructor body, setting a random id, the
 * DEFAULT name, visible state and updateAt; the two-argument constructor then replaces name and
 * isHide.
 */
package com.brasaza.incredibly.smarttodo.base.model;

import cn.bmob.v3.BmobObject;

import java.util.UUID;

public class Tag extends BmobObject {
    public static final String DEFAULT = "默认";
    public int id; // hash code of UUID
    public User user;
    public String name;
    public long updateAt;
    public boolean isHide;

    {
        init();
    }

    public Tag() {
    }

    public Tag(String name, boolean hide) {
        this.name = name;
        isHide = hide;
    }

    private void init() {
        id = UUID.randomUUID().hashCode();
        name = DEFAULT;
        isHide = false;
        updateAt = System.currentTimeMillis();
    }

    @Override
    public String toString() {
        // Returns name so a Tag can be shown directly where text is expected.
        return name;
    }
}
