/*
 * Collects picker settings in Builder, and show() lays them out as a platform DatePicker plus hour
 * and minute NumberPickers in an AlertDialog, where the library uses its own wheel views.
 */
package com.bigkoo.pickerview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/**
 * Stub: a small replacement for com.bigkoo:pickerview's TimePickerView, which no registry here
 * serves. It keeps only the members AddPresenter calls. show() opens an AlertDialog with a
 * spinner DatePicker (limited to the year range) and hour/minute wheels; the submit button hands
 * the chosen Date to OnTimeSelectListener. Sizes, line spacing, center label and isDialog only
 * style the original and are accepted but ignored; the picker is always shown as a dialog.
 */
public class TimePickerView {

    public enum Type {
        YEAR_MONTH_DAY_HOUR_MIN
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final Builder mBuilder;

    private TimePickerView(Builder builder) {
        mBuilder = builder;
    }

    public void show() {
        final Builder b = mBuilder;
        Context context = b.context;
        Calendar date = b.date != null ? b.date : Calendar.getInstance();

        final DatePicker datePicker = new DatePicker(context, null, 0, android.R.style.Widget_DatePicker);
        Calendar min = Calendar.getInstance();
        min.clear();
        min.set(b.startYear, Calendar.JANUARY, 1);
        Calendar max = Calendar.getInstance();
        max.clear();
        max.set(b.endYear, Calendar.DECEMBER, 31, 23, 59, 59);
        datePicker.setMinDate(min.getTimeInMillis());
        datePicker.setMaxDate(max.getTimeInMillis());
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));

        final NumberPicker hourPicker = wheel(context, 23, date.get(Calendar.HOUR_OF_DAY), b.cyclic);
        final NumberPicker minutePicker = wheel(context, 59, date.get(Calendar.MINUTE), b.cyclic);
        LinearLayout timeRow = new LinearLayout(context);
        timeRow.setGravity(Gravity.CENTER);
        timeRow.addView(hourPicker);
        timeRow.addView(label(context, b.labelHour));
        timeRow.addView(minutePicker);
        timeRow.addView(label(context, b.labelMinute));

        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        content.addView(datePicker);
        content.addView(timeRow);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(content);

        AlertDialog dialog = new AlertDialog.Builder(context)
                .setView(scrollView)
                .setNegativeButton("取消", null)
                .setPositiveButton(b.submitText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Calendar selected = Calendar.getInstance();
                        selected.clear();
                        selected.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                                hourPicker.getValue(), minutePicker.getValue(), 0);
                        if (b.listener != null) {
                            b.listener.onTimeSelect(selected.getTime(), content);
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(b.outSideCancelable);
        dialog.show();
        if (b.submitColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(b.submitColor);
        }
        if (b.cancelColor != 0) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(b.cancelColor);
        }
    }

    private static NumberPicker wheel(Context context, int maxValue, int value, boolean cyclic) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(0);
        picker.setMaxValue(maxValue);
        picker.setValue(value);
        picker.setWrapSelectorWheel(cyclic);
        return picker;
    }

    private static TextView label(Context context, String text) {
        TextView textView = new TextView(context);
        textView.setText(text);
        textView.setPadding(8, 0, 16, 0);
        return textView;
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private String submitText = "确定";
        private int submitColor;
        private int cancelColor;
        private boolean outSideCancelable = true;
        private boolean cyclic;
        private int startYear = 1900;
        private int endYear = 2100;
        private Calendar date;
        private String labelHour = "时";
        private String labelMinute = "分";

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        /**
         * Only YEAR_MONTH_DAY_HOUR_MIN exists, which is what the dialog shows.
         */
        public Builder setType(Type type) {
            return this;
        }

        public Builder setSubmitText(String submitText) {
            this.submitText = submitText;
            return this;
        }

        /**
         * Has no effect here, unlike the library, where it sets the text size of the wheels.
         */
        public Builder setContentSize(int size) {
            return this;
        }

        /**
         * Has no effect here; in the library it sets the text size of the title.
         */
        public Builder setTitleSize(int size) {
            return this;
        }

        public Builder setOutSideCancelable(boolean cancelable) {
            this.outSideCancelable = cancelable;
            return this;
        }

        public Builder isCyclic(boolean cyclic) {
            this.cyclic = cyclic;
            return this;
        }

        public Builder setLineSpacingMultiplier(float multiplier) {
            return this;
        }

        public Builder setSubmitColor(int color) {
            this.submitColor = color;
            return this;
        }

        public Builder setCancelColor(int color) {
            this.cancelColor = color;
            return this;
        }

        public Builder setRange(int startYear, int endYear) {
            this.startYear = startYear;
            this.endYear = endYear;
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        /**
         * The date spinner labels its own fields, so only the hour and minute labels are shown.
         */
        public Builder setLabel(String year, String month, String day, String hours, String mins, String seconds) {
            this.labelHour = hours;
            this.labelMinute = mins;
            return this;
        }

        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        /**
         * Has no effect here; the library shows the picker at the bottom of the screen unless this
         * is true.
         */
        public Builder isDialog(boolean dialog) {
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
