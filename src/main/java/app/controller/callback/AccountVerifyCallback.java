package app.controller.callback;

/**
 * Result of the account verification by an OTP recovery code (AccountVerifyTask)
 */
public interface AccountVerifyCallback {
    /**
     * Hands the verification outcome and the tokens it produced back to the caller.
     */
    void onVerifyResult(int code, String content, String otpMiddleToken, String accountName, String otpKey);
}
