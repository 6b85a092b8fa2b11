/*
 * Replaces the button's normal drawing with three pulsing white dots while loading is true. Each
 * loading draw paints one of three brightness patterns, advances frame, and posts frameRunnable, a
 * LoadingFrameRunnable given this button, after animationInterval ms. onMeasure stores the centre
 * and dot radius that those drawings depend on. stopLoading only clears the flag, so the next draw
 * falls back to the normal button.
 */
package com.dalraria.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatButton;

import app.ui.listeners.LoadingFrameRunnable;

/**
 * Button that can show a three-dot loading animation.
 */
public class LoadingButton extends AppCompatButton {

    public Paint textPaint;
    public Paint dotPaint;
    public float centerX;
    public float centerY;
    public int measuredWidth;
    public int measuredHeight;
    /**
     * Set in onMeasure to an eighth of the measured height.
     */
    public float dotRadius;
    public boolean loading;  // Use loading instead of text.

    public Handler handler;
    public Runnable frameRunnable;
    public int frame;  // 0, 1, 2
    public int animationInterval;  // 0.3s


    public LoadingButton(Context context) {
        this(context, null);
    }


    public LoadingButton(Context context, AttributeSet attrs) {
        // Passes no default style attribute, so the superclass picks its own default style.
        super(context, attrs);
        new RectF();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        animationInterval = 300;
        loading = false;
        frame = 0;
        // A no-argument Handler binds to the looper of the thread that builds the button.
        handler = new Handler();

        // Text size is 16 sp.
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // 16 sp is converted to pixels and then truncated to a whole number.
        textPaint.setTextSize((int) (TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, 16, getResources().getDisplayMetrics())));
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setAntiAlias(true);

        // Initialize the dotPaint object.
        int strokeWidth = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
        Paint.Style style = Paint.Style.FILL;
        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setStrokeWidth(strokeWidth);
        dotPaint.setAntiAlias(true);
        dotPaint.setStrokeCap(Paint.Cap.ROUND);
        dotPaint.setStyle(style);

        if (frameRunnable == null) {
            frameRunnable = new LoadingFrameRunnable(this);
        }
    }


    /**
     * Change the loading button into animation status.
     */
    public void startLoading() {
        // A repeated start call keeps the current frame instead of resetting it.
        if (loading) {
            return;
        }
        loading = true;
        frame = 0;
        invalidate();
    }


    /**
     * Stop the animation of loading button.
     */
    public void stopLoading() {
        if (!loading) {
            return;
        }
        loading = false;
    }


    /**
     * Draw the animation of three dots.
     */
    @Override
    public void onDraw(Canvas canvas) {

        // Step into animation status to display the loading button.
        if (loading) {

            // The dots sit at centerX-4r, centerX and centerX+4r, so with a 48 px height (r=6)
            // they are 24 px apart. The white dot moves from right in frame 0, to left in frame 1,
            // to the middle in frame 2. The 0x4C and 0x7F alphas fade the other two.
            switch (frame) {
                case 0:
                    dotPaint.setColor(0x4CFFFFFF);
                    canvas.drawCircle(centerX - 4 * dotRadius, centerY, dotRadius, dotPaint);
                    dotPaint.setColor(0x7fffffff);
                    canvas.drawCircle(centerX, centerY, dotRadius, dotPaint);
                    dotPaint.setColor(Color.WHITE);
                    canvas.drawCircle(centerX + 4 * dotRadius, centerY, dotRadius, dotPaint);
                    break;
                case 1:
                    dotPaint.setColor(Color.WHITE);
                    canvas.drawCircle(centerX - 4 * dotRadius, centerY, dotRadius, dotPaint);
                    dotPaint.setColor(0x4CFFFFFF);
                    canvas.drawCircle(centerX, centerY, dotRadius, dotPaint);
                    dotPaint.setColor(0x7fffffff);
                    canvas.drawCircle(centerX + 4 * dotRadius, centerY, dotRadius, dotPaint);
                    break;
                case 2:
                    dotPaint.setColor(0x7fffffff);
                    canvas.drawCircle(centerX - 4 * dotRadius, centerY, dotRadius, dotPaint);
                    dotPaint.setColor(Color.WHITE);
                    canvas.drawCircle(centerX, centerY, dotRadius, dotPaint);
                    dotPaint.setColor(0x4CFFFFFF);
                    canvas.drawCircle(centerX + 4 * dotRadius, centerY, dotRadius, dotPaint);
                    break;
                default:
            }
            // Advances only after drawing, so each draw shows the current frame and then wraps 2
            // back to 0.
            frame = (frame + 1) % 3;
            // Removing before posting keeps at most one pending callback, however often the button
            // is redrawn.
            handler.removeCallbacks(frameRunnable);
            handler.postDelayed(frameRunnable, animationInterval);

        } else {
            // Draw the button in the initial state.
            super.onDraw(canvas);
        }
    }


    /**
     * Configure several parameters related to the button.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass must measure first, or getMeasuredWidth and getMeasuredHeight would hold
        // stale values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        this.measuredWidth = measuredWidth;
        this.measuredHeight = measuredHeight;
        this.centerX = measuredWidth / 2f;
        this.centerY = measuredHeight / 2f;
        this.dotRadius = measuredHeight / 8.0f;
    }

}
