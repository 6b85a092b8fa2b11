/*
 * Draws a plain stroked circle, styled from the same attribute set that CustomStatusView uses. The
 * constructor fixes the stroke colour and width and an initial radius. onMeasure sizes the view to
 * fit that circle plus the stroke and padding. onDraw strokes it around the view centre.
 */
package com.dalraria.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.dalraria.R;

/**
 * Draw a circle.
 */
public class CircleView extends View {

    // Color of the rendered stroke.
    public final int strokeColor;
    // Width of the rendered stroke.
    public final float strokeWidth;
    // Radius of the circle.
    public float progressRadius;
    /**
     * A stroke-only paint with round caps, built once from strokeColor and strokeWidth.
     */
    public Paint paint;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CustomStatusView, defStyleAttr, 0);

        strokeColor = array.getColor(
                R.styleable.CustomStatusView_progress_color,
                ContextCompat.getColor(context, R.color.status_progress));
        // The fallbacks 6 and 100 are raw pixels, since getDimension returns its default unscaled.
        strokeWidth = array.getDimension(R.styleable.CustomStatusView_progress_width, 6);
        progressRadius = array.getDimension(R.styleable.CustomStatusView_progress_radius, 100);

        array.recycle();

        // Initialize the paint object.
        paint = new Paint();
        paint.setColor(strokeColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setDither(true);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Paint a circle.
     * @param canvas The canvas to draw the circle on.
     */
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Shifts the origin by the left and top padding. The centre is then taken from the full
        // width and height.
        canvas.translate(getPaddingLeft(), getPaddingTop());
        canvas.drawCircle(getWidth() / 2.0F, getHeight() / 2.0F, progressRadius, paint);
    }


    /**
     * Measure the size of the circle.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int desiredWidth, desiredHeight;
        // Adds the stroke width once because half of it falls outside the radius on each side. For
        // example, radius 100, stroke 6 and no padding give 206.
        desiredWidth = (int) (progressRadius * 2 + strokeWidth + getPaddingLeft() +
                getPaddingRight());
        desiredHeight = (int) (progressRadius * 2 + strokeWidth + getPaddingTop() +
                getPaddingBottom());

        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        final int width;
        final int height;
        // Only EXACTLY takes the parent's size. AT_MOST and UNSPECIFIED both take the desired
        // size, which is not clamped to an AT_MOST limit.
        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else {
            width = desiredWidth;
        }
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else {
            height = desiredHeight;
        }

        setMeasuredDimension(width, height);
    }

    /**
     * Only stores the value. A caller must request layout and invalidate for the new size to show.
     */
    public void setProgressRadius(float r) {
        this.progressRadius = r;
    }
}
