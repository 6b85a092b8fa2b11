package app.controller.callback;

/**
 * Generic error callback
 */
public interface ErrorCallback {
    void onError(int errCode, String errorJs, String ipStatus, String policyDetail, String serverIpParam);
}
