package com.dalraria.view;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.ui.listeners.StatusAnimationListener;
import app.ui.listeners.SuccessAnimationListener;

import com.dalraria.R;
import com.dalraria.enums.ProgressStatus;

/**
 * This class draws a loading/success/fail status view.
 *
 */
public class CustomStatusView extends View {

    // Several angles relating to the position
    // at which the curve should be started to draw.
    public int startAngle = -90;
    /**
     * The angle where the current grow-and-shrink cycle began. startAngle is compared against it.
     */
    public int lastStartAngle = -90;
    public int sweepAngle = 120;
    public int rotation = 0;

    // Stroke color of the loading view.
    public int strokeColor;
    // Color of the success state.
    public int successColor;
    // Color of the fail state.
    public int failColor;

    public float strokeWidth;
    public float progressRadius;

    // The current status of progress.
    public ProgressStatus status;

    // The progress of drawing curve or checkmark or cross.
    public float circleProgress;
    public float checkProgress;
    public float crossFirstProgress;
    public float crossSecondProgress;

    // The path of circle.
    public Path circlePath;
    public Path segmentPath;
    // The check path
    public Path checkPath;
    // The path of backslash.
    public Path backslashPath;
    // The path of slash.
    public Path slashPath;

    public PathMeasure pathMeasure;

    public Paint paint;

    // Animator played before the success animation.
    public ValueAnimator animator;


    public CustomStatusView(Context context) {
        this(context, null);
    }

