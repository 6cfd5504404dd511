/*
 * Plain record describing one synced item: type is one of the five TYPE_ constants, alongside
 * objId, taskId, updateTime and an isDelete flag.
 */
package com.brasaza.incredibly.smarttodo.base.model;

public class Sync {
    public static final int TYPE_TASK = 1;
    public static final int TYPE_REVIEW = 2;
    public static final int TYPE_NOTIFY = 3;
    public static final int TYPE_TAG = 4;
    public static final int TYPE_REPEAT = 5;
    public int id;
    public String objId;
    public long updateTime;
    public int type;
    public int taskId;
    public boolean isDelete;
}
