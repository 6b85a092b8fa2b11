/*
 * Paints a vertical gradient background whose bottom edge bows upward along a quadratic curve.
 * When animation is on, it also paints a translucent row of arcs and two sine-wave bands near the
 * bottom. The constructor reads arcHeight from XML and fixes the other geometry in dp. onDraw
 * rebuilds every path from the public fields on each draw. setEnableAnimator(true) starts an
 * endless ValueAnimator whose updates go to an ArcAnimationListener given this view. The overlays
 * are drawn only while animationEnabled is true, and each such draw shifts wavePhase, so the waves
 * move once per redraw.
 */
package com.dalraria.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.listeners.ArcAnimationListener;

import com.dalraria.R;

/**
 * Draws an arc-shaped gradient background with animated waves.
 *
 */
public class ArcImageView extends AppCompatImageView {

    /**
     * Pixel size from the arcHeight attribute, defaulting to 0. The curve's control point sits
     * 2*arcHeight above the bottom, so the edge's centre ends up arcHeight above it.
     */
    public final int  arcHeight;

    /**
     * 当前矩形开始的绘制坐标
     */
    public int arcOffsetX;

    /**
     * arc控制点的垂直偏移
     */
    public int arcStep;

    /**
     * 每个arc的宽度
     */
    public int arcWidth;

    /**
     * 基线距离底边距离
     */
    public int baseOffset;

    /**
     * arc的颜色
     */
    public int fillColor;

    /**
     * 绘制arc的个数
     */
    public int arcCount;

    /**
     * 是否开启动画
     */
    public boolean animationEnabled = false;

    /**
     * 振幅
     */
    public int waveAmplitude;

    /**
     * 动画的速率
     */
    public float waveSpeed;

    /**
     * Shared by the arc row and both waves, so all three bands get the same translucent fillColor.
     */
    public Paint paint;
    /**
     * Both paths are reset and refilled on every animated draw rather than reallocated.
     */
    public Path arcPath;
    public Path wavePath;

    /**
     * 移动波的步伐
     */
    public float wavePhase;

    /**
     * 频率
     */
    public double waveFrequency;

    /**
     * 波率
     */
    public double waveRatio;

    /**
     * 基线位置
     */
    public int waveBaseline;

    /**
     * Stays null until setEnableAnimator(true) first runs.
     */
    public ValueAnimator animator;


    public ArcImageView(Context context) {
        this(context, null);
    }

    /**
     * Convert dp to px based on the device's resolution.
     */
    public int dpToPx(int dp) {
        // The cast truncates toward zero, e.g. 30 dp at density 2.75 gives 82.5, stored as 82.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                getResources().getDisplayMetrics());
    }

