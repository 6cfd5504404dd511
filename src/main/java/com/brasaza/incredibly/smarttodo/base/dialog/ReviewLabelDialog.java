/*
 * Builds an AlertDialog for choosing how a review label repeats: either a fixed interval (a count
 * plus a unit suffix, or weekend review) or a curve schedule of one to six rounds, each with its
 * own interval spinner. The constructor inflates the layout, fills every spinner from string
 * arrays or integer lists, and preselects values from the given label and from the curve intervals
 * kept in default SharedPreferences. create() then attaches the selection listeners and the
 * confirm button, whose handler checks LabelStore for a duplicate, builds or updates the Label,
 * saves the curve intervals and passes the result to the Callback. The listeners and the two
 * update helpers keep the hint text and the visible section in step with the spinners.
 */
package com.brasaza.incredibly.smarttodo.base.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSpinner;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.brasaza.incredibly.smarttodo.R;
import com.brasaza.incredibly.smarttodo.base.BaseApp;
import com.brasaza.incredibly.smarttodo.base.listener.Callback;
import com.brasaza.incredibly.smarttodo.base.model.Label;
import com.brasaza.incredibly.smarttodo.base.provider.LabelStore;
import com.brasaza.incredibly.smarttodo.base.util.Const;
import com.brasaza.incredibly.smarttodo.base.util.Util;

import java.util.List;

public class ReviewLabelDialog {
    /**
     * Label being edited, or null for a new one. On confirm it is either replaced by a new Label
     * or mutated in place, so a caller that passed a label gets that same object back through the
     * callback.
     */
    private Label mLabel;
    /**
     * Set through setCallback; if it is still null when the user confirms, the label is built but
     * nobody is told.
     */
    private Callback mCallback;

    public ReviewLabelDialog(Context context, Label label) {
        mLabel = label;

        // Inflated with no parent because the view is handed to AlertDialog.Builder.setView in
        // create(); mView also supplies the Context used later for toasts, LabelStore and
        // preferences.
        mView = LayoutInflater.from(context).inflate(R.layout.layout_label_review, null);
        mHintText = ButterKnife.findById(mView, R.id.text_hint);
        mNormalLayout = ButterKnife.findById(mView, R.id.normal_layout);
        mCurveLayout = ButterKnife.findById(mView, R.id.curve_layout);

        mCurve1Layout = ButterKnife.findById(mView, R.id.layout_1);
        mCurve2Layout = ButterKnife.findById(mView, R.id.layout_2);
        mCurve3Layout = ButterKnife.findById(mView, R.id.layout_3);
        mCurve4Layout = ButterKnife.findById(mView, R.id.layout_4);
        mCurve5Layout = ButterKnife.findById(mView, R.id.layout_5);
        mCurve6Layout = ButterKnife.findById(mView, R.id.layout_6);

        mTypeSpinner = ButterKnife.findById(mView, R.id.type_spinner);
        // Kept as a field because every type decision compares the selected adapter item with
        // mTypes[0] (normal) or mTypes[1] (curve) by string equality, and the constructor selects
        // positions 0 and 1 to match that order.
        mTypes = new String[]{"正常复习策略", "艾宾浩斯复习法"};
        mTypeAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, mTypes);
        mTypeSpinner.setAdapter(mTypeAdapter);

