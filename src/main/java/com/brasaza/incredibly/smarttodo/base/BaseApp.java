package com.brasaza.incredibly.smarttodo.base;

import android.app.Application;

/**
 * The application. Its instance is the context that Util, Task and the dialogs reach without an
 * activity at hand.
 */
public class BaseApp extends Application {

    private static BaseApp sInstance;

    public static BaseApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
    }
}
