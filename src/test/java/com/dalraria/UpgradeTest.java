package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.common.PrefsUtil;
import app.ui.ConfirmCancelDialog;
import app.ui.PromptDialog;
import app.ui.UpgradeNoticeDialog;
import app.upgrade.dialog.MandatoryUpgradeDialog;
import app.upgrade.dialog.UpMethodDialog;
import app.upgrade.dialog.UpgradePromptDialog;

import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.LoginUIStyle;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.function.BooleanSupplier;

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

/** The version check and its dialogs, the checks at sign-in and on the main screen, and the upgrade notice. */
@RunWith(RobolectricTestRunner.class)
public class UpgradeTest {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The server's live version object. The tests rely on its edits being seen by the server's
     * later answers.
     */
    JsonObject version;
    /**
     * The notice setUp takes out of the server. Only the notice test puts it back, and it then
     * changes its fields in place.
     */
    JsonObject notice;
    /**
     * Set by the instance signIn(), or by a test through mainAfter; resumeMain needs it set.
     */
    ActivityController<AppexMainActivity> main;

    @Before
    public void setUp() throws Exception {
        Host.start(app);
        // Read after Host.start, since each start makes a new server with its own data.
        version = Host.server.data.getAsJsonObject("version");
        PrefsUtil.putString("FIRSTRUNNING", "0");
        // the server has no notice unless a test puts one back
        notice = Host.server.data.getAsJsonObject("notice").remove("notice").getAsJsonObject();
    }

    @After
    public void tearDown() {
        Host.server.stop();
    }

    static void idle(BooleanSupplier done) throws InterruptedException {
        // Gives up after 30 s by failing the test rather than returning false.
        assertTrue(Host.idleUntil(done, 30000));
    }

    static String text(Object screen, int id) {
        // No common type declares findViewById for both Dialog and Activity, hence the cast. The
        // view must be a TextView or the cast throws.
        View view = screen instanceof Dialog ? ((Dialog) screen).findViewById(id) : ((Activity) screen).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** The newest screen started of that type (others started meanwhile are passed over). */
    static Intent started(Class<?> type) {
        Application app = RuntimeEnvironment.getApplication();
        // Each getNextStartedActivity call removes the intent it returns, so intents passed over
        // here are gone for any later call.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        // Also reached when nothing was started at all.
        throw new AssertionError(type.getSimpleName() + " not started");
    }

    static <T extends Dialog> T shown(Class<T> type) throws InterruptedException {
        // Matches only when the latest dialog is of the type and showing. A matching dialog that
        // is still the latest from an earlier step also passes.
        idle(() -> type.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing());
        return type.cast(ShadowDialog.getLatestDialog());
    }

    /** The login screen after the customer step, with the user's name and password typed. */
    static LoginActivity loginScreen(String customer, String user, String password) throws InterruptedException {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.customerIdInput.setText(customer);
        login.loginButton.performClick();
        // USERNAME_UI is the style the server's answer to the customer step selects. The sign-in
        // button is not pressed, so a test can edit the server's data first.
        idle(() -> login.uiStyle == LoginUIStyle.USERNAME_UI);
        login.accountHintView.performClick();
        login.usernameInput.setText(user);
        login.passwordInput.setText(password);
        return login;
    }

    static ActivityController<AppexMainActivity> mainAfter(LoginActivity login) throws InterruptedException {
        // Fails unless the login screen finishes within 30 s. The main screen is then built from
        // the intent it started.
        idle(login::isFinishing);
        return Robolectric.buildActivity(AppexMainActivity.class, started(AppexMainActivity.class)).setup();
    }

    static ActivityController<AppexMainActivity> signIn(String customer, String user, String password) throws InterruptedException {
        LoginActivity login = loginScreen(customer, user, password);
        login.usernameLoginButton.performClick();
        return mainAfter(login);
    }

    /**
     * Keeps the controller in main, so resumeMain can pause and resume this screen.
     */
    AppexMainActivity signIn() throws InterruptedException {
        main = signIn("acme", "alice", "Alice2024");
        return main.get();
    }

    /** Answers the VPN consent the main screen asked for on opening, then waits, the clock following real time. */
    static void connect(AppexMainActivity screen) throws InterruptedException {
        // The consent was started for a result when the screen opened; answering RESULT_OK lets it
        // connect. The loop sleeps 50 ms and advances the looper's clock by the same 50 ms, for up
        // to 30 s.
        Intent consent = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(consent, Activity.RESULT_OK, null);
        for (long end = System.currentTimeMillis() + 30000; screen.connStatus != ConnStatus.CONNECTION && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertEquals(ConnStatus.CONNECTION, screen.connStatus);
    }

    static AboutActivity openAbout(AppexMainActivity screen) throws InterruptedException {
        screen.navigationView.getMenu().performIdentifierAction(R.id.btnAbout, 0);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started(AboutActivity.class)).setup().get();
        // The tests take the loading image turning INVISIBLE to mean that About has its version
        // answer.
        idle(() -> about.loadingImage.getVisibility() == View.INVISIBLE);
        return about;
    }

    static boolean yellowDot(AppexMainActivity screen) {
        // The tests treat any icon on the About item as the new-version dot.
        return screen.navigationView.getMenu().findItem(R.id.btnAbout).getIcon() != null;
    }

    void resumeMain() {
        // Pausing and resuming reruns the main screen's resume step, where the tests expect the
        // version and notice checks to run again.
        main.pause().resume();
    }

    @Test
    public void aboutShowsTheVersionThatItIsTheLatestAndThePolicyLinks() throws Exception {
        // With the data as loaded, the app is at 2.1.0 and that is the latest version, so tapping
        // the update row opens no prompt.
        AboutActivity about = openAbout(signIn());
        assertEquals("Version 2.1.0", text(about, R.id.about_version));
        assertEquals(app.getString(R.string.latest_version), about.statusText.getText().toString());
        assertEquals(View.INVISIBLE, about.newVersionBadge.getVisibility());
        about.updateRow.performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof UpgradePromptDialog);

        // Both rows start PrivacyDetailActivity and differ only in the "type" extra: "policy" or
        // "agreement".
        about.findViewById(R.id.about_privacy_row).performClick();
        assertEquals("policy", started(PrivacyDetailActivity.class).getStringExtra("type"));
        about.findViewById(R.id.about_policy_row).performClick();
        assertEquals("agreement", started(PrivacyDetailActivity.class).getStringExtra("type"));
    }

