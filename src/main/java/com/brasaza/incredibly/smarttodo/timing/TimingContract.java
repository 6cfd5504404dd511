/*
 * Splits the timing screen into a View that draws and counts down, and a Presenter that receives
 * toggles, completions and Back saves, each given the task and Context it needs.
 */
package com.brasaza.incredibly.smarttodo.timing;

import android.content.Context;

import com.brasaza.incredibly.smarttodo.base.model.Task;

interface TimingContract {
    interface View{

        void startTiming();

        void stopTiming();

        void updateDefaultDigit();

        void updateDigit(int minutes);

        void finishComplete();

        void backToMainActivity();

        void backToHome();
    }
    interface Presenter{
        void toggleTiming(boolean isTiming);

        void finishComplete(Context context, Task task);

        void backAndSave(Context context, Task task, boolean isTiming);
    }
}
