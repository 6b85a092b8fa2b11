package app.controller.callback;

public interface ViewStateListener {
    void onForceOffline();
    void onDiagnosisDone(boolean rttEnabled, boolean uploaded);
    void onLdapChange();
    void onChangePassword();
    void onInvalidToken();
}
