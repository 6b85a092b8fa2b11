/*
 * Requests one redraw of the loading button each time it is run.
 */
package app.ui.listeners;

import com.dalraria.view.LoadingButton;

public class LoadingFrameRunnable implements Runnable {

    public final LoadingButton button;

    public LoadingFrameRunnable(LoadingButton button) {
        this.button = button;
    }

    @Override
    public void run() {
        button.invalidate();
    }
}
