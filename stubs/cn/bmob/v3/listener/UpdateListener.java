package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * Stub: update and delete callback of the in-process Bmob stand-in (see cn.bmob.v3.BmobObject);
 * there is no server. e is null on success.
 */
public abstract class UpdateListener {
    public abstract void done(BmobException e);
}