    @Test
    public void newerVersionIsOfferedAtSignInAndInAboutAndSkippingItIsRemembered() throws Exception {
        // Newest 2.2.0 is above the installed 2.1.0. The prompt appears at sign-in with the
        // server's message, and dismissing it stores 2.2.0 as KEY_UPGRADE_LATER_VERSION.
        version.addProperty("newest", "2.2.0");
        LoginActivity login = loginScreen("acme", "alice", "Alice2024");
        login.usernameLoginButton.performClick();
        UpgradePromptDialog prompt = shown(UpgradePromptDialog.class);
        assertEquals(app.getString(R.string.new_apk_version_hint) + "2.2.0", text(prompt, R.id.upgrade_version));
        assertEquals("Faster connection set-up.", text(prompt, R.id.upgrade_message));
        prompt.findViewById(R.id.upgrade_dismiss).performClick();
        assertEquals("2.2.0", PrefsUtil.getString("KEY_UPGRADE_LATER_VERSION", ""));

        // The second press goes on to the main screen. The dot and the About badge show 2.2.0, but
        // no prompt opens for a version put off until later.
        login.usernameLoginButton.performClick();
        main = mainAfter(login);
        assertTrue(yellowDot(main.get()));
        AboutActivity about = openAbout(main.get());
        assertEquals(app.getString(R.string.new_version) + " 2.2.0", about.statusText.getText().toString());
        assertEquals(View.VISIBLE, about.newVersionBadge.getVisibility());
        assertFalse("later holds for this version", ShadowDialog.getLatestDialog().isShowing());

        about.updateRow.performClick();
        // Skipping stores the version. After a resume the dot is gone and
        // SHOW_YELLOW_DOTS_IN_SIDEBAR is "0", while About still shows the badge and opens no
        // prompt.
        shown(UpgradePromptDialog.class).findViewById(R.id.skip_version).performClick();
        assertEquals("2.2.0", PrefsUtil.getString("KEY_SKIP_VERSION", ""));
        resumeMain();
        assertFalse(yellowDot(main.get()));
        about = openAbout(main.get());
        assertEquals(View.VISIBLE, about.newVersionBadge.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("0", PrefsUtil.getString("SHOW_YELLOW_DOTS_IN_SIDEBAR", ""));
    }

    @Test
    public void forcedVersionDisconnectsTheMainScreenAndLeadsBackToSignIn() throws Exception {
        AppexMainActivity screen = signIn();
        // Connected first, so the test can show that the forced upgrade disconnects. A minimum of
        // 2.2.0 makes the installed 2.1.0 too old, and opening About runs the check.
        connect(screen);
        version.addProperty("newest", "2.2.0");
        version.addProperty("minimum", "2.2.0");
        openAbout(screen);
        MandatoryUpgradeDialog dialog = shown(MandatoryUpgradeDialog.class);
        assertEquals(app.getString(R.string.new_apk_version), text(dialog, R.id.mandatory_title));
        assertTrue(screen.forcedExit);
        assertEquals(ConnStatus.DISCONNECTION, screen.connStatus);

        dialog.findViewById(R.id.back_to_welcome).performClick();
        // back_to_welcome starts the main screen again, and delivering that intent makes it
        // finish. It then starts LoginActivity with ChangePass "1" and clears the stored password.
        main.pause().newIntent(started(AppexMainActivity.class)).resume();
        assertTrue(screen.isFinishing());
        assertEquals("1", started(LoginActivity.class).getStringExtra("ChangePass"));
        assertEquals("", PrefsUtil.getString("PASSWORD", ""));
    }

    @Test
    public void downloadOffersTheBrowsersAndTheAppStores() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ComponentName store = new ComponentName("org.example.store", "org.example.store.Store");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addDataScheme("http");
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        // One activity handles browsable http links and the other handles market links, so the
        // method list gets one row for each.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);

        AppexMainActivity screen = signIn();
        version.addProperty("newest", "2.2.0");
        openAbout(screen);
        shown(UpgradePromptDialog.class).findViewById(R.id.upgrade_download).performClick();
        UpMethodDialog methods = shown(UpMethodDialog.class);
        RecyclerView list = methods.recyclerView;
        // A RecyclerView creates no rows until it is measured and laid out, so it gets an exact
        // 480x800 size before its rows are counted.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());

        // The first row opens the download page in the registered browser. The second row sends a
        // market link for com.dalraria to the store's package.
        list.getChildAt(0).performClick();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(browser, page.getComponent());
        assertEquals("http://127.0.0.1/download/dalraria-2.1.0.apk", page.getDataString());
        list.getChildAt(1).performClick();
        Intent shop = shadowOf(app).getNextStartedActivity();
        assertEquals("org.example.store", shop.getPackage());
        assertEquals("market://details?id=com.dalraria", shop.getDataString());
    }

