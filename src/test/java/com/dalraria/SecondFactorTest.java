/*
 * Drives LoginActivity through Robolectric against the stub host's server to check the second
 * sign-in step: SMS codes read from the server's outbox, and OTP codes computed by the server for
 * the account. Every test starts from setUp, which starts the host, stores FIRSTRUNNING as 0,
 * enters a customer id and waits for the username screen; tearDown stops the server. Helpers edit
 * an account in the server's data before signing in, wait for the nth sent code or for an error
 * prompt's text, and follow a started intent by building that screen from it, so its extras reach
 * it.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.auth.PromptDialogs;
import app.common.PrefsUtil;
import app.ui.CopyTextDialog;
import app.ui.InfoDialog;
import app.ui.RecoverOtpKeyDialog;
import app.ui.SmsVerifyDialog;

import com.dalraria.enums.LoginUIStyle;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** The second factor after the password: the SMS code and the authenticator (OTP) code, with their error paths. */
@RunWith(RobolectricTestRunner.class)
public class SecondFactorTest {
    /**
     * Shared with Host.start and used to reach system services such as the clipboard.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<LoginActivity> controller;
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Host.start(app);
        // Written before the activity is built, so the login screen starts with this value already
        // in preferences.
        PrefsUtil.putString("FIRSTRUNNING", "0");
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        login.customerIdInput.setText("acme");
        login.loginButton.performClick();
        // The customer id step must finish before any test fills the username fields; the wait is
        // asserted, so a failure shows up in setUp rather than in a later step.
        assertTrue(Host.idleUntil(() -> login.uiStyle == LoginUIStyle.USERNAME_UI, 10000));
    }

    @After
    public void tearDown() {
        Host.server.stop();
    }

    /**
     * Returns the account's own JsonObject from the first org, so edits made with addProperty or
     * add go into Host.server.data itself; an unknown name throws an AssertionError carrying that
     * name.
     */
    JsonObject account(String user) {
        for (var a : Host.server.data.getAsJsonArray("orgs").get(0).getAsJsonObject().getAsJsonArray("accounts")) {
            if (a.getAsJsonObject().get("username").getAsString().equals(user)) return a.getAsJsonObject();
        }
        throw new AssertionError(user);
    }

    void signIn(String user, String password) {
        login.usernameInput.setText(user);
        login.passwordInput.setText(password);
        login.usernameLoginButton.performClick();
    }

    /**
     * Waits until exactly count messages are in the outbox, then returns the code of the last one;
     * count is 1-based, so sentCode(2) reads outbox index 1.
     */
    String sentCode(int count) throws InterruptedException {
        assertTrue(Host.idleUntil(() -> Host.server.outbox.size() == count, 10000));
        return Host.server.outbox.get(count - 1).get("code").getAsString();
    }

    /**
     * Passes once PromptDialogs.currentDialog is showing and its message_text equals error
     * exactly; the expected text also serves as the assertion message.
     */
    void assertShown(String error) throws InterruptedException {
        assertTrue(error, Host.idleUntil(() -> PromptDialogs.currentDialog != null && PromptDialogs.currentDialog.isShowing()
                && error.equals(((TextView) PromptDialogs.currentDialog.findViewById(R.id.message_text)).getText().toString()), 10000));
    }

    <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity removes the intent from the shadow, so each started screen can be
        // followed only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Fills the six single-digit fields from the first six characters of code, then clicks
     * loadingButton; a code shorter than six characters makes substring throw.
     */
    void typeOtp(OtpCodeVerify verify, String code) {
        EditText[] digits = {verify.otpDigit1, verify.otpDigit2, verify.otpDigit3, verify.otpDigit4, verify.otpDigit5, verify.otpDigit6};
        for (int i = 0; i < 6; i++) digits[i].setText(code.substring(i, i + 1));
        verify.loadingButton.performClick();
    }

