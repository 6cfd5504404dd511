package com.brasaza.incredibly.smarttodo.base.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * The countdown ring: a faint full circle with a white arc over it, clockwise from the top, whose
 * length is the fraction given to setAngle (1 full, 0 empty).
 */
public class TimeView extends View {
    private final Paint mTrackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mAngle = 1f;

    public TimeView(Context context) {
        this(context, null);
    }

    public TimeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        mTrackPaint.setStyle(Paint.Style.STROKE);
        mTrackPaint.setColor(0x40FFFFFF);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeCap(Paint.Cap.ROUND);
        mArcPaint.setColor(Color.WHITE);
    }

    /**
     * The fraction of the ring to draw. remaining/total with a total of 0 gives NaN (nothing
     * left, drawn empty) or Infinity (drawn full); other values are clamped to 0..1.
     */
    public void setAngle(float angle) {
        if (Float.isNaN(angle)) angle = 0f;
        mAngle = Math.max(0f, Math.min(1f, angle));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 30f);
        mTrackPaint.setStrokeWidth(stroke);
        mArcPaint.setStrokeWidth(stroke);
        float size = Math.min(getWidth(), getHeight()) - stroke;
        float left = (getWidth() - size) / 2f;
        float top = (getHeight() - size) / 2f;
        mRect.set(left, top, left + size, top + size);
        canvas.drawOval(mRect, mTrackPaint);
        canvas.drawArc(mRect, -90f, 360f * mAngle, false, mArcPaint);
    }
}
