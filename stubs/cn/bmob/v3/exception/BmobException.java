package cn.bmob.v3.exception;

/**
 * Stub: the error of the in-process Bmob stand-in (see cn.bmob.v3.BmobObject), with a code and a
 * message as a server would give them; there is no server.
 */
public class BmobException extends Exception {
    private final int mErrorCode;

    public BmobException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
