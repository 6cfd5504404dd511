package com.brasaza.incredibly.smarttodo.base.listener;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

/**
 * Collects the parts of a pull (1 tags, 2 notifies, 3 reviews, 4 tasks, 5 repeats). tryFinish may
 * be called from any thread; onDone runs once on the main thread after all SUM parts have ended.
 */
public class PullCallback {

    public static final int SUM = 5;
    private final Set<Integer> mParts = new HashSet<>();
    private boolean mDone;

    public void tryFinish(int part) {
        synchronized (mParts) {
            mParts.add(part);
            if (mDone || mParts.size() < SUM) return;
            mDone = true;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                onDone();
            }
        });
    }

    public void onDone() {
    }
}
