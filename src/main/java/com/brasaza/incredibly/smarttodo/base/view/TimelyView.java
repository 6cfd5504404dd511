/*
 * Renders one digit by scaling NumberUtils' unit-box points to the view's padded area and stroking
 * them as a start point followed by cubic segments. animate returns an ObjectAnimator that calls
 * setControlPoints by its property name with a new array from EVALUATOR each frame; every frame
 * then invalidates and redraws. The caller starts the animator.
 */
package com.brasaza.incredibly.smarttodo.base.view;

import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws one digit as a path of cubic segments (see NumberUtils), stretched to the view's size.
 * animate(from, to) morphs one digit into another by moving every control point.
 */
public class TimelyView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    /**
     * A new view shows digit 0 until setControlPoints or an animator changes it.
     */
    private float[][] mControlPoints = NumberUtils.getControlPointsFor(0);

    /**
     * Interpolates each point linearly into a fresh array, leaving the start and end arrays
     * untouched. For example, at fraction 0.5 an x going from 0.3 to 0.55 is 0.425.
     */
    private static final TypeEvaluator<float[][]> EVALUATOR = new TypeEvaluator<float[][]>() {
        @Override
        public float[][] evaluate(float fraction, float[][] start, float[][] end) {
            float[][] points = new float[start.length][2];
            for (int i = 0; i < start.length; i++) {
                points[i][0] = start[i][0] + (end[i][0] - start[i][0]) * fraction;
                points[i][1] = start[i][1] + (end[i][1] - start[i][1]) * fraction;
            }
            return points;
        }
    };

    public TimelyView(Context context) {
        this(context, null);
    }

    public TimelyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimelyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    /**
     * Also the "controlPoints" property that animate() drives.
     */
    public void setControlPoints(float[][] controlPoints) {
        mControlPoints = controlPoints;
        invalidate();
    }

    /**
     * from and to index the ten digit outlines, so they must be 0 to 9. The animator is only built
     * here, not started.
     */
    public ObjectAnimator animate(int from, int to) {
        return ObjectAnimator.ofObject(this, "controlPoints", EVALUATOR,
                NumberUtils.getControlPointsFor(from), NumberUtils.getControlPointsFor(to));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the smaller side, at least 2. A 100x60 view gets 6.
        float stroke = Math.max(2f, Math.min(getWidth(), getHeight()) / 10f);
        mPaint.setStrokeWidth(stroke);
        // Insets by the stroke on each side so the round caps stay inside the view.
        float left = getPaddingLeft() + stroke;
        float top = getPaddingTop() + stroke;
        // With width 100, no padding and stroke 6, left is 6 and w is 88. Points slightly outside
        // 0..1, such as 1.05, land within the stroke margin.
        float w = getWidth() - getPaddingRight() - stroke - left;
        float h = getHeight() - getPaddingBottom() - stroke - top;
        float[][] p = mControlPoints;
        mPath.reset();
        mPath.moveTo(left + p[0][0] * w, top + p[0][1] * h);
        // For 13 points, i takes the values 1, 4, 7 and 10. Each segment uses points i to i+2,
        // giving four segments.
        for (int i = 1; i + 2 < p.length; i += 3) {
            mPath.cubicTo(left + p[i][0] * w, top + p[i][1] * h,
                    left + p[i + 1][0] * w, top + p[i + 1][1] * h,
                    left + p[i + 2][0] * w, top + p[i + 2][1] * h);
        }
        canvas.drawPath(mPath, mPaint);
    }
}
