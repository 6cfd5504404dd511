/*
 * Bmob user account extended with a nickname and a header image URL; the no-argument constructor
 * leaves both null.
 */
package com.brasaza.incredibly.smarttodo.base.model;

import cn.bmob.v3.BmobUser;

public class User extends BmobUser {
    public String nickName;
    public String headerUrl;

    public User(String nickName, String headerUrl) {
        this.nickName = nickName;
        this.headerUrl = headerUrl;
    }

    public User() {
    }
}
