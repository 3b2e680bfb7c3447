/*
 * Holds both thumbs as percents and turns them into pixels only in onDraw, using the viewWidth set
 * by the caller rather than the measured width. onTouchEvent picks a thumb on down, clamps and
 * moves it on move, and reports through notifyRange. setLeftThumb and setRightThumb move thumbs
 * from code without notifying the listener and without clamping.
 */
package com.bravarel.audio.video.mixer.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with a left and a right thumb, each at a percent from 0 to 100 of the bar's width, with
 * left never past right. Dragging a thumb reports its move, then its release, to the listener.
 */
public class WindowedSeekBar extends View {

    public interface WindowedSeekBarListener {
        void onProgress(int progress);

        /**
         * leftThumbPos and rightThumbPos are percents from 0 to 100. The bar knows no duration, so
         * both time arguments and progress are 0. leftorRight is 0 when the left thumb moved, 1
         * when the right one moved and 2 when a thumb was let go.
         */
        void onRangeChanged(int leftThumbPos, int leftThumbTimeMS, int rightThumbPos, int rightThumbTimeMS, int progress, int leftorRight);
    }

    private final Paint paint = new Paint();
    private WindowedSeekBarListener listener;
    /**
     * The pixel count that 100 percent maps to; both onDraw and onTouchEvent scale by it.
     */
    private int viewWidth;
    private double leftThumb = 0;
    private double rightThumb = 100;
    /**
     * 0 while the left thumb is dragged, 1 while the right one is.
     */
    private int draggedThumb;

    public WindowedSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The width in pixels that the percents are measured on. The caller also gives the view this
     * width.
     */
    public void setViewWidth(int width) {
        this.viewWidth = width;
    }

    public int getWidth1() {
        return this.viewWidth;
    }

    public void refresh() {
        invalidate();
    }

    public void setLeftThumb(double percent) {
        this.leftThumb = percent;
        invalidate();
    }

    public void setRightThumb(double percent) {
        this.rightThumb = percent;
        invalidate();
    }

    public void setSeekBarChangeListener(WindowedSeekBarListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        // Thumbs are a third of the height wide, and the track fills the middle third of the
        // height.
        float thumbWidth = height / 3f;
        // E.g. viewWidth 600 and leftThumb 25 give leftX 150.
        float leftX = (float) (this.viewWidth * this.leftThumb / 100);
        float rightX = (float) (this.viewWidth * this.rightThumb / 100);
        paint.setColor(Color.LTGRAY);
        canvas.drawRect(0, height / 3f, this.viewWidth, height * 2 / 3f, paint);
        paint.setColor(Color.rgb(255, 152, 0));
        canvas.drawRect(leftX, height / 3f, rightX, height * 2 / 3f, paint);
        // Each thumb is centred on its position but kept inside the bar.
        paint.setColor(Color.DKGRAY);
        // With height 90 the thumb is 30 wide; a thumb at x 0 starts at 0 instead of -15, and one
        // at x 600 starts at 570.
        float leftStart = Math.max(0, Math.min(leftX - thumbWidth / 2, this.viewWidth - thumbWidth));
        float rightStart = Math.max(0, Math.min(rightX - thumbWidth / 2, this.viewWidth - thumbWidth));
        canvas.drawRect(leftStart, 0, leftStart + thumbWidth, height, paint);
        canvas.drawRect(rightStart, 0, rightStart + thumbWidth, height, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touch x becomes a percent clamped to 0..100, so dragging past either edge pins the thumb
        // there; with width 600, x 150 gives 25.
        double percent = Math.max(0, Math.min(100, event.getX() * 100 / this.viewWidth));
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken. When both sit on one spot, a touch left of it takes
                // the left thumb and any other the right one, so they can be parted either way.
                if (Math.abs(percent - this.leftThumb) < Math.abs(percent - this.rightThumb) || (this.leftThumb == this.rightThumb && percent < this.leftThumb)) {
                    this.draggedThumb = 0;
                } else {
                    // Also reached on a tie between two separate thumbs, e.g. left 20, right 40
                    // and a touch at 30.
                    this.draggedThumb = 1;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (this.draggedThumb == 0) {
                    // Clamping to the other thumb keeps left <= right; e.g. with right at 40, a
                    // drag to 55 leaves left at 40.
                    this.leftThumb = Math.min(percent, this.rightThumb);
                } else {
                    this.rightThumb = Math.max(percent, this.leftThumb);
                }
                invalidate();
                // The listener hears every move and then a final 2 on up or cancel, even when
                // nothing moved.
                notifyRange(this.draggedThumb);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                notifyRange(2);
                return true;
        }
        return super.onTouchEvent(event);
    }

    private void notifyRange(int leftorRight) {
        if (this.listener != null) {
            // Percents are rounded, so 24.6 is reported as 25.
            this.listener.onRangeChanged((int) Math.round(this.leftThumb), 0, (int) Math.round(this.rightThumb), 0, 0, leftorRight);
        }
    }
}
