package app.controller.callback;

/**
 * View state callback adapter
 * Provides an empty default for onDiagnosisDone
 */
public abstract class ViewStateAdapter implements ViewStateListener {

    /**
     * Subclasses that ignore diagnosis results need not override this.
     */
    @Override
    public void onDiagnosisDone(boolean networkReachable, boolean uploaded) {
        // Default: do nothing
    }
}