        mSuffixSpinner = ButterKnife.findById(mView, R.id.suffix_spinner);
        // These strings are matched literally in the confirm handler and the listeners to choose
        // the time type, and the constructor selects positions 0 to 3 for day, week, month and
        // weekend, so the array order and those indices must stay aligned.
        final String[] suffix = new String[]{"天", "周", "月", "周末复习"};
        mSuffixAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, suffix);
        mSuffixSpinner.setAdapter(mSuffixAdapter);

        mCountSpinner = ButterKnife.findById(mView, R.id.count_spinner);
        List<Integer> counts = Util.getIntegerList(30);
        mCountAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, counts);
        mCountSpinner.setAdapter(mCountAdapter);

        mCurveCountSpinner = ButterKnife.findById(mView, R.id.curve_count_spinner);
        // updateCurveByCount has branches for sums 1 through 6; any other value would leave row
        // visibility unchanged and only rewrite the hint.
        mCurveCounts = Util.getIntegerList(1, 6);
        mCurveCountAdapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, mCurveCounts);
        mCurveCountSpinner.setAdapter(mCurveCountAdapter);

        mCurve1Spinner = ButterKnife.findById(mView, R.id.curve_1_spinner);
        // Each round spinner keeps its list in a local so the stored preference value can be
        // turned into a position with indexOf below.
        List<Integer> curve1Counts = Util.getIntegerList(7);
        mCurve1Adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, curve1Counts);
        mCurve1Spinner.setAdapter(mCurve1Adapter);

        mCurve2Spinner = ButterKnife.findById(mView, R.id.curve_2_spinner);
        List<Integer> curve2Counts = Util.getIntegerList(7);
        mCurve2Adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, curve2Counts);
        mCurve2Spinner.setAdapter(mCurve2Adapter);

        mCurve3Spinner = ButterKnife.findById(mView, R.id.curve_3_spinner);
        List<Integer> curve3Counts = Util.getIntegerList(7);
        mCurve3Adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, curve3Counts);
        mCurve3Spinner.setAdapter(mCurve3Adapter);

        mCurve4Spinner = ButterKnife.findById(mView, R.id.curve_4_spinner);
        List<Integer> curve4Counts = Util.getIntegerList(10);
        mCurve4Adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, curve4Counts);
        mCurve4Spinner.setAdapter(mCurve4Adapter);

        mCurve5Spinner = ButterKnife.findById(mView, R.id.curve_5_spinner);
        List<Integer> curve5Counts = Util.getIntegerList(30);
        mCurve5Adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, curve5Counts);
        mCurve5Spinner.setAdapter(mCurve5Adapter);

        mCurve6Spinner = ButterKnife.findById(mView, R.id.curve_6_spinner);
        List<Integer> curve6Counts = Util.getIntegerList(60);
        mCurve6Adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, curve6Counts);
        mCurve6Spinner.setAdapter(mCurve6Adapter);

        // Holds the last confirmed curve intervals; they are global rather than per label, so
        // every dialog opens with the most recently saved values.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BaseApp.getInstance());

        // A new label, or one that is not a curve label, starts at 4 curve rounds. An existing
        // curve label uses its own count.
        int sum = 4;
        if (label != null && label.type == Const.TIME_TYPE_CURVE) {
            sum = label.count;
        }
        // Selects by value, not by position: for a curve label with count 5, the spinner moves to
        // wherever 5 sits in mCurveCounts.
        mCurveCountSpinner.setSelection(mCurveCounts.indexOf(sum));
        // Restores each round's interval by value; the defaults 1, 2, 4, 7, 15 and 30 apply only
        // when that key was never saved. For example, a stored 4 for round 3 selects the position
        // of 4 in curve3Counts.
        mCurve1Spinner.setSelection(curve1Counts.indexOf(sp.getInt(Const.PREFS_CURVE_1_COUNT, 1)));
        mCurve2Spinner.setSelection(curve2Counts.indexOf(sp.getInt(Const.PREFS_CURVE_2_COUNT, 2)));
        mCurve3Spinner.setSelection(curve3Counts.indexOf(sp.getInt(Const.PREFS_CURVE_3_COUNT, 4)));
        mCurve4Spinner.setSelection(curve4Counts.indexOf(sp.getInt(Const.PREFS_CURVE_4_COUNT, 7)));
        mCurve5Spinner.setSelection(curve5Counts.indexOf(sp.getInt(Const.PREFS_CURVE_5_COUNT, 15)));
        mCurve6Spinner.setSelection(curve6Counts.indexOf(sp.getInt(Const.PREFS_CURVE_6_COUNT, 30)));


        // A new label opens on the normal type with the first suffix and the count spinner at
        // position 3.
        if (label == null) {
            mTypeSpinner.setSelection(0);
            mSuffixSpinner.setSelection(0);
            mCountSpinner.setSelection(3);
        } else {
            int type = label.type;
            int count = label.count;

            // 7: curve review; 3 day, 4 week, 5 month, 6 weekend
            if (type == Const.TIME_TYPE_CURVE) {
                mTypeSpinner.setSelection(1);
                // sum equals label.count on this path, so the number of visible round rows matches
                // the stored curve count.
                updateCurveByCount(sum);
            } else {
                mTypeSpinner.setSelection(0);
                // label.count is used directly as the spinner position here, whereas the curve
                // values above are looked up with indexOf.
                mCountSpinner.setSelection(count);

                if (type == Const.TIME_TYPE_DAY) {
                    mSuffixSpinner.setSelection(0);
                } else if (type == Const.TIME_TYPE_WEEK) {
                    mSuffixSpinner.setSelection(1);
                } else if (type == Const.TIME_TYPE_MONTH) {
                    mSuffixSpinner.setSelection(2);
                } else if (type == Const.TIME_TYPE_WEEKEND) {
                    mSuffixSpinner.setSelection(3);
                }
            }
        }
        // Needed because the listeners are only attached in create(); this call sets the visible
        // section and the hint from the selections made above.
        updateByType();
    }

    private View mView;
    private TextView mHintText;
    private LinearLayout mNormalLayout, mCurveLayout;
    private AppCompatSpinner mTypeSpinner, mSuffixSpinner, mCountSpinner, mCurveCountSpinner,
        mCurve1Spinner, mCurve2Spinner, mCurve3Spinner, mCurve4Spinner, mCurve5Spinner, mCurve6Spinner;
    private ArrayAdapter<String> mTypeAdapter, mSuffixAdapter;
    private ArrayAdapter<Integer> mCountAdapter, mCurveCountAdapter,
        mCurve1Adapter, mCurve2Adapter, mCurve3Adapter, mCurve4Adapter, mCurve5Adapter, mCurve6Adapter;

    private LinearLayout mCurve1Layout, mCurve2Layout, mCurve3Layout, mCurve4Layout, mCurve5Layout, mCurve6Layout;

    private String[] mTypes;
    private List<Integer> mCurveCounts;

    public AlertDialog create() {
        // The round spinners get no listener; their values are read only when the user confirms.
        mTypeSpinner.setOnItemSelectedListener(mTypeOnItemClickListener);
        mCountSpinner.setOnItemSelectedListener(mCountOnItemClickListener);
        mSuffixSpinner.setOnItemSelectedListener(mSuffixOnItemClickListener);
        mCurveCountSpinner.setOnItemSelectedListener(mCurveCountOnItemClickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(mView.getContext())
            .setView(mView)
            .setNegativeButton("创建", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    int position = mTypeSpinner.getSelectedItemPosition();
                    String item = mTypeAdapter.getItem(position);
                    // Normal branch: the label's type comes from the suffix and its count from the
                    // count spinner.
                    if (mTypes[0].equals(item)) {
                        int countPosition = mCountSpinner.getSelectedItemPosition();
                        int suffixPosition = mSuffixSpinner.getSelectedItemPosition();

                        Integer count = mCountAdapter.getItem(countPosition);
                        String suffix = mSuffixAdapter.getItem(suffixPosition);

                        if (count == null || suffix == null) {
                            return;
                        }

                        // 3 day, 4 week, 5 month, 6 weekend
                        int type = Const.TIME_TYPE_DAY;
                        if ("周末复习".equals(suffix)) {
                            type = Const.TIME_TYPE_WEEKEND;
                        } else if ("月".equals(suffix)) {
                            type = Const.TIME_TYPE_MONTH;
                        } else if ("周".equals(suffix)) {
                            type = Const.TIME_TYPE_WEEK;
                        } else if ("天".equals(suffix)) {
                            type = Const.TIME_TYPE_DAY;
                        }
                        // A zero count ends here, before the duplicate check, with no label and no
                        // callback.
                        if (count == 0) {
                            return;
                        }
                        // A review label with the same type and count already present stops the
                        // save with a toast; for example, choosing 3 and the week suffix when a
                        // 3-week review label exists.
                        boolean isExist = LabelStore.getInstance().isExist(mView.getContext(), Label.USE_FOR_REVIEW, type, count);
                        if (isExist) {
                            Toast.makeText(mView.getContext(), "已有相同习惯存在", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // Editing keeps the label's identity and overwrites only type and count,
                        // so the caller's other references see the change.
                        if (mLabel == null) {
                            mLabel = new Label(Label.USE_FOR_REVIEW, type, count);
                        } else {
                            mLabel.type = type;
                            mLabel.count = count;
                        }
                    } else if (mTypes[1].equals(item)) {
                        int curveCountPosition = mCurveCountSpinner.getSelectedItemPosition();

                        Integer curveCount = mCurveCountAdapter.getItem(curveCountPosition);

                        boolean isExist = LabelStore.getInstance().isExist(mView.getContext(), Label.USE_FOR_REVIEW, Const.TIME_TYPE_CURVE, curveCount);
                        if (isExist) {
                            Toast.makeText(mView.getContext(), "已有相同习惯存在", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        int curve1CountPosition = mCurve1Spinner.getSelectedItemPosition();
                        Integer curve1 = mCurve1Adapter.getItem(curve1CountPosition);

                        int curve2CountPosition = mCurve2Spinner.getSelectedItemPosition();
                        Integer curve2 = mCurve2Adapter.getItem(curve2CountPosition);

                        int curve3CountPosition = mCurve3Spinner.getSelectedItemPosition();
                        Integer curve3 = mCurve3Adapter.getItem(curve3CountPosition);

                        int curve4CountPosition = mCurve4Spinner.getSelectedItemPosition();
                        Integer curve4 = mCurve4Adapter.getItem(curve4CountPosition);

                        int curve5CountPosition = mCurve5Spinner.getSelectedItemPosition();
                        Integer curve5 = mCurve5Adapter.getItem(curve5CountPosition);

                        int curve6CountPosition = mCurve6Spinner.getSelectedItemPosition();
                        Integer curve6 = mCurve6Adapter.getItem(curve6CountPosition);

                        if (curveCount == null || curve6 == null || curve5 == null || curve4 == null || curve3 == null
                            || curve2 == null || curve1 == null) {
                            return;
                        }
                        // Each interval is written with its own edit and a synchronous commit, so
                        // the next dialog opened reads these values as its defaults, whichever
                        // label it edits.
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mView.getContext());
                        sp.edit().putInt(Const.PREFS_CURVE_1_COUNT, curve1).commit();
                        sp.edit().putInt(Const.PREFS_CURVE_2_COUNT, curve2).commit();
                        sp.edit().putInt(Const.PREFS_CURVE_3_COUNT, curve3).commit();
                        sp.edit().putInt(Const.PREFS_CURVE_4_COUNT, curve4).commit();
                        sp.edit().putInt(Const.PREFS_CURVE_5_COUNT, curve5).commit();
                        sp.edit().putInt(Const.PREFS_CURVE_6_COUNT, curve6).commit();

                        // The hint changes even though the dialog is closing after this click.
                        mHintText.setText("艾宾浩斯复习法,共" + curveCount + "次。");

                        if (mLabel == null) {
                            mLabel = new Label(Label.USE_FOR_REVIEW, Const.TIME_TYPE_CURVE, curveCount);
                        } else {
                            mLabel.type = Const.TIME_TYPE_CURVE;
                            mLabel.count = curveCount;
                        }
                    }

                    // Both branches reach here only after passing their checks, so mLabel is
                    // non-null when the callback runs.
                    if (mCallback != null) {
                        mCallback.onUpdate(mLabel);
                    }
                }
            });

        return builder.create();
    }

    /**
     * Shows the first sum round rows and hides the rest: for sum 3, rows 1 to 3 are visible and
     * rows 4 to 6 are gone. The hint is rewritten for every sum, including values outside 1 to 6.
     */
    private void updateCurveByCount(int sum) {
        if (sum == 6) {
            mCurve1Layout.setVisibility(View.VISIBLE);
            mCurve2Layout.setVisibility(View.VISIBLE);
            mCurve3Layout.setVisibility(View.VISIBLE);
            mCurve4Layout.setVisibility(View.VISIBLE);
            mCurve5Layout.setVisibility(View.VISIBLE);
            mCurve6Layout.setVisibility(View.VISIBLE);

        } else if (sum == 5) {
            mCurve1Layout.setVisibility(View.VISIBLE);
            mCurve2Layout.setVisibility(View.VISIBLE);
            mCurve3Layout.setVisibility(View.VISIBLE);
            mCurve4Layout.setVisibility(View.VISIBLE);
            mCurve5Layout.setVisibility(View.VISIBLE);
            mCurve6Layout.setVisibility(View.GONE);

        } else if (sum == 4) {
            mCurve1Layout.setVisibility(View.VISIBLE);
            mCurve2Layout.setVisibility(View.VISIBLE);
            mCurve3Layout.setVisibility(View.VISIBLE);
            mCurve4Layout.setVisibility(View.VISIBLE);
            mCurve5Layout.setVisibility(View.GONE);
            mCurve6Layout.setVisibility(View.GONE);

        } else if (sum == 3) {
            mCurve1Layout.setVisibility(View.VISIBLE);
            mCurve2Layout.setVisibility(View.VISIBLE);
            mCurve3Layout.setVisibility(View.VISIBLE);
            mCurve4Layout.setVisibility(View.GONE);
            mCurve5Layout.setVisibility(View.GONE);
            mCurve6Layout.setVisibility(View.GONE);

        } else if (sum == 2) {
            mCurve1Layout.setVisibility(View.VISIBLE);
            mCurve2Layout.setVisibility(View.VISIBLE);
            mCurve3Layout.setVisibility(View.GONE);
            mCurve4Layout.setVisibility(View.GONE);
            mCurve5Layout.setVisibility(View.GONE);
            mCurve6Layout.setVisibility(View.GONE);

        } else if (sum == 1) {
            mCurve1Layout.setVisibility(View.VISIBLE);
            mCurve2Layout.setVisibility(View.GONE);
            mCurve3Layout.setVisibility(View.GONE);
            mCurve4Layout.setVisibility(View.GONE);
            mCurve5Layout.setVisibility(View.GONE);
            mCurve6Layout.setVisibility(View.GONE);
        }
        mHintText.setText("艾宾浩斯复习法," + "共" + sum + "次。");
    }

    /**
     * Switches between the normal and curve sections by comparing the selected type string with
     * mTypes, then writes the hint for that section from the current spinner values. It does not
     * change round row visibility; that is left to updateCurveByCount.
     */
    private void updateByType() {
        int typePosition = mTypeSpinner.getSelectedItemPosition();
        final String item = mTypeAdapter.getItem(typePosition);
        if (mTypes[0].equals(item)) {
            mNormalLayout.setVisibility(View.VISIBLE);
            mCurveLayout.setVisibility(View.GONE);

            int suffixPosition = mSuffixSpinner.getSelectedItemPosition();
            int countPosition = mCountSpinner.getSelectedItemPosition();

            String suffix = mSuffixAdapter.getItem(suffixPosition);
            Integer count = mCountAdapter.getItem(countPosition);

            if (suffix != null && count != null) {
                if ("周末复习".equals(suffix)) {
                    mHintText.setText("周末复习");
                } else {
                    // Concatenates count and suffix: count 3 with the day suffix gives "3天之后复习";
                    // the weekend suffix shows only its own text because it has no count.
                    mHintText.setText("" + count + suffix + "之后复习");
                }
            }

        } else if (mTypes[1].equals(item)) {
            mNormalLayout.setVisibility(View.GONE);
            mCurveLayout.setVisibility(View.VISIBLE);

            int curveCountPosition = mCurveCountSpinner.getSelectedItemPosition();
            Integer curveCount = mCurveCountAdapter.getItem(curveCountPosition);

            if (curveCount != null) {
                mHintText.setText("艾宾浩斯复习法, " + "共" + curveCount + "次。");
            }

        }
    }

    /**
     * Re-reads both spinners instead of using the position argument, so a count change renders the
     * same hint as a suffix change or updateByType.
     */
    private final AdapterView.OnItemSelectedListener mCountOnItemClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // Reading the suffix spinner too is needed because the hint combines both selections.
            int suffixPosition = mSuffixSpinner.getSelectedItemPosition();
            int countPosition = mCountSpinner.getSelectedItemPosition();

            String suffix = mSuffixAdapter.getItem(suffixPosition);
            Integer count = mCountAdapter.getItem(countPosition);

            if (suffix != null && count != null) {
                if ("周末复习".equals(suffix)) {
                    mHintText.setText(suffix);
                } else {
                    mHintText.setText("" + count + suffix + "之后复习");
                }
            }
        }
    };

    /**
     * Mirror of the count listener: a new suffix rebuilds the hint from both spinners.
     */
    private final AdapterView.OnItemSelectedListener mSuffixOnItemClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int suffixPosition = mSuffixSpinner.getSelectedItemPosition();
            int countPosition = mCountSpinner.getSelectedItemPosition();

            String suffix = mSuffixAdapter.getItem(suffixPosition);
            Integer count = mCountAdapter.getItem(countPosition);

            if (suffix != null && count != null) {
                if ("周末复习".equals(suffix)) {
                    mHintText.setText(suffix);
                } else {
                    mHintText.setText("" + count + suffix + "之后复习");
                }
            }
        }
    };

    /**
     * Keeps the round rows and hint in step with the chosen number of rounds; a null item leaves
     * the view unchanged.
     */
    private final AdapterView.OnItemSelectedListener mCurveCountOnItemClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            int curveCountPosition = mCurveCountSpinner.getSelectedItemPosition();
            Integer curveCount = mCurveCountAdapter.getItem(curveCountPosition);

            if(curveCount != null) {
                updateCurveByCount(curveCount);
            }
        }
    };

    /**
     * A type change swaps the visible section and rewrites the hint through updateByType.
     */
    private AdapterView.OnItemSelectedListener mTypeOnItemClickListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            updateByType();
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {

        }
    };

    /**
     * Can be called before or after create(), since the confirm handler reads mCallback only when
     * the button is clicked.
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }
}
