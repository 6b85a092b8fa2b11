/*
 * Copies each animated value into the arc view's arcOffsetX and redraws the view.
 */
package app.ui.listeners;

import android.animation.ValueAnimator;

import com.dalraria.view.ArcImageView;

public class ArcAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final ArcImageView view;

    public ArcAnimationListener(ArcImageView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs the animator to yield Integer values, as ValueAnimator.ofInt does.
        view.arcOffsetX = (int) animation.getAnimatedValue();
        view.invalidate();
    }
}
