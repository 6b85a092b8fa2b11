package app.controller.callback;

/**
 * View state callback adapter
 * Provides an empty default for onToggle
 */
public abstract class ViewStateAdapter implements ViewStateListener {

    @Override
    public void onToggle(boolean isLoading, boolean isLoadingError) {
        // Default: do nothing
    }
}