    public CustomStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        final TypedArray array = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.CustomStatusView, defStyleAttr, 0);

        strokeColor = array.getColor(
                R.styleable.CustomStatusView_progress_color,
                ContextCompat.getColor(context, R.color.status_progress));
        successColor = array.getColor(R.styleable.CustomStatusView_load_success_color,
                ContextCompat.getColor(context, R.color.status_success));
        failColor = array.getColor(R.styleable.CustomStatusView_load_failure_color,
                ContextCompat.getColor(context, R.color.status_fail));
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

        // Initialize paths.
        circlePath = new Path();
        pathMeasure = new PathMeasure();
        segmentPath = new Path();
        checkPath = new Path();
        backslashPath = new Path();
        slashPath = new Path();

        // Has no duration of its own. showSuccess plays it first, inside a set whose duration
        // applies to it.
        animator = ValueAnimator.ofFloat(0, 1);
        animator.addUpdateListener(new StatusAnimationListener(this));
    }

    /**
     * Set the display status.
     */
    private void setStatus(ProgressStatus status) {
        this.status = status;
    }


    /**
     * The progress start to roll.
     */
    public void startLoading() {

        setStatus(ProgressStatus.Loading);
        // Restores the loading colour, since the success and fail branches overwrite the paint
        // colour.
        paint.setColor(strokeColor);
        invalidate();
    }


    /**
     * Reset the drawing and play the success animation.
     */
    public void showSuccess() {
        // Clears progress and paths so a repeated success starts from empty; onDraw only ever
        // appends to these paths.
        checkProgress = 0;
        circleProgress = 0;
        crossSecondProgress = 0;
        crossFirstProgress = 0;
        circlePath.reset();
        segmentPath.reset();
        backslashPath.reset();
        slashPath.reset();
        checkPath.reset();
        setStatus(ProgressStatus.LoadSuccess);

        ValueAnimator showAnimator = ValueAnimator.ofFloat(0, 1);
        showAnimator.addUpdateListener(new SuccessAnimationListener(this));
        AnimatorSet set = new AnimatorSet();
        // showAnimator starts only after animator ends. The 500 ms duration applies to each, about
        // 1 s in all.
        set.play(showAnimator).after(animator);
        set.setDuration(500);
        set.start();
    }


    /**
     * Get the radius of the progress view.
     * @return the radius of progress view.
     */
    public float getProgressRadius() {
        return progressRadius;
    }


    /**
     * Draw the progress status of loading, succeed and fail.
     * @param canvas The canvas to draw on.
     */
    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // Fit the drawing within the padding area.
        canvas.translate(getPaddingLeft(), getPaddingTop());

        // In loading status.
        if (status == ProgressStatus.Loading) {
            // While the start angle has not moved, the arc grows 6 degrees per frame.
            if (startAngle == lastStartAngle) {
                sweepAngle += 6;
            }
            // From a 300-degree sweep the start advances 6 and the sweep drops 6, so the far end
            // stays put while the tail catches up. The sweep stops shrinking near 20.
            if (sweepAngle >= 300 || startAngle > lastStartAngle) {
                startAngle += 6;
                if (sweepAngle > 20) {
                    sweepAngle -= 6;
                }
            }
            // The cycle ends once start passes lastStartAngle + 300. From -90 this fires at 216,
            // and the next cycle ends at 522, which wraps to 162.
            if (startAngle > lastStartAngle + 300) {
                lastStartAngle = (startAngle = startAngle % 360);
                sweepAngle = 20;
            }
            // An extra 4 degrees per frame turns the whole drawing on top of the arc's own motion.
            rotation += 4;

            // Rotate the whole drawing to make a circle rotation illusion.
            canvas.rotate(rotation, getWidth() / 2, getWidth() / 2);
            RectF rect = new RectF(getWidth() / 2 - progressRadius, getWidth() / 2 -
                    progressRadius, getWidth() / 2 + progressRadius, getWidth() / 2 +
                    progressRadius);
            canvas.drawArc(rect, startAngle, sweepAngle, false, paint);

            // Redraw.
            invalidate();
        } else if (status == ProgressStatus.LoadSuccess) {
            // Draw a circle.
            paint.setColor(successColor);
            circlePath.addCircle(getWidth() / 2, getWidth() / 2, progressRadius,
                    Path.Direction.CW);

            pathMeasure.setPath(circlePath, false);
            pathMeasure.getSegment(0, circleProgress * pathMeasure.getLength(),
                    segmentPath, true);

            // Draw the circle using the segment of path of the canvas.
            canvas.drawPath(segmentPath, paint);

            // draw the checkmark.
            if (circleProgress == 1) {
                // Integer division happens before the multiply. Width 206 gives 206 / 8 * 3 = 75,
                // not 77.25.
                checkPath.moveTo(getWidth() / 8 * 3, getWidth() / 2);
                checkPath.lineTo(getWidth() / 2,getWidth() / 5 * 3);
                checkPath.lineTo(getWidth() / 3 * 2, getWidth() / 5 * 2);

                pathMeasure.nextContour();
                pathMeasure.setPath(checkPath, false);
                pathMeasure.getSegment(0, checkProgress * pathMeasure.getLength(),
                        segmentPath,true);

                // Draw the checkmark using the segment of path of the canvas.
                canvas.drawPath(segmentPath, paint);
            }
        } else {
            // Draw a circle.
            paint.setColor(failColor);
            circlePath.addCircle(getWidth() / 2, getWidth() / 2, progressRadius,
                    Path.Direction.CW);

            pathMeasure.setPath(circlePath, false);
            pathMeasure.getSegment(0, circleProgress * pathMeasure.getLength(),
                    segmentPath, true);

            // Draw the circle using the segment of path of the canvas.
            canvas.drawPath(segmentPath, paint);

            // Draw the slash.
            if (circleProgress == 1) {
                // Slash from (3/5, 2/5) to (2/5, 3/5) of the width. The backslash mirrors it from
                // (2/5, 2/5) to (3/5, 3/5).
                slashPath.moveTo(getWidth() / 5 * 3, getWidth() / 5 * 2);
                slashPath.lineTo(getWidth() / 5 * 2,getWidth() / 5 * 3);

                pathMeasure.nextContour();
                pathMeasure.setPath(slashPath, false);
                pathMeasure.getSegment(0, crossFirstProgress * pathMeasure.getLength(),
                        segmentPath,true);

                // Draw the slash using the segment of path of the canvas.
                canvas.drawPath(segmentPath, paint);
            }

            // Draw the backslash.
            if (crossFirstProgress == 1) {
                backslashPath.moveTo(getWidth() / 5 * 2, getWidth() / 5 * 2);
                backslashPath.lineTo(getWidth() / 5 * 3,getWidth() / 5 * 3);

                pathMeasure.nextContour();
                pathMeasure.setPath(backslashPath, false);
                pathMeasure.getSegment(0, crossSecondProgress * pathMeasure.getLength(),
                        segmentPath, true);

                // Draw the backslash using the segment of path of the canvas.
                canvas.drawPath(segmentPath, paint);
            }
        }

    }


    /**
     * Set the size of the progress view.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int desiredWidth, desiredHeight;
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

    public void setProgressRadius(float r) {
        this.progressRadius = r;
    }
}
