package app.ui.listeners;

import android.animation.ValueAnimator;

import com.dalraria.view.CustomStatusView;

/**
 * Feeds each animated value into the status view's checkProgress and redraws it.
 */
public class SuccessAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final CustomStatusView view;

    public SuccessAnimationListener(CustomStatusView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs the animator to yield Float values, as ValueAnimator.ofFloat does.
        view.checkProgress = (float) animation.getAnimatedValue();
        view.invalidate();
    }
}
