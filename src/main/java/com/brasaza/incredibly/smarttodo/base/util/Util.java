/*
 * Collects app-wide helpers: two typefaces loaded once from assets, Picasso image loading,
 * conversion between the seven-bit weekday repeat mask and day indices, task and label sorting,
 * integer ranges, and a test of whether a task belongs to the current navigation view.
 * getRepeatIndices and getRepeatMask invert each other for masks without bit 0x80, with index 0
 * standing for all days. isExist uses the TYPE_NAV codes from Const and, for the tag view, queries
 * TagStore.
 */
package com.brasaza.incredibly.smarttodo.base.util;

import android.graphics.Typeface;
import android.widget.ImageView;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseApp;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.model.Tag;
import com.brasaza.incredibly.smarttodo.base.model.Task;
import com.brasaza.incredibly.smarttodo.base.provider.TagStore;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;

/**
 * 常用的方法
 */
public class Util {

    /**
     * Both fonts are read from the app's assets while the class initializes, so the first use of
     * any Util member needs BaseApp.getInstance() to already return the running application.
     */
    static Typeface splashFont = Typeface.createFromAsset(BaseApp.getInstance().getAssets(), "font/splashFont.ttf");
    static Typeface activeFont = Typeface.createFromAsset(BaseApp.getInstance().getAssets(), "font/hintFont.ttf");

    public static Typeface getActiveFont() {
        return activeFont;
    }

    public static Typeface getSplashFont() {
        return splashFont;
    }

    public static void loadBitmap(ImageView imageView, String url) {
        // Picasso shows the placeholder avatar while the image loads and also when the load fails.
        Picasso.with(imageView.getContext())
                .load(url)
                .placeholder(R.drawable.avator_placeholder)
                .error(R.drawable.avator_placeholder)
                .into(imageView);
    }

    // =-----------------------------------------------------------------------=
    /**
     * 获得repeat的整型数据
     * @return 0 表示全选, 1 - 7 依次对应 周一 - 周日
     */
    public static Integer[] getRepeatIndices(int repeat) {

        // 数据为0
        if (repeat == 0) {
            // An empty mask returns null rather than an empty array, so callers must check for
            // null.
            return null;
        }

        // 全选
        if (repeat == 0x7f) {
            // When all seven days are set, the result starts with index 0, the all-days marker,
            // followed by 1 to 7.
            return new Integer[]{0, 1, 2, 3, 4, 5, 6, 7};
        }

        // 非全选的情况
        List<Integer> integers = new ArrayList<>();

        // Each set bit adds one index, from Monday at 0x40 as 1 down to Sunday at 0x01 as 7, so
        // 0x41 gives {1, 7}. Bit 0x80 is not read.
        if ((repeat & 0x40) != 0)
            integers.add(1);
        if ((repeat & 0x20) != 0)
            integers.add(2);
        if ((repeat & 0x10) != 0)
            integers.add(3);
        if ((repeat & 0x08) != 0)
            integers.add(4);
        if ((repeat & 0x04) != 0)
            integers.add(5);
        if ((repeat & 0x02) != 0)
            integers.add(6);
        if ((repeat & 0x01) != 0)
            integers.add(7);

        Integer[] indices = new Integer[integers.size()];

        for (int i = 0; i < indices.length; i++) {
            indices[i] = integers.get(i);
        }

        return indices;
    }

    // =-----------------------------------------------------------------------=

    /**
     * 重复的一一对应 1 -> 2 -> 3 -> 4 ...
     *
     * @param indices 返回整合好的 repeat数据 全部选择 => 0000 0000 - 0111 1111
     */
    public static int getRepeatMask(Integer[] indices) {

        // Null or empty input means no repeat and gives 0.
        if (indices == null || indices.length == 0) {
            return 0;
        }

        int target = 0;

        for (int i = 0; i < indices.length; i++) {

            // Any 0 element returns 0x7f at once. Indices outside 0 to 7 are skipped, and
            // duplicates set the same bit again. A null element throws NullPointerException when
            // unboxed. For example, {1, 7} gives 0x40 | 0x01 = 0x41.
            if (indices[i] == 0) {
                return 0x7f;
            } else if (indices[i] == 1) {
                target |= 0x40;
            } else if (indices[i] == 2) {
                target |= 0x20;
            } else if (indices[i] == 3) {
                target |= 0x10;
            } else if (indices[i] == 4) {
                target |= 0x08;
            } else if (indices[i] == 5) {
                target |= 0x04;
            } else if (indices[i] == 6) {
                target |= 0x02;
            } else if (indices[i] == 7) {
                target |= 0x01;
            }
        }

        return target;
    }

    // =-----------------------------------------------------------------------=