    /**
     * Paint the arc and wave.
     */
    @Override
    public void onDraw(Canvas canvas) {
        Path myPath = new Path();
        myPath.moveTo(0, 0);
        myPath.lineTo(0, getHeight());
        // A quadratic's midpoint lies halfway between its chord and its control point, so with
        // arcHeight 40 px the centre of the bottom edge is at height-40.
        myPath.quadTo(getWidth() / 2, getHeight() - arcHeight * 2, getWidth(), getHeight());
        myPath.lineTo(getWidth(), 0);
        myPath.close();

        Paint straightLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int startColor = getResources().getColor(R.color.main_color1);
        int endColor = getResources().getColor(R.color.main_color2);
        // Runs from endColor at the top to startColor at the bottom; the path never leaves
        // 0..height, so MIRROR tiling is not reached.
        LinearGradient straightLineShader = new LinearGradient(0, 0, 0,
                getHeight(), endColor, startColor, Shader.TileMode.MIRROR);
        straightLinePaint.setShader(straightLineShader);
        canvas.drawPath(myPath, straightLinePaint);

        if (animationEnabled) {

            // Draw the arcs.
            arcPath.reset();
            // Starts one arcWidth left of arcOffsetX, on the line height+arcStep-baseOffset.
            arcPath.moveTo(arcOffsetX - arcWidth, getHeight() + arcStep - baseOffset);
            for (int i = 0; i < arcCount; i++) {
                // Each pass adds a crest and then a trough, each half an arcWidth wide, with
                // control points 2*arcStep above and below the line. The crest therefore peaks at
                // height-baseOffset. With arcCount 2 the row spans arcOffsetX-arcWidth to
                // arcOffsetX+arcWidth.
                arcPath.quadTo(-arcWidth * 3 / 4 + arcOffsetX + arcWidth * i,
                        getHeight() - arcStep - baseOffset, -arcWidth / 2 + arcOffsetX +
                                arcWidth * i, getHeight() + arcStep - baseOffset);
                arcPath.quadTo(-arcWidth / 4 + arcOffsetX + arcWidth * i,
                        getHeight() + arcStep * 3 - baseOffset,
                        arcOffsetX + arcWidth * i,
                        getHeight() + arcStep - baseOffset);
            }
            // Drops to the bottom corners so the area under the arcs is filled, not just the
            // curve.
            arcPath.lineTo(getWidth(), getHeight());
            arcPath.lineTo(0, getHeight());
            arcPath.close();
            canvas.drawPath(arcPath, paint);

            // Draw the first wave.
            wavePhase -= waveSpeed / 100;
            // One full sine period across the view width. Before this, wavePhase has already moved
            // by waveSpeed/100.
            waveFrequency = 2 * Math.PI / getWidth();
            wavePath.reset();
            wavePath.moveTo(0, getHeight() - baseOffset);
            // Samples every 10 px. When the width is not a multiple of 10, the lineTo to the
            // bottom-right corner that follows finishes the edge.
            for (float x = 0; x <= getWidth(); x += 10) {
                // Because waveBaseline equals waveAmplitude, the offset runs from 0 to 2*amplitude
                // below height-baseOffset.
                float y = (float) (waveAmplitude * Math.sin(
                        waveFrequency * x + wavePhase + waveRatio * Math.PI) + waveBaseline);
                wavePath.lineTo(x, y + getHeight() - baseOffset);
            }
            wavePath.lineTo(getWidth(), getHeight());
            wavePath.lineTo(0, getHeight());
            wavePath.close();
            canvas.drawPath(wavePath, paint);

            // Draw the second wave.
            wavePhase -= waveSpeed / 20;
            // The period is width+100 px, slightly longer than the first wave's. The phase moved
            // another waveSpeed/20, so with speed 0.5 one draw shifts wavePhase by
            // 0.005+0.025=0.03 rad in total.
            waveFrequency = 2 * Math.PI / (getWidth() + 100);
            wavePath.reset();
            wavePath.moveTo(0, getHeight() - baseOffset);
            for (float x = 0; x <= getWidth(); x += 10) {
                float y = (float) (waveAmplitude * Math.sin(
                        waveFrequency * x + wavePhase + waveRatio * Math.PI) + waveBaseline);
                wavePath.lineTo(x, y + getHeight() - baseOffset);
            }
            wavePath.lineTo(getWidth(), getHeight());
            wavePath.lineTo(0, getHeight());
            wavePath.close();
            canvas.drawPath(wavePath, paint);
        }
    }


    /**
     * Enable or disable the wave animation.
     * @param enableAnimator switch for animation.
     */
    public void setEnableAnimator(boolean enableAnimator) {
        // Set before the animator starts so that the next draw already includes the overlays.
        this.animationEnabled = enableAnimator;
        if (enableAnimator) {
            // Cancels any earlier animator so that two never feed the listener at once.
            if (animator != null) {
                animator.cancel();
            }
            // Counts from 0 to arcWidth, one full arc period, every 6 s, after a 300 ms delay, and
            // repeats without end.
            animator = ValueAnimator.ofInt(0, arcWidth);
            animator.setDuration(6000);
            animator.setStartDelay(300);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(new ArcAnimationListener(this));
            animator.start();
            invalidate();
        } else {
            // Disabling only cancels the animator. The overlays vanish because onDraw checks the
            // flag.
            if (animator != null) {
                animator.cancel();
            }
            invalidate();
        }
    }

    public ArcImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ArcImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ArcImageView);
        this.arcHeight = typedArray.getDimensionPixelSize(R.styleable.ArcImageView_arcHeight, 0);
        // The TypedArray must be recycled once arcHeight has been read.
        typedArray.recycle();

        arcStep = dpToPx(30);
        arcWidth = dpToPx(500);
        baseOffset = dpToPx(180);
        // ARGB white with alpha 0x15 of 0xFF, so the bands are faint over the gradient.
        fillColor = 0x15FFFFFF;
        arcCount = 2;

        waveAmplitude = dpToPx(30);
        waveSpeed = 0.5f;
        waveBaseline = waveAmplitude;
        // A ratio of 0 adds no extra phase term to either wave.
        waveRatio = 0;

        arcPath = new Path();
        wavePath = new Path();

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fillColor);
        // Set the stroke mode to be fill and stroke.
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // Open the anti-alias mode, the edge of arc will be smooth.
        paint.setAntiAlias(true);
    }
}