    @Test
    public void downloadWithNoBrowserOrStoreStillOpensTheEmptyChoice() throws Exception {
        AppexMainActivity screen = signIn();
        version.addProperty("newest", "2.2.0");
        openAbout(screen);
        shown(UpgradePromptDialog.class).findViewById(R.id.upgrade_download).performClick();
        // No browser or store is registered, yet the method dialog still opens, with an empty
        // list.
        assertTrue(shown(UpMethodDialog.class).upMethods.isEmpty());
    }

    @Test
    public void mainScreenChecksAgainOnlyOnceTheIntervalHasPassed() throws Exception {
        AppexMainActivity screen = signIn();
        assertFalse(yellowDot(screen));
        version.addProperty("newest", "2.2.0");
        resumeMain();
        // The sign-in check has just stored its time, so this resume does not check again. The new
        // 2.2.0 then stays unseen for 1.5 s.
        assertFalse("checked at sign-in, 60 minutes ago at most", Host.idleUntil(() -> yellowDot(screen), 1500));

        // 61 minutes back, past the 60-minute interval named above. The resume checks, shows the
        // dot and a prompt that does not force an exit.
        PrefsUtil.putString("LAST_TIME_STAMP", String.valueOf(System.currentTimeMillis() - 61 * 60 * 1000L));
        resumeMain();
        idle(() -> yellowDot(screen));
        assertTrue(screen.upgradeDialog instanceof UpgradePromptDialog && screen.upgradeDialog.isShowing());
        assertFalse(screen.forcedExit);
        screen.upgradeDialog.findViewById(R.id.back_to_welcome).performClick();

        // A time of "0" makes the resume check again. The test waits until the app rewrites the
        // time, then lets the looper run 300 ms more in case a dialog would still open.
        PrefsUtil.putString("LAST_TIME_STAMP", "0");
        resumeMain();
        idle(() -> !"0".equals(PrefsUtil.getString("LAST_TIME_STAMP", "0")));
        // The condition never holds, so this only runs the looper for 300 ms.
        Host.idleUntil(() -> false, 300);
        assertTrue(yellowDot(screen));
        assertFalse("later holds for this version", screen.upgradeDialog.isShowing());
    }

