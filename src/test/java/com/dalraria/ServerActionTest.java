/*
 * Checks what AppexMainActivity does while alice's tunnel is up, when the stub server's heartbeat
 * answer, the device's network, the datapath process or the running service list changes. start
 * launches the host and cuts HeartbeatTask.intervalMillis to 300 ms, so answers placed in
 * Host.server.data are picked up quickly; stop tears the screen down, restores the 60 s interval,
 * stops the server and kills leftover child processes. connect signs alice in through ApiClient,
 * stores the session in preferences, builds the main screen and waits for the tunnel; started and
 * logged read the screen's started intents and the app log.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;
import android.widget.TextView;

import app.auth.ApiClient;
import app.auth.AppLogger;
import app.common.PrefsUtil;
import app.controller.dns.HeartbeatTask;
import app.controller.dns.DpManagementChannel;

import com.dalraria.enums.ConnStatus;
import com.google.gson.JsonObject;

import java.io.File;
import java.net.InetAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import stubs.host.Host;

/** What the server and the host decide while alice is connected: heartbeat answers, network changes, checks on resume. */
@RunWith(RobolectricTestRunner.class)
public class ServerActionTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<AppexMainActivity> controller;
    AppexMainActivity main;

    @Before
    public void start() throws Exception {
        Host.start(app);
        // A static field, so stop must reset it or later tests would keep the 300 ms interval.
        HeartbeatTask.intervalMillis = 300;
    }

    @After
    public void stop() {
        // controller is null when a test never reached connect.
        if (controller != null) controller.pause().stop().destroy();
        HeartbeatTask.intervalMillis = 60 * 1000L;
        Host.server.stop();
        // Forcibly ends every descendant process of the test JVM, including the datapath process
        // that the resume test signals.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }

    void connect() throws Exception {
        signInAlice(app);
        controller = Robolectric.buildActivity(AppexMainActivity.class).setup();
        main = controller.get();
        connected(main);
    }

    // alice's session, signed in at the server and stored as the login screen stores it
    static void signInAlice(Application app) throws Exception {
        String authUrl = Host.base + "/api/mobile/v2/auth";
        String content = new ApiClient(app).requestAuth(authUrl, "alice", "Alice2024", "1000001",
                PrefsUtil.getSerialNumber(app), "", "", "", "", null, false, null, null).content;
        // The token is the X-LW-AUTH-HEADER field of the JSON auth response; the other values are
        // stored as the login screen stores them.
        PrefsUtil.saveAll(Map.of("AUTHURL", authUrl, "CUSTOMERID", "1000001", "USERNAME", "alice", "OUTERAUTH", "0",
                "TOKEN", new JSONObject(content).getString("X-LW-AUTH-HEADER"), "ORCH_UPGRADE_NOTICE_ID", "upgrade-1"));
    }

    // answers the VPN consent (request 0; screens started without a result are not it), which Android then remembers,
    // and waits until the screen shows the tunnel up
    static void connected(AppexMainActivity main) throws Exception {
        ShadowActivity.IntentForResult consent = shadowOf(main).getNextStartedActivityForResult();
        if (consent != null && consent.requestCode == 0) {
            shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null);
            // A null prepare result makes later VpnService.prepare calls report consent as already
            // given, so reconnects in the same test ask for nothing more.
            ShadowVpnService.setPrepareResult(null);
        }
        assertTrue(Host.idleUntil(() -> main.timerHandler == null, 20000)); // the service reported the tunnel up
        // Three more seconds of main-looper time let the screen reach CONNECTION before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ConnStatus.CONNECTION, main.connStatus);
    }

    /**
     * Replaces the server's heartbeat answer with a one-field object, for example action set to 2.
     */
    void heartbeatAnswer(String key, int value) {
        JsonObject answer = new JsonObject();
        answer.addProperty(key, value);
        Host.server.data.add("heartbeat", answer);
    }

    /**
     * Drains started intents until one targets screen; the others are consumed and dropped. The
     * wait's result is not asserted, so null comes back if none arrives within 20 s.
     */
    Intent started(Class<?> screen) throws Exception {
        Intent[] found = new Intent[1];
        Host.idleUntil(() -> {
            for (Intent i; found[0] == null && (i = shadowOf(main).getNextStartedActivity()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) found[0] = i;
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    boolean logged(int message) {
        // True if any buffered log line ends with that string resource's text.
        return AppLogger.getBufferedLines().stream().anyMatch(l -> l.endsWith(app.getString(message)));
    }

    @Test
    public void heartbeatRevocationsShowTheirDialogAndLeadBackToLogin() throws Exception {
        Object[][] cases = { // reason, the dialog's text and button, the login screen's extra
                {3, R.id.msgInfo, app.getString(R.string.force_logout, "alice"), R.id.okbtn, "OrchForceLogout"},
                {5, R.id.msgInfo, app.getString(R.string.token_expired), R.id.okbtn, "OrchForceLogout"},
                {1, R.id.message, app.getString(R.string.ChangePassTips4), R.id.messageConfirmButton, "ChangePass"},
        };
        // Each case calls connect again, which signs alice in anew and builds a fresh main screen
        // into controller and main.
        for (Object[] c : cases) {
            connect();
            Dialog before = ShadowDialog.getLatestDialog();
            heartbeatAnswer("invalidReasonCode", (int) c[0]);
            assertTrue(Host.idleUntil(() -> ShadowDialog.getLatestDialog() != before, 10000));
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
            assertEquals(c[2], ((TextView) dialog.findViewById((int) c[1])).getText().toString());
            dialog.findViewById((int) c[3]).performClick();
            // After the relaunch intent is delivered and the screen resumes, it must start
            // LoginActivity with the case's extra set to 1.
            controller.pause().newIntent(started(AppexMainActivity.class)).resume(); // singleTask: the same screen
            assertEquals("1", started(LoginActivity.class).getStringExtra((String) c[4]));
        }

        connect();
        // Reason 2 shows no dialog: the login screen starts at once with InvalidToken 1 and
        // NeedSignOut true.
        heartbeatAnswer("invalidReasonCode", 2);
        Intent login = started(LoginActivity.class);
        assertEquals("1", login.getStringExtra("InvalidToken"));
        assertTrue(login.getBooleanExtra("NeedSignOut", false));
        assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
    }

    @Test
    public void orchReconnectConnectsAgainAndOrchDisconnectEndsTheTunnel() throws Exception {
        connect();
        // Action 2 makes the client connect again; the server records the new connect and
        // connected waits for the tunnel.
        heartbeatAnswer("action", 2);
        assertTrue(Host.idleUntil(() -> Host.server.events.contains("connect alice 2"), 10000));
        connected(main);

        heartbeatAnswer("action", 3);
        assertTrue(Host.idleUntil(() -> main.connStatus == ConnStatus.DISCONNECTION, 10000));
        // The non-heartbeat events must appear in exactly this order, including the disconnect
        // that action 3 causes.
        assertEquals("connect alice 1, disconnect alice 2, connect alice 2, disconnect alice 2",
                String.join(", ", Host.server.events.stream().filter(e -> !e.startsWith("heartbeat")).toArray(String[]::new)));
    }

    /**
     * Gives every network the same DNS server and MTU, then broadcasts CONNECTIVITY_ACTION so the
     * app reads them again.
     */
    void network(String dns, int mtu) throws Exception {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties properties = new LinkProperties();
        properties.addDnsServer(InetAddress.getByName(dns));
        properties.setMtu(mtu);
        for (Network n : cm.getAllNetworks()) {
            shadowOf(cm).setLinkProperties(n, properties);
        }
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Test
    public void networkChangeHandsDnsAndMtuToTheDatapathAndAFailureThereEndsTheSession() throws Exception {
        network("127.0.0.1", 1500);
        connect();
        network("127.0.0.2", 1400);
        assertTrue(Host.idleUntil(() -> PrefsUtil.runDpCommand("get_ltt_diagnose", app).second
                .startsWith("dnsRelay=127.0.0.2 mtu=1400 "), 20000));

        assertTrue(new File(app.getApplicationInfo().nativeLibraryDir, "dp.ctl").delete()); // dp takes no more commands
        // With the control file gone, this change cannot reach the datapath, and the screen is
        // sent to login with InvalidToken 1.
        network("127.0.0.3", 1400);
        Intent login = started(LoginActivity.class);
        assertEquals("1", login.getStringExtra("InvalidToken"));
        assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
    }

    static void signal(ProcessHandle process, String signal) throws Exception {
        // Sends the signal through the shell's kill and waits for it; STOP pauses the process and
        // CONT resumes it.
        new ProcessBuilder("sh", "-c", "kill -" + signal + " " + process.pid()).start().waitFor();
    }

    @Test
    public void resumeDisconnectsWhenTheDatapathStoppedReportingOrTheServiceIsGone() throws Exception {
        connect();
        // The datapath is taken to be the first child process whose command ends with java.
        ProcessHandle dp = ProcessHandle.current().children().filter(p -> p.info().command().orElse("").endsWith("java")).findFirst().get();
        signal(dp, "STOP");
        DpManagementChannel.lastSampleTime -= 5 * 60 * 1000; // silent for five minutes
        // While dp is stopped it cannot report, so the resume check sees only the stale sample
        // time and forces an exit, which is logged.
        controller.pause().resume();
        // The process must run again before the test waits for the disconnect.
        signal(dp, "CONT");
        assertTrue(logged(R.string.network_access_error_force_exit));
        assertTrue(Host.idleUntil(() -> main.connStatus == ConnStatus.DISCONNECTION, 10000));

        main.connectButton.performClick();
        connected(main);
        // A connect time three minutes back and an empty service list make the resume check treat
        // the service as gone; the server then records the third session's disconnect.
        PrefsUtil.putString("CON_TIMESTAMP", String.valueOf(System.currentTimeMillis() - 3 * 60 * 1000));
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of());
        controller.pause().resume();
        assertTrue(logged(R.string.agent_killed_force_exit));
        assertTrue(Host.idleUntil(() -> main.connStatus == ConnStatus.DISCONNECTION, 10000));
        assertTrue(Host.server.events.contains("disconnect alice 3"));
    }
}
