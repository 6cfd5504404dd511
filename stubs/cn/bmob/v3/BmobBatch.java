package cn.bmob.v3;

import cn.bmob.v3.datatype.BatchResult;
import cn.bmob.v3.exception.BmobException;
import cn.bmob.v3.listener.QueryListListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Stub: an in-process stand-in for the Bmob cloud SDK's BmobBatch (cn.bmob.v3); there is no server.
 * doBatch runs the queued inserts, updates and deletes on the in-memory tables (see BmobObject)
 * in the order they were added and hands the listener one BatchResult per object, in that order,
 * synchronously on the calling thread. An update or delete of an unknown objectId fails only its
 * own item (error 101).
 */
public class BmobBatch {
    private static final int INSERT = 0, UPDATE = 1, DELETE = 2;

    private final List<Integer> mOps = new ArrayList<>();
    private final List<BmobObject> mObjects = new ArrayList<>();

    public BmobBatch insertBatch(List<BmobObject> objects) {
        return add(INSERT, objects);
    }

    public BmobBatch updateBatch(List<BmobObject> objects) {
        return add(UPDATE, objects);
    }

    public BmobBatch deleteBatch(List<BmobObject> objects) {
        return add(DELETE, objects);
    }

    public void doBatch(QueryListListener<BatchResult> listener) {
        String at = BmobObject.now();
        List<BatchResult> results = new ArrayList<>();
        for (int i = 0; i < mObjects.size(); i++) {
            BmobObject object = mObjects.get(i);
            String objId = object.getObjectId();
            BmobException error;
            if (mOps.get(i) == INSERT) {
                objId = BmobObject.insert(object, at);
                error = null;
            } else if (mOps.get(i) == UPDATE) {
                error = BmobObject.replace(objId, object, at);
            } else {
                error = BmobObject.remove(BmobObject.tableName(object.getClass()), objId);
            }
            results.add(new BatchResult(error == null ? objId : null, at, error));
        }
        listener.done(results, null);
    }

    private BmobBatch add(int op, List<BmobObject> objects) {
        for (BmobObject object : objects) {
            mOps.add(op);
            mObjects.add(object);
        }
        return this;
    }
}
