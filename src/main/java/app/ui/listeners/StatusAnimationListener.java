package app.ui.listeners;

import android.animation.ValueAnimator;

import com.dalraria.view.CustomStatusView;

/**
 * Feeds each animated value into the status view's circleProgress and redraws it.
 */
public class StatusAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final CustomStatusView view;

    public StatusAnimationListener(CustomStatusView view) {
        this.view = view;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // The cast needs the animator to yield Float values, as ValueAnimator.ofFloat does.
        view.circleProgress = (float) animation.getAnimatedValue();
        view.invalidate();
    }
}
