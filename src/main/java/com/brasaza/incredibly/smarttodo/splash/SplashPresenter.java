/*
 * Runs the startup preparation once on an io thread and then, on the main thread, tells the view
 * to go on to the main screen, whether the work finished or threw. The steps keep a fixed order:
 * first-boot setup, the once-a-day repeat pass, then notifications cleared, repeats cleared and
 * notifications prepared again.
 */
package com.brasaza.incredibly.smarttodo.splash;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.brasaza.incredibly.smarttodo.base.loader.Loader;
import com.brasaza.incredibly.smarttodo.base.util.Const;

import org.joda.time.DateTime;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Prepares the data on an io thread while the splash shows, then hands over to the main screen.
 */
public class SplashPresenter implements SplashContract.Presenter {

    private SplashContract.View mView;

    public SplashPresenter(SplashContract.View view) {
        mView = view;
    }

    @Override
    public void handlerDataAsync(final Context context) {
        // The value 1 only carries the work through the chain; subscribeOn moves the map onto the
        // io scheduler.
        Observable.just(1)
                .subscribeOn(Schedulers.io())
                .map(new Func1<Integer, Integer>() {
                    @Override
                    public Integer call(Integer integer) {
                        Loader.prepareFirstBoot(context);
                        // Today's repeat clones are made once per day.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
                        // Midnight today in the default time zone: a stamp from yesterday is below
                        // it, so the repeat pass runs, while a second launch today finds it equal
                        // and skips.
                        long today = DateTime.now().withTimeAtStartOfDay().getMillis();
                        if (sp.getLong(Const.PREFS_UPDATE_REPEAT_AT, 0) < today) {
                            Loader.prepareRepeatTasks(context);
                            // Stamped only after prepareRepeatTasks returns, so a throw there
                            // leaves the pass to run again on the next launch.
                            sp.edit().putLong(Const.PREFS_UPDATE_REPEAT_AT, today).apply();
                        }
                        Loader.clearNotifies(context);
                        Loader.clearRepeats(context);
                        Loader.prepareNotifies(context);
                        return integer;
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Action1<Integer>() {
                    @Override
                    public void call(Integer integer) {
                        mView.finishToMain();
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // An error in any step still leaves the splash, so a failed preparation
                        // does not hold up startup.
                        mView.finishToMain();
                    }
                });
    }
}
