/*
 * Exercises password changes end to end through the screens against the Host server: the forced
 * change at first sign-in, the change in Settings, and the forgotten-password reset by code. login
 * opens the login screen and reaches the password fields, and signIn fills and submits them.
 * started scans an activity's started intents for one screen class, and open builds that screen.
 * shows and confirm wait for the app's prompt or success dialog. onlyNewPasswordSignsIn ends each
 * flow by proving the old password fails and the new one opens the main screen. verify and
 * resetIntent carry state from resetScreen to the test.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import app.auth.PromptDialogs;
import app.common.PrefsUtil;
import app.ui.PromptDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** The password changes through the screens: first sign-in change, change in Settings, forgot / reset, with the server's errors. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {
    /**
     * Set by resetScreen, so the reset screen's result can be handed back to it.
     */
    VerificationInfoActivity verify;
    Intent resetIntent;

    @Before
    public void setUp() throws Exception {
        Host.start(RuntimeEnvironment.getApplication());
        PrefsUtil.putString("FIRSTRUNNING", "0");
    }

    @After
    public void tearDown() {
        Host.server.stop();
    }

    /** The next screen of that type that the app opened (the app's other starts are passed over). */
    static Intent started(Activity from, Class<?> type) throws InterruptedException {
        // A one-slot array lets the lambda store the match.
        Intent[] found = new Intent[1];
        assertTrue(Host.idleUntil(() -> {
            // Drains the started intents, dropping those of other classes or with no component,
            // until one matches. Intents passed over are consumed and cannot be fetched again. If
            // nothing matches, the queue is read again on each idle pass.
            for (Intent i; found[0] == null && (i = shadowOf(from).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) found[0] = i;
            }
            return found[0] != null;
        }, 10000));
        return found[0];
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static String prompt() {
        PromptDialog dialog = PromptDialogs.currentDialog;
        // Returns null when no prompt is showing, so comparisons with it fail instead of throwing.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.message_text)).getText().toString();
    }

    /** Waits for the prompt with that message, then closes it. */
    static void shows(String message) throws InterruptedException {
        // The wait's result is ignored; the assert after it reports the prompt that actually
        // showed.
        Host.idleUntil(() -> message.equals(prompt()), 10000);
        assertEquals(message, prompt());
        // Dismissing the prompt makes the next shows call wait for a new prompt rather than see
        // this one.
        PromptDialogs.dismissDialog();
    }

    /** Waits for the success dialog, checks its text and presses its OK button. */
    static void confirm(int message, int text, int ok) throws InterruptedException {
        String expected = RuntimeEnvironment.getApplication().getString(message);
        assertTrue(Host.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Looks only in a showing dialog, so an earlier dismissed dialog is not matched.
            TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(text);
            return view != null && expected.equals(view.getText().toString());
        }, 10000));
        ShadowDialog.getLatestDialog().findViewById(ok).performClick();
    }

    LoginActivity login(Intent intent) throws InterruptedException {
        LoginActivity login = open(LoginActivity.class, intent);
        // The customer id step is passed only when the screen shows it.
        if (login.customerLayout.getVisibility() == View.VISIBLE) {
            login.customerIdInput.setText("acme");
            login.loginButton.performClick();
            assertTrue(Host.idleUntil(() -> login.usernameLayout.getVisibility() == View.VISIBLE, 10000));
        }
        // If the password fields are hidden, accountHintView switches the screen to them.
        if (login.passwordLayout.getVisibility() != View.VISIBLE) login.accountHintView.performClick();
        return login;
    }

    static void signIn(LoginActivity login, String user, String password) {
        login.usernameInput.setText(user);
        login.passwordInput.setText(password);
        login.usernameLoginButton.performClick();
    }

    /** The old password is refused, the new one opens the main screen. */
    void onlyNewPasswordSignsIn(LoginActivity login, String user, String oldPassword, String newPassword) throws Exception {
        signIn(login, user, oldPassword);
        shows(RuntimeEnvironment.getApplication().getString(R.string.password_check_failed));
        signIn(login, user, newPassword);
        assertNotNull(started(login, AppexMainActivity.class));
    }

    @Test
    public void firstSignInForcesAPasswordChange() throws Exception {
        LoginActivity login = login(null);
        signIn(login, "dave", "Dave2024");
        Intent next = started(login, FirstLoginCPActivity.class);
        FirstLoginCPActivity change = open(FirstLoginCPActivity.class, next);
        change.oldPwdInput.setText("Dave2024");
        change.newPwdInput.setText("Davenew");
        // A seven-character password breaks the 8 to 64 rule. A confirmation one character short
        // shows the mismatch, and submit stays disabled until both fields match.
        assertEquals("8 to 64 characters", change.newPwdError.getText().toString());
        change.newPwdInput.setText("Davenew2025");
        change.confirmPwdInput.setText("Davenew202");
        assertEquals("The two passwords differ", change.confirmPwdError.getText().toString());
        assertFalse(change.submitEnabled);
        change.confirmPwdInput.setText("Davenew2025");
        assertTrue(change.submitEnabled);
        change.submitButton.performClick();
        confirm(R.string.change_pwd_ok_dlg, R.id.msgInfo, R.id.button1_blue);
        assertTrue(Host.idleUntil(change::isFinishing, 10000));
        // The change screen's result is handed back to the login screen by hand, and the login
        // screen must then clear the password field.
        shadowOf(login).receiveResult(next, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        assertEquals("", login.passwordInput.getText().toString());
        onlyNewPasswordSignsIn(login, "dave", "Dave2024", "Davenew2025");
    }

    ChangePasswordActivity changePasswordScreen() throws Exception {
        LoginActivity login = login(null);
        signIn(login, "alice", "Alice2024");
        AppexMainActivity main = open(AppexMainActivity.class, started(login, AppexMainActivity.class));
        main.navigationView.getMenu().performIdentifierAction(R.id.btnSet, 0);
        SettingTotalActivity settings = open(SettingTotalActivity.class, started(main, SettingTotalActivity.class));
        settings.findViewById(R.id.change_password_lay).performClick();
        return open(ChangePasswordActivity.class, started(settings, ChangePasswordActivity.class));
    }

    static void submit(ChangePasswordActivity change, String oldPassword, String newPassword) {
        change.oldPasswordInput.setText(oldPassword);
        change.newPasswordInput.setText(newPassword);
        change.confirmPasswordInput.setText(newPassword);
        change.submitButton.performClick();
    }

    @Test
    public void changePasswordInSettingsSendsTheUserBackToSignIn() throws Exception {
        ChangePasswordActivity change = changePasswordScreen();
        submit(change, "Alice2024", "Alice2025");
        // This success dialog uses different view ids from the first-sign-in one.
        confirm(R.string.change_pwd_ok_dlg, R.id.message, R.id.messageConfirmButton);
        Intent main = started(change, AppexMainActivity.class);
        // The main screen gets ChangePass "1" and opens the login screen, where only the new
        // password works.
        assertEquals("1", main.getStringExtra("ChangePass"));
        Intent back = started(open(AppexMainActivity.class, main), LoginActivity.class);
        onlyNewPasswordSignsIn(login(back), "alice", "Alice2024", "Alice2025");
    }

    @Test
    public void changePasswordShowsTheServersRefusals() throws Exception {
        ChangePasswordActivity change = changePasswordScreen();
        submit(change, "Wrong2024", "Alice2025");
        // Server refusals show as a code and a message: a wrong old password gives 1031 and a
        // too-short new one gives 1045.
        shows("1031 old password incorrect");
        submit(change, "Alice2024", "Alice");
        shows("1045 8 to 64 characters");
        // After the session is revoked, submitting sends the main screen ShowForceOfflineDlg. A
        // new change screen is then used with an unknown token stored, and the main screen opens
        // login with InvalidToken.
        Host.server.revoke("1000001", "alice", 3, null);
        submit(change, "Alice2024", "Alice2025");
        assertEquals("1", started(change, AppexMainActivity.class).getStringExtra("ShowForceOfflineDlg"));
        change = open(ChangePasswordActivity.class, null);
        PrefsUtil.putString("TOKEN", "unknown-token");
        submit(change, "Alice2024", "Alice2025");
        AppexMainActivity main = open(AppexMainActivity.class, started(change, AppexMainActivity.class));
        assertEquals("1", started(main, LoginActivity.class).getStringExtra("InvalidToken"));
    }

    ResetPasswordActivity resetScreen() throws Exception {
        LoginActivity login = login(null);
        assertEquals(View.VISIBLE, login.forgetPasswordView.getVisibility());
        login.forgetPasswordView.performClick();
        VerificationInfoActivity v = verify = open(VerificationInfoActivity.class, started(login, VerificationInfoActivity.class));
        v.accountInput.setText("alice");
        v.submitButton.performClick();
        // The first submit reveals the captcha. The code is read from the server's captchas by the
        // screen's captchaToken, and the second submit opens the reset screen.
        assertTrue(Host.idleUntil(() -> v.captchaImage.getVisibility() == View.VISIBLE, 10000));
        v.codeInput.setText(Host.server.captchas.get(v.captchaToken));
        v.submitButton.performClick();
        return open(ResetPasswordActivity.class, resetIntent = started(v, ResetPasswordActivity.class));
    }

    static String codeSentTo(String to) throws InterruptedException {
        assertTrue(Host.idleUntil(() -> Host.server.outbox.stream().anyMatch(m -> m.get("to").getAsString().equals(to)), 10000));
        // Keeps the code of the last message sent to that address, since the reduce always keeps
        // the later of each pair.
        return Host.server.outbox.stream().filter(m -> m.get("to").getAsString().equals(to)).reduce((a, b) -> b)
                .map(m -> m.get("code").getAsString()).get();
    }

    /**
     * Fills the code field of whichever mode, phone or mailbox, is active.
     */
    static void enter(ResetPasswordActivity reset, String code, String password) {
        (reset.isPhoneMode() ? reset.phoneCodeInput : reset.mailboxCodeInput).setText(code);
        reset.newPasswordInput.setText(password);
        reset.confirmPasswordInput.setText(password);
        reset.submitButton.performClick();
    }

    @Test
    public void forgotPasswordResetsItWithACodeByPhoneOrMailbox() throws Exception {
        ResetPasswordActivity reset = resetScreen();
        assertTrue(reset.isPhoneMode());
        // After a send, the button counts down and cannot be clicked. accountHintText switches the
        // screen to mailbox mode.
        reset.phoneSendButton.performClick();
        assertNotNull(codeSentTo("13800000001"));
        assertTrue(Host.idleUntil(() -> reset.phoneSendButton.getText().toString().startsWith("Resend in"), 10000));
        assertFalse(reset.phoneSendButton.isClickable());
        reset.accountHintText.performClick();
        assertFalse(reset.isPhoneMode());
        reset.mailboxSendButton.performClick();
        String code = codeSentTo("alice@acme.example");
        assertTrue(Host.idleUntil(() -> reset.mailboxSendButton.getText().toString().startsWith("Resend in"), 10000));
        enter(reset, code, "Alice2026");
        confirm(R.string.reset_pwd_success, R.id.msgInfo, R.id.button1_blue);
        Intent back = started(reset, LoginActivity.class);
        onlyNewPasswordSignsIn(login(back), "alice", "Alice2024", "Alice2026");
    }

    @Test
    public void resetShowsWrongCodeRuleAndExpiredCode() throws Exception {
        ResetPasswordActivity reset = resetScreen();
        reset.phoneSendButton.performClick();
        String code = codeSentTo("13800000001");
        // Picks a code sure to differ from the one sent: "111111" if the real code is "000000",
        // and "000000" otherwise.
        enter(reset, code.equals("000000") ? "111111" : "000000", "Alice2026");
        shows("1044 verification code incorrect");
        // phoneFailCount counts the wrong code. A new password with no digit is refused locally
        // and keeps submit disabled.
        assertEquals(1, reset.phoneFailCount);
        reset.newPasswordInput.setText("Alicepass");
        assertEquals("at least one digit", reset.passwordError.getText().toString());
        assertFalse(reset.submitEnabled);
        // A code lifetime of zero makes the next mailbox code expire at once. The reset screen
        // then finishes, and its result, handed back to the verification screen, shows the expired
        // message there.
        Host.server.data.addProperty("codeTtlSeconds", 0);
        reset.accountHintText.performClick();
        reset.mailboxSendButton.performClick();
        String expired = codeSentTo("alice@acme.example");
        enter(reset, expired, "Alice2026");
        assertTrue(Host.idleUntil(reset::isFinishing, 10000));
        shadowOf(verify).receiveResult(resetIntent, shadowOf(reset).getResultCode(), shadowOf(reset).getResultIntent());
        shows("1043 verification code expired");
    }
}
