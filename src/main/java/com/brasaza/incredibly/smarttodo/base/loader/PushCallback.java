/*
 * Counts tryFinish calls atomically and calls onDone, empty here, on the SUM-th call and every
 * call after it.
 */
package com.brasaza.incredibly.smarttodo.base.loader;

import java.util.concurrent.atomic.AtomicInteger;

public class PushCallback {

    public static final int SUM = 16;
    private AtomicInteger count = new AtomicInteger(0);

    public void tryFinish() {
        if (count.incrementAndGet() >= SUM) {
            onDone();
        }
    }

    public void onDone() {
    }
}
