/*
 * Drives sign-in and the VPN connection through Robolectric against the Host server, which setUp
 * starts and tearDown stops. It checks both the screens' state and the events the server records.
 * The static helpers chain together: signIn walks the login screen and returns the intent it
 * launched, and connect opens that main screen, grants the VPN consent and waits for connStatus to
 * reach CONNECTION. datapathStopped waits for the dp.ctl file to vanish. runUntil is the shared
 * wait: it sleeps in real time and advances the paused main looper by the same amount, so
 * background threads and posted UI work both make progress.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.Chronometer;
import android.widget.TextView;

import app.auth.PromptDialogs;
import app.common.PrefsUtil;

import com.dalraria.enums.ConnStatus;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

/** Connect, disconnect, leaving with the back key and the side menu, on both main screens. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Host.start has to run before any screen is built, because every test here signs in or
     * connects against it. FIRSTRUNNING is stored as "0" before any screen opens, so screens read
     * it already set.
     */
    @Before
    public void setUp() throws Exception {
        Host.start(RuntimeEnvironment.getApplication());
        PrefsUtil.putString("FIRSTRUNNING", "0");
    }

    /**
     * Runs after each test, whether it passed or failed, and stops the server that setUp started.
     */
    @After
    public void tearDown() {
        Host.server.stop();
    }

    /** Runs the main looper with its clock following real time, as on a device, until done holds. */
    static boolean runUntil(BooleanSupplier done, long millis) throws InterruptedException {
        // Loops in 50 ms steps. Each pass sleeps 50 ms of wall time so other threads can work,
        // then idles the main looper 50 ms forward so messages posted for that span run. A 20000
        // ms budget gives about 400 passes. done is evaluated once more on return, so a condition
        // met during the last step still counts.
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        return done.getAsBoolean();
    }

    /** Signs in as gina and returns the intent of the main screen the login screen opens. */
    static Intent signIn() throws InterruptedException {
        // The organisation id is entered first. The username fields appear only after the server
        // answers, which is why the code waits on usernameLayout.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.customerIdInput.setText("globex");
        login.loginButton.performClick();
        assertTrue(Host.idleUntil(() -> login.usernameLayout.getVisibility() == View.VISIBLE, 20000));
        login.usernameInput.setText("gina");
        login.passwordInput.setText("Gina2024");
        // A successful sign-in finishes the login screen. The intent it started is the main screen
        // picked for this organisation, and callers check it by class name.
        login.usernameLoginButton.performClick();
        assertTrue(Host.idleUntil(login::isFinishing, 20000));
        // This takes the intent off the shadow's queue, so a second call would not return it
        // again.
        return shadowOf(login).getNextStartedActivity();
    }

    /** Opens the main screen on the signed-in session; it connects on start, and the user allows the VPN. */
    static <T extends BaseMainActivity> T connect(Class<T> type, Intent signedIn) throws InterruptedException {
        // Reuses the signed-in intent but retargets it at the requested class, so either main
        // screen gets the same sign-in extras. setClass changes the caller's intent in place.
        T main = Robolectric.buildActivity(type, signedIn.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
        // Starting the screen requests VPN consent with a result. Replying RESULT_OK to that same
        // intent is the user allowing the VPN.
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        // Once connected, the server must have logged the connect event, the filter config must
        // exist in the files dir, and the service connection must report connected.
        assertTrue(runUntil(() -> main.connStatus == ConnStatus.CONNECTION, 20000));
        assertTrue(Host.server.events.contains("connect gina 1"));
        assertTrue(new File(main.getFilesDir(), "filterConfig.conf").exists());
        assertTrue(main.rttConnection.connected);
        return main;
    }

    /**
     * Waits up to 20 s for dp.ctl in the native library dir to disappear. The tests take its
     * absence as the datapath having stopped.
     */
    static boolean datapathStopped(Activity main) throws InterruptedException {
        return runUntil(() -> !new File(main.getApplicationInfo().nativeLibraryDir, "dp.ctl").exists(), 20000);
    }

    @Test
    public void appexConnectsShowsTrafficAndDisconnectsAfterConfirmation() throws Exception {
        Intent intent = signIn();
        assertEquals(AppexMainActivity.class.getName(), intent.getComponent().getClassName());
        AppexMainActivity main = connect(AppexMainActivity.class, intent);
        assertEquals("Disconnect", main.connectButton.getText().toString());
        // A nonzero digit in the upload speed means traffic was counted. The mobile traffic text
        // must be digits and dots followed by B, such as "0B" or "1.5B".
        assertTrue(runUntil(() -> main.upSpeedText.getText().toString().matches(".*[1-9].*"), 20000));
        assertTrue(main.mobileTrafficText.getText().toString().matches("[0-9.]+B"));

        // Disconnecting first asks for confirmation, and the confirm button of the latest dialog
        // sends the request.
        main.connectButton.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirmButton).performClick();
        assertTrue(runUntil(() -> main.connStatus == ConnStatus.DISCONNECTION, 20000));
        assertEquals("Connect", main.connectButton.getText().toString());
        assertTrue(Host.server.events.contains("disconnect gina 1"));
        assertTrue(datapathStopped(main));
    }

    @Test
    public void configWriteFailureWithoutBackupAddressesShowsTheError() throws Exception {
        // Removes bakCommAddr from the connect section of the second org in the server data.
        Host.server.data.getAsJsonArray("orgs").get(1).getAsJsonObject().getAsJsonObject("connect").remove("bakCommAddr");
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "cpeagent.conf").mkdirs(); // the config cannot be written
        Intent intent = signIn();
        // Each row pairs a main screen class with the error string it must show, since the two
        // screens report this failure with different messages.
        Object[][] screens = {{AppexMainActivity.class, R.string.str_dialog_msg_template_parse_error}, {MainActivity.class, R.string.unknown_exception0}};
        for (Object[] screen : screens) {
            // The cast is unchecked; the first column of each row holds a BaseMainActivity
            // subclass.
            Class<? extends BaseMainActivity> type = (Class<? extends BaseMainActivity>) screen[0];
            // The same signed-in intent is retargeted at each screen in turn.
            BaseMainActivity main = Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup().get();
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            String error = main.getString((Integer) screen[1]);
            // Waits until the prompt dialog is showing with exactly the expected message. The
            // message also serves as the assertion's failure text.
            assertTrue(error, runUntil(() -> PromptDialogs.currentDialog != null && PromptDialogs.currentDialog.isShowing()
                    && error.equals(((TextView) PromptDialogs.currentDialog.findViewById(R.id.message_text)).getText().toString()), 20000));
            // After the error, the screen must still report DISCONNECTION.
            assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
        }
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp-hdpi")
    public void smallScreenShrinksTheTimer() {
        AppexMainActivity main = Robolectric.buildActivity(AppexMainActivity.class).setup().get();
        // Compares with a fresh Chronometer's default size on the same 320dp screen: the timer
        // must be one pixel smaller, within 0.01.
        assertEquals(new Chronometer(main).getTextSize() - 1, main.timer.getTextSize(), 0.01f);
    }

    @Test
    public void connectsWhileTheDatapathWritesMuchToStandardError() throws Exception {
        Path dp = Path.of(RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir, "libdp.so");
        // Rewrites the libdp.so script so that, when its first argument is -p, it prints the
        // numbers 1 to 20000 to standard error before the exec line. The connection must still
        // come up despite that much output.
        Files.writeString(dp, Files.readString(dp).replace("exec ", "[ \"$1\" = -p ] && seq 20000 >&2\nexec "));
        MainActivity main = connect(MainActivity.class, signIn());
        // Two back presses leave MainActivity and disconnect, as the back-twice test shows, after
        // which the datapath must stop.
        main.onBackPressed();
        main.onBackPressed();
        assertTrue(datapathStopped(main));
    }

    @Test
    public void failedManagementSocketUnbindsTheService() throws Exception {
        // With mgmtsocket/old already present as a directory, the screen must end up unbinding
        // rttConnection after consent is granted.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "mgmtsocket/old").mkdirs());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn().setClass(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(main.rttConnection), 20000));
    }

    @Test
    public void mainActivityBackTwiceDisconnectsAndLeaves() throws Exception {
        MainActivity main = connect(MainActivity.class, signIn());
        assertEquals("Connected", main.statusText.getText().toString());
        assertEquals(View.VISIBLE, main.disconnectButton.getVisibility());

        // The first back press only shows the exit prompt and leaves the connection up. The second
        // finishes the screen, and then the status, the server event and the datapath all show the
        // disconnect.
        main.onBackPressed();
        assertEquals("Press back again to exit.", ((TextView) PromptDialogs.currentDialog.findViewById(R.id.message_text)).getText().toString());
        assertEquals(ConnStatus.CONNECTION, main.connStatus);
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertTrue(runUntil(() -> main.connStatus == ConnStatus.DISCONNECTION, 20000));
        assertTrue(Host.server.events.contains("disconnect gina 1"));
        assertTrue(datapathStopped(main));
    }

    @Test
    public void sideMenuOpensItsScreensAndSignsOut() throws Exception {
        AppexMainActivity main = connect(AppexMainActivity.class, signIn());
        Menu menu = main.navigationView.getMenu();
        // items and screens are parallel arrays: the menu item at each index must start the
        // activity at the same index. That activity is then set up to show it opens without error.
        int[] items = {R.id.btnAbout, R.id.btnLog, R.id.btnSet};
        Class<?>[] screens = {AboutActivity.class, LogActivity.class, SettingTotalActivity.class};
        for (int i = 0; i < items.length; i++) {
            menu.performIdentifierAction(items[i], 0);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            Robolectric.buildActivity(screens[i].asSubclass(Activity.class), next).setup();
        }

        // Signing out asks for confirmation. After the blue button the main screen finishes,
        // disconnects and starts the login screen, which must send the signout event and show the
        // username fields again.
        menu.performIdentifierAction(R.id.btnSignout, 0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button1_blue).performClick();
        assertTrue(runUntil(main::isFinishing, 20000));
        assertTrue(Host.server.events.contains("disconnect gina 1"));
        assertTrue(datapathStopped(main));
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        LoginActivity screen = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        assertTrue(runUntil(() -> Host.server.events.contains("signout gina"), 20000));
        assertEquals(View.VISIBLE, screen.usernameLayout.getVisibility());
    }
}
