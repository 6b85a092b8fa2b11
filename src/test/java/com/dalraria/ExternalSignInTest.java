/*
 * Covers sign-in for the test organisation through the DingTalk SDK and through an SSO page opened
 * by a browser intent, against the Host server. openAcme opens the login screen held in controller
 * and waits for the username UI. dingTalkAnswers builds the SDK callback activity from the started
 * intent and passes its result back through newIntent. browser fetches the identity provider's
 * page without following redirects, to read the redirect URI. assertSignedIn and assertShown check
 * the two outcomes: a finished login that started the main screen and stored OUTERAUTH and
 * THIRD_PARTY_USER, or a prompt showing a given error.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import app.auth.PromptDialogs;
import app.common.PrefsUtil;

import com.android.dingtalk.openauth.DDAuthApiFactory;
import com.dalraria.ddauth.DDAuthActivity;
import com.dalraria.enums.LoginUIStyle;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.host.Host;

/** Sign-in through DingTalk (its SDK's callback activity) and through the org's SSO page in the browser. */
@RunWith(RobolectricTestRunner.class)
public class ExternalSignInTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<LoginActivity> controller;
    LoginActivity login;

    @Before
    public void setUp() throws Exception {
        Host.start(app);
        PrefsUtil.putString("FIRSTRUNNING", "0");
        // Sets the user that DDAuthApiFactory answers with. One test clears it to get a failed
        // answer.
        DDAuthApiFactory.user = "alice";
    }

    @After
    public void tearDown() {
        Host.server.stop();
    }

    void openAcme() throws InterruptedException {
        controller = Robolectric.buildActivity(LoginActivity.class).setup();
        login = controller.get();
        login.customerIdInput.setText("acme");
        login.loginButton.performClick();
        assertTrue(Host.idleUntil(() -> login.uiStyle == LoginUIStyle.USERNAME_UI, 10000));
    }

    Intent started() throws InterruptedException {
        // Waits for any activity start on the application, then takes it off the queue.
        assertTrue(Host.idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        return shadowOf(app).getNextStartedActivity();
    }

    /** Android starts the SDK's callback activity, which hands DingTalk's answer to the (singleTask) login screen. */
    void dingTalkAnswers() throws InterruptedException {
        Intent callback = started();
        assertEquals(DDAuthActivity.class.getName(), callback.getComponent().getClassName());
        DDAuthActivity activity = Robolectric.buildActivity(DDAuthActivity.class, callback).setup().get();
        // The callback activity finishes at once, after starting the login screen with the result.
        assertTrue(activity.isFinishing());
        // Delivers that intent to the same login instance that controller holds.
        controller.newIntent(shadowOf(activity).getNextStartedActivity());
    }

    /** The browser: the signed-in user at the identity provider's page, which redirects with a code and the state. */
    Uri browser(Intent view) throws Exception {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The appended user makes the page act as signed in. Turning off redirects leaves the
        // redirect's Location header readable.
        HttpURLConnection page = (HttpURLConnection) new URL(view.getData() + "&user=alice").openConnection();
        page.setInstanceFollowRedirects(false);
        return Uri.parse(page.getHeaderField("Location"));
    }

    void assertSignedIn(String outerAuth) throws InterruptedException {
        assertTrue(Host.idleUntil(() -> login.isFinishing(), 10000));
        // started() must return the main screen here, so no other start may be queued ahead of it.
        assertEquals(AppexMainActivity.class.getName(), started().getComponent().getClassName());
        assertEquals(outerAuth, PrefsUtil.getString("OUTERAUTH", ""));
        assertEquals("alice", PrefsUtil.getString("THIRD_PARTY_USER", ""));
    }

    void assertShown(int error) throws InterruptedException {
        String text = app.getString(error);
        assertTrue(text, Host.idleUntil(() -> PromptDialogs.currentDialog != null && PromptDialogs.currentDialog.isShowing()
                && text.equals(((TextView) PromptDialogs.currentDialog.findViewById(R.id.message_text)).getText().toString()), 10000));
    }

    @Test
    public void dingTalkSignsInWithTheCodeItsCallbackBrings() throws Exception {
        openAcme();
        login.dingLayout.performClick();
        dingTalkAnswers();
        // OUTERAUTH is "2" after DingTalk and "1" after SSO below.
        assertSignedIn("2");
    }

    @Test
    public void severalDingTalkOrgsArePickedFromTheListAndAFailureIsShown() throws Exception {
        // Copies the first org's first auth config and changes its name, provider and app id. With
        // two DingTalk configs, the click opens the picker list instead of going straight to
        // DingTalk.
        JsonObject labs = Host.server.data.getAsJsonArray("orgs").get(0).getAsJsonObject()
                .getAsJsonArray("authConfigs").get(0).getAsJsonObject().deepCopy();
        labs.addProperty("organizationName", "Acme Labs");
        labs.addProperty("identityProvider", "acme-labs-ding");
        labs.addProperty("appId", "ding-labs");
        Host.server.data.getAsJsonArray("orgs").get(0).getAsJsonObject().getAsJsonArray("authConfigs").add(labs);
        openAcme();
        login.dingLayout.performClick();
        Intent pick = started();
        DingListActivity list = Robolectric.buildActivity(DingListActivity.class, pick).setup().get();
        ListView view = list.findViewById(R.id.l_ding_list);
        assertEquals(2, view.getAdapter().getCount());

        // With no user, the first pick's answer fails and the error prompt shows. The second pick
        // then signs in and records its app id as the selected config.
        DDAuthApiFactory.user = null;
        view.getAdapter().getView(0, null, view).findViewById(R.id.l_click_background).performClick();
        dingTalkAnswers();
        assertShown(R.string.ding_login_failure);

        DDAuthApiFactory.user = "alice";
        TextView second = (TextView) view.getAdapter().getView(1, null, view).findViewById(R.id.l_organization_name_text);
        assertEquals("Acme Labs", second.getText().toString());
        view.getAdapter().getView(1, null, view).findViewById(R.id.l_click_background).performClick();
        dingTalkAnswers();
        assertSignedIn("2");
        assertEquals("ding-labs", CustomApplication.selectedAuthConfig.getAppId());
    }

    @Test
    public void ssoSignsInThroughTheBrowserWithStateAndPkce() throws Exception {
        openAcme();
        login.ssoLayout.performClick();
        Intent view = started();
        // The browser URL must ask for S256 PKCE. The redirect goes back to the login screen as a
        // VIEW intent.
        assertEquals("S256", view.getData().getQueryParameter("code_challenge_method"));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, browser(view)));
        assertSignedIn("1");
    }

    @Test
    public void ssoRefusesAForeignStateAndAnUnknownCode() throws Exception {
        openAcme();
        login.ssoLayout.performClick();
        Uri answer = browser(started());
        // Swaps the state value in the redirect for "forged", which the screen must refuse. A
        // second round swaps the code for "unknown", which the server refuses.
        String forged = answer.toString().replace("state=" + answer.getQueryParameter("state"), "state=forged");
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(forged)));
        assertShown(R.string.invalid_state_param);

        login.ssoLayout.performClick();
        answer = browser(started());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(answer.toString().replace(answer.getQueryParameter("code"), "unknown"))));
        assertShown(R.string.password_check_failed);
    }
}
