package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import app.auth.PromptDialogs;
import app.common.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

/** The customer-ID step and the password sign-in, with the server's errors. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    /**
     * Built fresh in setUp for each test, after the server is started.
     */
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Host.start(RuntimeEnvironment.getApplication());
        PrefsUtil.putString("FIRSTRUNNING", "0");
        // Cleared so that shownError waits for a dialog this test opens, not one left over from an
        // earlier test.
        PromptDialogs.currentDialog = null;
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Host.server.stop();
    }

    /**
     * Only types and clicks; the answer comes later, so callers wait with Host.idleUntil.
     */
    void continueWith(String customer) {
        login.customerIdInput.setText(customer);
        login.loginButton.performClick();
    }

    String shownError() throws InterruptedException {
        // Waits up to 20 s for a showing dialog and fails the test if none appears. The dialog
        // must contain a message_text TextView.
        assertTrue(Host.idleUntil(() -> PromptDialogs.currentDialog != null && PromptDialogs.currentDialog.isShowing(), 20000));
        return ((TextView) PromptDialogs.currentDialog.findViewById(R.id.message_text)).getText().toString();
    }

    @Test
    public void customerIdSwitchesToTheOrgsSignInMethods() throws Exception {
        // A customer ID the server data knows. The answer hides the customer step and shows the
        // username, SSO and Ding layouts. Tapping the account hint then reveals the password
        // field.
        continueWith("1000001");
        assertTrue(Host.idleUntil(() -> login.usernameLayout.getVisibility() == View.VISIBLE, 20000));
        assertEquals(View.GONE, login.customerLayout.getVisibility());
        assertEquals(View.VISIBLE, login.ssoLayout.getVisibility());
        assertEquals(View.VISIBLE, login.dingLayout.getVisibility());
        login.accountHintView.performClick();
        assertEquals(View.VISIBLE, login.passwordLayout.getVisibility());
    }

    @Test
    public void unknownCustomerShowsTheServersError() throws Exception {
        // An ID the server does not know. Its error is shown as given ("1002 customer not found"),
        // and the customer step stays visible so another ID can be typed.
        continueWith("4242");
        assertEquals("1002 customer not found", shownError());
        assertEquals(View.VISIBLE, login.customerLayout.getVisibility());
    }

    void signIn(String user, String password) throws InterruptedException {
        continueWith("globex");
        assertTrue(Host.idleUntil(() -> login.usernameLayout.getVisibility() == View.VISIBLE, 20000));
        login.usernameInput.setText(user);
        login.passwordInput.setText(password);
        // Ticked so that the session is stored for the next start.
        login.rememberCheckBox.setChecked(true);
        login.usernameLoginButton.performClick();
    }

    @Test
    public void rememberedPasswordSignInStoresTheSessionAndSignsInAgainOnTheNextStart() throws Exception {
        signIn("gina", "Gina2024");
        assertTrue(Host.idleUntil(() -> login.isFinishing(), 20000));
        assertEquals(AppexMainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // globex was typed in continueWith, yet the stored customer ID is 1000002, the ID the
        // server's answer gave.
        assertEquals("1000002", PrefsUtil.getString("CUSTOMERID", ""));
        assertEquals("gina", PrefsUtil.getString("USERNAME", ""));
        assertFalse(PrefsUtil.getString("TOKEN", "").isEmpty());

        // A second LoginActivity built from the stored preferences. The test expects the username
        // to be filled in and the screen to finish into the main screen with no taps.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("gina", next.usernameInput.getText().toString());
        assertTrue(Host.idleUntil(() -> next.isFinishing(), 20000));
        assertEquals(AppexMainActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        signIn("gina", "nope");
        // The server's message is shown, the password field is emptied and the login screen stays
        // open.
        assertEquals("Wrong password.", shownError());
        assertEquals("", login.passwordInput.getText().toString());
        assertFalse(login.isFinishing());
    }

    @Test
    public void loadingDotsAreDrawnInsideTheButton() {
        // Measured without any click: the button's centerX and centerY must lie within 0.5 px of
        // the middle of its own width and height.
        assertEquals(login.loginButton.getWidth() / 2f, login.loginButton.centerX, 0.5f);
        assertEquals(login.loginButton.getHeight() / 2f, login.loginButton.centerY, 0.5f);
    }
}
