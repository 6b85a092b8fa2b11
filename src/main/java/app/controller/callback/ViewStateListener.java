package app.controller.callback;

public interface ViewStateListener {
    void onForceOffline();
    void onToggle(boolean isLoading,boolean isLoadingError);
    void onFinish();
    void onStop2();
    void onReset();
}