    /**
     * 根据updateAt对task进行排序
     */
    public static void sortListByUpdateAt(List<Task> taskList) {

        // Sorts in place, newest first: a larger updateAt returns -1 and so comes earlier, so 300,
        // 100, 200 becomes 300, 200, 100. Comparing rather than subtracting keeps the result
        // correct for any two long values.
        Collections.sort(taskList, new Comparator<Task>() {
            @Override
            public int compare(Task lhs, Task rhs) {
                long lData = lhs.updateAt;
                long rData = rhs.updateAt;

                if (lData == rData) {
                    return 0;
                } else if (lData < rData) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
    }

    // =-----------------------------------------------------------------------=

    /**
     * Label 对查询到的标签按照优先级进行排序
     */
    public static void sortLabel(List<Label> labels) {

        // Labels are ordered by use. Among labels with the same use, the order is by type and then
        // by count, both ascending.
        Collections.sort(labels, new Comparator<Label>() {
            @Override
            public int compare(Label lhs, Label rhs) {

                // 同一用途
                if (lhs.use == rhs.use) {

                    int type1 = lhs.type;
                    int type2 = rhs.type;

                    if (type1 < type2) {
                        return -1;
                    } else if (type1 > type2) {
                        return 1;
                    } else if (type1 == type2) {
                        int count1 = lhs.count;
                        int count2 = rhs.count;

                        if (count1 < count2) {
                            return -1;
                        } else if (count1 == count2) {
                            return 0;
                        } else if (count1 > count2) {
                            return 1;
                        }
                    }
                }
                return lhs.use < rhs.use ? -1 : 1;
            }
        });
    }

    // =-----------------------------------------------------------------------=

    /**
     * 返回一个从 0 - count 的 列表
     */
    public static List<Integer> getIntegerList(int count) {
        // Includes count itself, so 3 gives 0, 1, 2, 3; a negative count gives an empty list.
        List<Integer> counts = new ArrayList<>();
        for (int i = 0; i <= count; i++) {
            counts.add(i);
        }
        return counts;
    }

    /**
     * 返回一个从 start - end 的 列表
     */
    public static List<Integer> getIntegerList(int start, int end) {
        // Both ends are included, so (2, 4) gives 2, 3, 4; a start greater than the end gives an
        // empty list.
        List<Integer> counts = new ArrayList<>();
        for (int i = start; i <= end; i++) {
            counts.add(i);
        }
        return counts;
    }

    // =-----------------------------------------------------------------------=

    /**
     * 判断task是否属于当前导航类型所显示的范围
     *
     * @param input 需要判断的task
     * @return task为null或属于该范围时返回true
     */
    public static boolean isExist(Task input, int navType, String title, DateTime selectTime) {
        // Stays true for null input and for any navigation code not handled below.
        boolean isExist = true;

        if (input != null) {
            // A negative executeAt means none was set, so the deadline is tested instead.
            long inputAt = input.executeAt < 0 ? input.deadline : input.executeAt;

            DateTime now = DateTime.now();

            if (navType == Const.TYPE_NAV_TODAY) {
                // Every range is half-open, from 00:00 of the first day up to but not including
                // 00:00 of the day after the last, so a task at exactly next midnight is excluded.
                long t1 = now.withTimeAtStartOfDay().getMillis();
                long t2 = now.plusDays(1).withTimeAtStartOfDay().getMillis();

                isExist = (inputAt >= t1 && inputAt < t2);
            } else if (navType == Const.TYPE_NAV_WEEK) {
                // Joda's day-of-week field runs Monday to Sunday, so this range starts Monday
                // 00:00 and ends before the next Monday 00:00.
                long t1 = now.dayOfWeek().withMinimumValue().withTimeAtStartOfDay().getMillis();
                long t2 = now.dayOfWeek().withMaximumValue().plusDays(1).withTimeAtStartOfDay().getMillis();

                isExist = (inputAt >= t1 && inputAt < t2);
            } else if (navType == Const.TYPE_NAV_MONTH) {
                // The last day plus one day crosses into the next month, so the range ends before
                // the 1st of the next month.
                long t1 = now.dayOfMonth().withMinimumValue().withTimeAtStartOfDay().getMillis();
                long t2 = now.dayOfMonth().withMaximumValue().plusDays(1).withTimeAtStartOfDay().getMillis();

                isExist = (inputAt >= t1 && inputAt < t2);

            } else if (navType == Const.TYPE_NAV_SOME_DAY) {
                // Uses the caller's selectTime instead of now, so selectTime must not be null for
                // this code.
                long t1 = selectTime.withTimeAtStartOfDay().getMillis();
                long t2 = selectTime.plusDays(1).withTimeAtStartOfDay().getMillis();

                isExist = (inputAt >= t1 && inputAt < t2);

            } else if (navType == Const.TYPE_NAV_TAG) {

                // The tag view looks up the tag by the navigation title, and an unknown title
                // yields false.
                Tag tag = TagStore.getInstance().loadByName(BaseApp.getInstance(), title);

                isExist = tag != null && (tag.id == input.tagId);

            }

        }

        return isExist;
    }
}
