/*
 * Formats timestamps, weekday repeat masks, label lists and reminder settings into short Chinese
 * display strings. Every method is static and stateless, and reads the current time through Joda
 * DateTime where it compares dates. Null, empty or negative input gets a fixed placeholder text.
 * The repeat formatter reads the same seven-bit weekday mask that Util builds, with 0x40 as Monday
 * down to 0x01 as Sunday.
 */
package com.brasaza.incredibly.smarttodo.base.util;

import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Notify;
import com.brasaza.incredibly.smarttodo.base.model.Repeat;

import java.util.List;

import org.joda.time.DateTime;

/**
 * 关于String的方法的类
 */
public class StringUtil {

    /**
     * 返回[09:16 or 3月16日] 格式的String
     * @param executeAt 需要格式化的时间戳
     * @return 如果与当前日期同月同日 则返回 09:16 否则返回 3月16日
     */
    public static String getExeTimeString(long executeAt) {

        // A negative timestamp marks an unset time and yields an empty string.
        if (executeAt < 0) {
            return "";
        }

        StringBuilder builder = new StringBuilder();
        DateTime exeTime = new DateTime(executeAt);
        int mon = exeTime.getMonthOfYear();
        int day = exeTime.getDayOfMonth();
        int hour = exeTime.getHourOfDay();
        int min = exeTime.getMinuteOfHour();

        // 当前时间
        DateTime now = new DateTime();

        // Only month and day of month are compared with now. A match shows the zero-padded hour
        // and minute, so 9:05 gives 09:05; otherwise it shows month and day, such as 3月16日.
        if (mon == now.getMonthOfYear() && day == now.getDayOfMonth()) {
            if (hour < 10) {
                builder.append("0");
            }
            builder.append(hour).append(":");
            if (min < 10) {
                builder.append("0");
            }
            builder.append(min);
        } else {
            builder.append(mon).append("月");
            builder.append(day).append("日");
        }

        return builder.toString();
    }

    /**
     * 返回 16时03分 时间格式的String
     * @param deadLineMillis deadLine 的时间戳
     * @return 同月同日返回 16时03分, 同月不同日返回 16日12时, 否则返回 6月16日
     */
    public static String getDeadlineString(long deadLineMillis){

        // A negative value means no deadline and is shown as a dash between spaces.
        if(deadLineMillis < 0){
            return " - ";
        }

        StringBuilder builder = new StringBuilder();
        DateTime deadLine = new DateTime(deadLineMillis);
        int mon = deadLine.getMonthOfYear();
        int day = deadLine.getDayOfMonth();
        int hour = deadLine.getHourOfDay();
        int min = deadLine.getMinuteOfHour();

        // 当前时间
        DateTime now = new DateTime();

        // 同月
        if(mon == now.getMonthOfYear()){

            // 同一天
            if(day == now.getDayOfMonth()){

                // Exactly midnight of today is shown as one fixed word instead of 00时00分.
                if(hour == 0 && min == 0){
                    return "零晨";
                }

                builder.append(hour < 10 ? "0" : "").append(hour).append("时");
                builder.append(min < 10 ? "0" : "").append(min).append("分");
            }else {
                // Same month but another day shows the day and the padded hour without minutes, so
                // the 12th at 8:30 gives 12日08时.
                builder.append(day).append("日");
                builder.append(hour < 10 ? "0" : "").append(hour).append("时");
            }
        }else{
            builder.append(mon).append("月");
            builder.append(day).append("日");
        }

        return builder.toString();
    }


    /**
     * @param repeat 需要显示的repeat
     * @return 返回标准格式的String
     */
    public static String getRepeatInfo(Repeat repeat) {
        if (repeat == null) {
            return "设置重复";
        } else {
            int data = repeat.count;
            // Zero means no repeat day. Bit 0x80 or all seven day bits mean every day, 0x7c is
            // Monday to Friday, 0x7e is Monday to Saturday, and 0x03 is Saturday and Sunday.
            if (data == 0) {
                return "设置重复";
            } else if (data == 0x7f || (data & 0x80) != 0) {
                return "全选";
            } else if (data == 0x7c) {
                return "周一 ~ 周五";
            } else if (data == 0x7e) {
                return "周一 ~ 周六";
            } else if (data == 0x03) {
                return "周末";
            } else {
                // Other masks list one day per set bit, Monday first, then swap the final comma
                // for a semicolon, so 0x41 gives 周一,周日;. The deletion always has a character to
                // remove because zero returned above.
                StringBuilder builder = new StringBuilder();
                if ((data & 0x40) != 0) {
                    builder.append("周一,");
                }
                if ((data & 0x20) != 0) {
                    builder.append("周二,");
                }
                if ((data & 0x10) != 0) {
                    builder.append("周三,");
                }
                if ((data & 0x08) != 0) {
                    builder.append("周四,");
                }
                if ((data & 0x04) != 0) {
                    builder.append("周五,");
                }
                if ((data & 0x02) != 0) {
                    builder.append("周六,");
                }
                if ((data & 0x01) != 0) {
                    builder.append("周日,");
                }
                builder.deleteCharAt(builder.length() - 1);
                builder.append(";");
                return builder.toString();
            }
        }
    }

    /**
     * @param list 需要显示的list
     * @return 返回的是 重要 & 容易; 非重要 & 困难; (2) 格式的字符串
     */
    public static String getStringFromNotifyLabels(List<Label> list) {

        // Null or empty input yields the prompt text for setting a reminder.
        if (list == null || list.size() == 0) {
            return "设置提醒";
        }

        int size = list.size();

        if (size == 1) {
            return list.get(0).toString();
        } else {
            StringBuilder builder = new StringBuilder();
            // With two or more labels only the first two are written, each followed by "; ". The
            // last space is then removed and the total count appended, so labels A, B, C give A;
            // B; (3).
            int first = 2;
            for (int i = 0; i < first; i++) {
                builder.append(list.get(i).toString()).append("; ");
            }
            builder.deleteCharAt(builder.length() - 1);
            builder.append(" (").append(size).append(")");

            return builder.toString();
        }
    }

    /**
     * 返回格式为 5 分钟后将执行任务 的文字
     * @param notify 相关的notify
     * @return 返回要显示的文字
     */
    public static String getNotificationString(Notify notify) {

        if(notify == null){
            return "即将执行任务";
        }

        int type = notify.type;
        int count = notify.count;

        // A zero count means the reminder fires at the task's start, whatever its unit.
        if(count == 0){
            return "到了任务开始的时间了";
        }

        // Units 1 to 5 put the count before the unit, so 5 minutes gives 5 分钟后将执行任务. FIX and every
        // other type share the generic text.
        if(type == Const.TIME_TYPE_MINUTE){
            return count + " 分钟后将执行任务";
        } else if(type == Const.TIME_TYPE_HOUR){
            return count + " 小时后将执行任务";
        } else if(type == Const.TIME_TYPE_DAY){
            return count + " 天后将执行任务";
        } else if(type == Const.TIME_TYPE_WEEK){
            return count + " 周后将执行任务";
        } else if(type == Const.TIME_TYPE_MONTH){
            return count + " 月后将执行任务";
        } else if(type == Const.TIME_TYPE_FIX){
            return "即将执行任务";
        }else {
            return "即将执行任务";
        }
    }


}
