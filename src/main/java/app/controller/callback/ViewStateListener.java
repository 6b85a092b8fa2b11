/*
 * Declares the view-state events a listener handles, such as forced offline and invalid tokens.
 */
package app.controller.callback;

public interface ViewStateListener {
    void onForceOffline();
    void onDiagnosisDone(boolean networkReachable, boolean uploaded);
    void onLdapChange();
    void onChangePassword();
    void onInvalidToken();
}
