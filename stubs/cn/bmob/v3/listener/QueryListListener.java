package cn.bmob.v3.listener;

import cn.bmob.v3.exception.BmobException;

import java.util.List;

/**
 * Stub: batch callback of the in-process Bmob stand-in (see cn.bmob.v3.BmobBatch); there is no
 * server. e is null when the batch ran; each item's own outcome is in its result.
 */
public abstract class QueryListListener<T> {
    public abstract void done(List<T> results, BmobException e);
}
