package cn.bmob.v3.datatype;

import cn.bmob.v3.exception.BmobException;

/**
 * Stub: the outcome of one object in a batch of the in-process Bmob stand-in (see
 * cn.bmob.v3.BmobBatch); there is no server.
 */
public class BatchResult {
    private final String mObjectId;
    private final String mUpdatedAt;
    private final BmobException mError;

    public BatchResult(String objectId, String updatedAt, BmobException error) {
        mObjectId = objectId;
        mUpdatedAt = updatedAt;
        mError = error;
    }

    public boolean isSuccess() {
        return mError == null;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public BmobException getError() {
        return mError;
    }
}
