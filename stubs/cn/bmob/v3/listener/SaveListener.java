package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

/**
 * Stub: save and sign-in callback of the in-process Bmob stand-in (see cn.bmob.v3.BmobObject);
 * there is no server. e is null on success.
 */
public abstract class SaveListener<T> {
    public abstract void done(T result, BmobException e);
}