    @Test
    public void smsCodeSignsInAndTheCodeCanBeSentAgain() throws Exception {
        signIn("carol", "Carol2024");
        assertTrue(Host.idleUntil(() -> login.smsDialog != null, 10000));
        SmsVerifyDialog dialog = login.smsDialog;
        sentCode(1);
        assertEquals("13800000003", Host.server.outbox.get(0).get("to").getAsString());
        // Right after the first send the button is not clickable; 10 s later it shows a number
        // followed by s, and after 61 s in total it is clickable again.
        assertFalse(dialog.sendButton.isClickable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(dialog.sendButton.getText().toString().matches("\\d+s"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(51));
        assertTrue(dialog.sendButton.isClickable());
        dialog.sendButton.performClick();
        // Typing the second code is enough to submit it; no button is clicked.
        dialog.codeView.editText.setText(sentCode(2));
        // Success finishes the login screen, starts AppexMainActivity and stores the username and
        // a non-empty token.
        assertTrue(Host.idleUntil(() -> login.isFinishing(), 10000));
        assertEquals(AppexMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("carol", PrefsUtil.getString("USERNAME", ""));
        assertFalse(PrefsUtil.getString("TOKEN", "").isEmpty());
    }

    @Test
    public void smsDialogMadeAgainOnResumeCanSendOnceTheWaitIsOver() throws Exception {
        signIn("carol", "Carol2024");
        assertTrue(Host.idleUntil(() -> login.smsDialog != null, 10000));
        sentCode(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The dialog is read from login.smsDialog after pause and resume rather than kept from
        // before, so the check covers whichever dialog the resumed screen holds once the 61 s wait
        // has passed.
        controller.pause().resume();
        assertTrue(login.smsDialog.sendButton.isClickable());
    }

    @Test
    public void wrongSmsCodeShowsTheServersMessageAndABindingConflictTheBindingDialog() throws Exception {
        // Binding the account to another serial and device makes the correct code lead to the
        // binding dialog instead of to sign-in.
        account("carol").addProperty("boundSn", "another-device");
        account("carol").addProperty("boundDevice", "Pixel 7");
        signIn("carol", "Carol2024");
        assertTrue(Host.idleUntil(() -> login.smsDialog != null, 10000));
        SmsVerifyDialog dialog = login.smsDialog;
        String code = sentCode(1);
        // Changes only the first character: 1 becomes 2 and anything else becomes 1, so 123456 is
        // entered as 223456 and 823456 as 123456, never the sent code.
        dialog.codeView.editText.setText((code.charAt(0) == '1' ? "2" : "1") + code.substring(1));
        assertShown("1104 verification code incorrect");

        // The same dialog accepts the right code after the error.
        dialog.codeView.editText.setText(code);
        assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof InfoDialog, 10000));
        assertFalse(dialog.isShowing());
        TextView device = ShadowDialog.getLatestDialog().findViewById(R.id.appName1);
        // The device label must end with a colon followed by the bound device name.
        assertTrue(device.getText().toString().endsWith(":Pixel 7"));
    }

    @Test
    public void otpIsBoundThroughTheQrCodeThenSignsInAndShowsTheRecoveryCodesOnce() throws Exception {
        signIn("bob", "Bob2024x");
        // peekNextStartedActivity leaves the intent in place, so next can still consume it.
        assertTrue(Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        OtpActivity bind = next(login, OtpActivity.class);
        String key = account("bob").get("otpSecret").getAsString();

        bind.findViewById(R.id.tv_scan_otpkey).performClick();
        // Reads the QR bitmap from the latest dialog and decodes its ARGB pixels with ZXing; the
        // otpauth URI must carry bob's server-side secret followed by further parameters.
        Bitmap qr = ((BitmapDrawable) ((ImageView) ShadowDialog.getLatestDialog().findViewById(R.id.imageview)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        String uri = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
        assertTrue(uri, uri.startsWith("otpauth://totp/bob?secret=" + key + "&"));
        bind.findViewById(R.id.tv_copy_otpkey).performClick();
        // The copy button puts the bare secret on the clipboard.
        assertEquals(key, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString());

        bind.findViewById(R.id.next_btn).performClick();
        OtpCodeVerify verify = next(bind, OtpCodeVerify.class);
        typeOtp(verify, Host.server.totp("bob"));
        // A valid code finishes both the verify screen and the login screen.
        assertTrue(Host.idleUntil(() -> verify.isFinishing() && login.isFinishing(), 10000));
        JsonArray codes = account("bob").getAsJsonArray("recoverCodes");
        String shown = PrefsUtil.getString("OTP_RECOVERY_CODE", "");
        // The recovery codes wait in OTP_RECOVERY_CODE until the main screen shows them; entries 0
        // and 3 of the server's list must both appear in that text.
        assertTrue(shown, shown.contains(codes.get(0).getAsString()) && shown.contains(codes.get(3).getAsString()));

        next(verify, AppexMainActivity.class);
        // Opening the main screen shows a CopyTextDialog and clears OTP_RECOVERY_CODE, so the
        // codes are shown once.
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof CopyTextDialog));
        assertEquals("", PrefsUtil.getString("OTP_RECOVERY_CODE", ""));
    }

    @Test
    public void lostPhoneRecoversTheKeyWithARecoveryCode() throws Exception {
        JsonArray codes = new JsonArray();
        codes.add("A1b2C3d4E5f6G7h8");
        // A fixed secret and a single known recovery code; with a secret already set, bob's
        // sign-in leads straight to OtpCodeVerify.
        account("bob").addProperty("otpSecret", "JBFHX9CSUMMI2IFV");
        account("bob").add("recoverCodes", codes);
        signIn("bob", "Bob2024x");
        assertTrue(Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        OtpCodeVerify verify = next(login, OtpCodeVerify.class);
        // Picks a code that cannot be the current one: 111111 if the server's code is 000000,
        // otherwise 000000.
        typeOtp(verify, "000000".equals(Host.server.totp("bob")) ? "111111" : "000000");
        assertShown("1104 verification code incorrect");

        verify.findViewById(R.id.textViewLink).performClick();
        RecoverOtpKeyDialog recover = verify.resetDialog;
        EditText codeInput = recover.findViewById(R.id.codeInput);
        // Differs from the stored recovery code only in its first character.
        codeInput.setText("Z1b2C3d4E5f6G7h8");
        recover.submitButton.performClick();
        assertShown("1052 recover code incorrect");
        codeInput.setText("A1b2C3d4E5f6G7h8");
        recover.submitButton.performClick();
        // A matching recovery code finishes the verify screen and starts OtpActivity, whose key
        // must be a new secret that the server also stores.
        assertTrue(Host.idleUntil(() -> verify.isFinishing(), 10000));

        OtpActivity bind = next(verify, OtpActivity.class);
        assertShown(app.getString(R.string.sb_reset_otp_success));
        assertFalse(bind.otpKey.equals("JBFHX9CSUMMI2IFV"));
        assertEquals(account("bob").get("otpSecret").getAsString(), bind.otpKey);
        bind.findViewById(R.id.next_btn).performClick();
        OtpCodeVerify again = next(bind, OtpCodeVerify.class);
        typeOtp(again, Host.server.totp("bob"));
        assertTrue(Host.idleUntil(() -> again.isFinishing() && login.isFinishing(), 10000));
    }

    @Test
    public void otpScreenOpenedWithoutItsExtrasShowsTheMissingParameters() throws Exception {
        // Built without an intent, so none of the extras the screen reads are present.
        Robolectric.buildActivity(OtpCodeVerify.class).setup();
        assertShown(app.getString(R.string.otp_missing_parameter));
    }

    @Test
    public void recoveryBeforeAnyCodeMeetsAnUpgradingServerAndShowsItsNotice() throws Exception {
        account("bob").addProperty("otpSecret", "JBFHX9CSUMMI2IFV");
        signIn("bob", "Bob2024x");
        assertTrue(Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        OtpCodeVerify verify = next(login, OtpCodeVerify.class);
        // Set after the verify screen is open, so only the recovery request meets the upgrading
        // server.
        Host.server.data.addProperty("upgrading", true);
        verify.findViewById(R.id.textViewLink).performClick();
        ((EditText) verify.resetDialog.findViewById(R.id.codeInput)).setText("A1b2C3d4E5f6G7h8");
        verify.resetDialog.submitButton.performClick();
        // The notice appears in verify.tipDialog and the submit button leaves its loading state.
        assertTrue(Host.idleUntil(() -> verify.tipDialog != null && verify.tipDialog.isShowing() && !verify.resetDialog.submitButton.loading, 10000));
    }

    @Test
    public void otpSignInOnceTheRecoveryCodesWereShownGoesThrough() throws Exception {
        account("bob").addProperty("otpSecret", "JBFHX9CSUMMI2IFV");
        // With an empty recoverCodes array the sign-in completes and OTP_RECOVERY_CODE stays
        // empty.
        account("bob").add("recoverCodes", new JsonArray());
        signIn("bob", "Bob2024x");
        assertTrue(Host.idleUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 10000));
        OtpCodeVerify verify = next(login, OtpCodeVerify.class);
        typeOtp(verify, Host.server.totp("bob"));
        assertTrue(Host.idleUntil(() -> verify.isFinishing() && login.isFinishing(), 10000));
        assertEquals("", PrefsUtil.getString("OTP_RECOVERY_CODE", ""));
    }
}
