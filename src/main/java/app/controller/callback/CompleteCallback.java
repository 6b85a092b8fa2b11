/*
 * Single-method listener that an operation calls when it completes.
 */
package app.controller.callback;

/**
 * Completion callback
 */
public interface CompleteCallback {
    void onComplete();
}
