/*
 * Holds shared constants: string keys, integer codes for navigation views and for repeat or
 * reminder time units, label display texts, and one helper that turns a time-unit code into its
 * Chinese unit word. Util.isExist branches on the TYPE_NAV codes to choose a date range.
 * StringUtil.getNotificationString branches on the TIME_TYPE codes. Both compare with ==, so each
 * code must stay distinct within its group.
 */
package com.brasaza.incredibly.smarttodo.base.util;

/**
 * 常量
 *
 */
public class Const {

    public static final String TAG="main";

    // navigation drawer
    public static final String NAVIGATION_TYPE = "NAVIGATION_TYPE";
    public static final String NAVIGATION_TITLE = "NAVIGATION_TITLE";

    /**
     * Navigation codes; Util.isExist maps 1, 2, 3 and 5 to today, this week, this month and a
     * chosen day, and maps 4 to a tag looked up by title.
     */
    public static final int TYPE_NAV_TODAY = 1;         // 今天
    public static final int TYPE_NAV_WEEK = 2;          // 本周
    public static final int TYPE_NAV_MONTH = 3;         // 本月
    public static final int TYPE_NAV_TAG = 4;           // 标签
    public static final int TYPE_NAV_SOME_DAY = 5;      // 某一天

    // repeat & timing task
    public static final String TIMING_TASK_POSITION = "TIMING_TASK_POSITION";
    public static final String ACTION_ALARM_WENT_OFF = "ACTION_ALARM_WENT_OFF";

    // add task
    public static final String ADD_TASK_IS_EDIT_MODE = "ADD_TASK_IS_EDIT_MODE";
    public static final String ADD_TASK_ID = "ADD_TASK_ID";
    public static final String ADD_TASK_TITLE = "ADD_TASK_TITLE";
    public static final String ADD_TASK_DEAD_LINE = "ADD_TASK_DEAD_LINE";
    public static final String DEFAULT_TAG = "DEFAULT_TAG";

    // label type
    public static final String TYPE_IMPORTANT_EASY_LABEL = "重要 & 容易";
    public static final String TYPE_IMPORTANT_HARD_LABEL = "重要 & 困难";
    public static final String TYPE_EASY_LABEL = "非重要 & 容易";
    public static final String TYPE_HARD_LABEL = "非重要 & 困难";
    public static final String TYPE_DONE_LABEL = "已完成";
    public static final String TYPE_DELAY_LABEL = "已过期";

    // 重复时间类型
    public static final int TIME_TYPE_NONE = 0;
    public static final int TIME_TYPE_MINUTE = 1;
    public static final int TIME_TYPE_HOUR = 2;
    public static final int TIME_TYPE_DAY = 3;
    public static final int TIME_TYPE_WEEK = 4;
    public static final int TIME_TYPE_MONTH = 5;
    public static final int TIME_TYPE_WEEKEND = 6;
    public static final int TIME_TYPE_CURVE = 7;
    public static final int TIME_TYPE_FIX = 9;
    public static final int TIME_TYPE_SELF = 10;

    /**
     * Returns the Chinese unit for minute, hour, day, week or month, so 3 gives the word for day.
     * Any other code, including NONE, WEEKEND, CURVE, FIX and SELF, matches no branch and yields
     * the empty string.
     */
    public static String getTimeTypeString(int type)
    {
        String unit = "";
        if(type == TIME_TYPE_MINUTE)
        {
            unit = "分钟";
        }
        else if(type == TIME_TYPE_HOUR)
        {
            unit = "小时";
        }
        else if(type == TIME_TYPE_DAY)
        {
            unit = "天";
        }
        else if(type == TIME_TYPE_WEEK)
        {
            unit = "周";
        }
        else if(type == TIME_TYPE_MONTH)
        {
            unit = "月";
        }
        return unit;
    }

    // 更新相关配置
    public static final String PREFS_VERSION_DEFAULT = "v 1.0.0";
    public static final String PREFS_VERSION = "PREFS_VERSION";
    public static final String PREFS_LOG_OUT = "PREFS_LOG_OUT";
    public static final String PREFS_FEED_BACK = "PREFS_FEED_BACK";
    public static final String PREFS_FIRST_BOOT = "PREFS_FIRST_BOOT";
    public static final String PREFS_UPDATE_REPEAT_AT = "PREFS_UPDATE_REPEAT_AT";
    public static final String PREFS_THEME_COLOR = "PREFS_THEME_COLOR";

    // 绘制曲线相关的配置
    public static final String PREFS_CURVE = "PREFS_CURVE";
    public static final String PREFS_CURVE_COUNT = "PREFS_CURVE_COUNT";
    public static final String PREFS_CURVE_1_COUNT = "PREFS_CURVE_1_COUNT";
    public static final String PREFS_CURVE_2_COUNT = "PREFS_CURVE_2_COUNT";
    public static final String PREFS_CURVE_3_COUNT = "PREFS_CURVE_3_COUNT";
    public static final String PREFS_CURVE_4_COUNT = "PREFS_CURVE_4_COUNT";
    public static final String PREFS_CURVE_5_COUNT = "PREFS_CURVE_5_COUNT";
    public static final String PREFS_CURVE_6_COUNT = "PREFS_CURVE_6_COUNT";


}
