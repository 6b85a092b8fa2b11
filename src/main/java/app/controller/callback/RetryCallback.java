/*
 * Single-method listener with no arguments, invoked when a retry occurs.
 */
package app.controller.callback;

/**
 * Retry callback
 */
public interface RetryCallback {
    void onRetry();
}
