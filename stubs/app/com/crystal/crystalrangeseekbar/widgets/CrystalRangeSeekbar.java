// Stand-in for CrystalRangeSeekbar's range seek bar: two thumbs between a minimum and a maximum.
package com.crystal.crystalrangeseekbar.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarChangeListener;
import com.crystal.crystalrangeseekbar.interfaces.OnRangeSeekbarFinalValueListener;

public class CrystalRangeSeekbar extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float radius;
    private float minValue = 0;
    private float maxValue = 100;
    // Thumb positions, 0..1 between minValue and maxValue.
    private float left = 0;
    private float right = 1;
    // The thumb being dragged: 0 none, 1 left, 2 right.
    private int pressed;
    private OnRangeSeekbarChangeListener changeListener;
    private OnRangeSeekbarFinalValueListener finalValueListener;

    /**
     * Only View's own attributes are read here. The library widget's XML attributes for values,
     * colours and thumbs are ignored, so a layout that sets them still gets 0 to 100 and the fixed
     * look drawn below.
     */
    public CrystalRangeSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = 10 * context.getResources().getDisplayMetrics().density;
    }

    /** Sets the minimum and puts the left thumb on it. */
    public void setMinValue(float min) {
        minValue = min;
        left = 0;
        invalidate();
    }

    /** Sets the maximum and puts the right thumb on it. */
    public void setMaxValue(float max) {
        maxValue = max;
        right = 1;
        invalidate();
    }

    public void setOnRangeSeekbarChangeListener(OnRangeSeekbarChangeListener listener) {
        changeListener = listener;
        if (listener != null) {
            listener.valueChanged(value(left), value(right));
        }
    }

    public void setOnRangeSeekbarFinalValueListener(OnRangeSeekbarFinalValueListener listener) {
        finalValueListener = listener;
    }

    private Float value(float position) {
        return minValue + position * (maxValue - minValue);
    }

    private float x(float position) {
        return radius + position * (getWidth() - 2 * radius);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize((int) (3 * radius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        paint.setStrokeWidth(radius / 2);
        // Colours are fixed here: a light grey bar and a teal range and thumbs. The library widget
        // takes them from its attributes.
        paint.setColor(Color.LTGRAY);
        canvas.drawLine(x(0), y, x(1), y, paint);
        paint.setColor(Color.rgb(0, 150, 136));
        canvas.drawLine(x(left), y, x(right), y, paint);
        canvas.drawCircle(x(left), y, radius, paint);
        canvas.drawCircle(x(right), y, radius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float position = Math.max(0, Math.min(1, (event.getX() - radius) / (getWidth() - 2 * radius)));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                float toLeft = Math.abs(position - left);
                float toRight = Math.abs(position - right);
                pressed = toLeft < toRight || (toLeft == toRight && position < left) ? 1 : 2;
                getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressed == 1) {
                    left = Math.min(position, right);
                } else if (pressed == 2) {
                    right = Math.max(position, left);
                } else {
                    return true;
                }
                invalidate();
                if (changeListener != null) {
                    changeListener.valueChanged(value(left), value(right));
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressed != 0 && finalValueListener != null) {
                    finalValueListener.finalValue(value(left), value(right));
                }
                pressed = 0;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