    @Test
    public void signInRefusedAsTooOldShowsTheErrorThenTheForcedUpgrade() throws Exception {
        version.addProperty("newest", "2.2.0");
        LoginActivity login = loginScreen("acme", "alice", "Alice2024");
        login.usernameLoginButton.performClick();
        // Dismissing the optional prompt lets a later press go on to the sign-in itself.
        shown(UpgradePromptDialog.class).findViewById(R.id.upgrade_dismiss).performClick();

        // the version check lets the sign-in go on; the server raises its minimum before the sign-in arrives
        PrefsUtil.putString("LAST_TIME_STAMP", "");
        login.usernameLoginButton.performClick();
        // An empty time makes the check run again. Polling up to 1000 × 20 ms until the app writes
        // the time marks the check as done, and only then is the minimum raised, ahead of the
        // sign-in request.
        for (int i = 0; i < 1000 && PrefsUtil.getString("LAST_TIME_STAMP", "").isEmpty(); i++) Thread.sleep(20);
        version.addProperty("minimum", "2.2.0");
        ConfirmCancelDialog error = shown(ConfirmCancelDialog.class);
        // The server's refusal, code 1010 with its text, comes first. Confirming it opens the
        // mandatory dialog for 2.2.0, and the login screen stays open.
        assertEquals("1010 This version is no longer supported. Please upgrade.", text(error, R.id.confirm_cancel_text));
        error.findViewById(R.id.confirmCancelButton).performClick();
        MandatoryUpgradeDialog upgrade = shown(MandatoryUpgradeDialog.class);
        assertEquals(app.getString(R.string.new_apk_version_hint) + "2.2.0:", text(upgrade, R.id.mandatory_version));
        assertFalse(login.isFinishing());
    }

    @Test
    public void signInAfterAGatewayFailureGoesThroughOnceTheServerIsBack() throws Exception {
        LoginActivity login = loginScreen("acme", "alice", "Alice2024");
        // While "upgrading" is true the sign-in fails with the UpdateFailed prompt. Once it is
        // false, the same button goes through to the main screen.
        Host.server.data.addProperty("upgrading", true);
        login.usernameLoginButton.performClick();
        assertEquals(app.getString(R.string.UpdateFailed), text(shown(PromptDialog.class), R.id.message_text));

        Host.server.data.addProperty("upgrading", false);
        login.usernameLoginButton.performClick();
        mainAfter(login);
    }

    @Test
    public void noticeIsShownOnceAndAnUpgradeInProgressDisconnects() throws Exception {
        // Puts the notice back before sign-in. Tapping button_custom must store its id, upgrade-1,
        // as ORCH_UPGRADE_NOTICE_ID.
        Host.server.data.getAsJsonObject("notice").add("notice", notice);
        AppexMainActivity screen = signIn();
        UpgradeNoticeDialog planned = shown(UpgradeNoticeDialog.class);
        assertEquals(app.getString(R.string.upgrade_notice_title), text(planned, R.id.title));
        assertEquals("2030-01-01 01:00", text(planned, R.id.startTime));
        planned.findViewById(R.id.button_custom).performClick();
        idle(() -> "upgrade-1".equals(PrefsUtil.getString("ORCH_UPGRADE_NOTICE_ID", "")));
        connect(screen);

        // A new id makes this a notice not yet seen, now with an upgrade in progress.
        notice.addProperty("id", "upgrade-2");
        notice.addProperty("isUpgrading", true);
        // Set 31 minutes back so the resume checks the notice again. The test expects the blocked
        // title and a disconnected screen.
        PrefsUtil.putString("LAST_NOTICE_TIME", String.valueOf(System.currentTimeMillis() - 31 * 60 * 1000L));
        resumeMain();
        UpgradeNoticeDialog blocked = shown(UpgradeNoticeDialog.class);
        assertEquals(app.getString(R.string.upgrade_blocked_title), text(blocked, R.id.title));
        assertEquals(ConnStatus.DISCONNECTION, screen.connStatus);
    }
}
