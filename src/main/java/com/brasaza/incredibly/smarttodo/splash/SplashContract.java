/*
 * Presenter starts async data handling; view only leaves for the main screen.
 */
package com.brasaza.incredibly.smarttodo.splash;

import android.content.Context;

interface SplashContract {
    interface View {
        void finishToMain();
    }

    interface Presenter {
        void handlerDataAsync(Context context);
    }
}
