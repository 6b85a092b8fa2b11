/*
 * Tests the diagnosis screen, its upload to the Host server, and the local dispatch tool, each
 * starting from a connected main screen. The @Before method starts the server, signs in through
 * the ServerActionTest helpers and connects an AppexMainActivity held in controller. @After tears
 * that screen down, stops the server and forcibly kills every child process of the JVM. open goes
 * through the side menu to settings and then to one settings item's screen. unzip reads an archive
 * into a name-sorted map, so the lists of entries compare as one string.
 */
package com.dalraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import app.common.PrefsUtil;

import com.dalraria.enums.ConnStatus;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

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

/** Network diagnosis and its upload and the local dispatch tool, while alice is connected. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosisTest {
    final Application app = RuntimeEnvironment.getApplication();
    ActivityController<AppexMainActivity> controller;
    AppexMainActivity main;

    @Before
    public void connect() throws Exception {
        Host.start(app);
        ServerActionTest.signInAlice(app);
        controller = Robolectric.buildActivity(AppexMainActivity.class).setup();
        main = controller.get();
        ServerActionTest.connected(main);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        Host.server.stop();
        // Kills every descendant process of the test JVM so none outlive the test.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
    }

    <T extends Activity> T open(int item, Class<T> screen) {
        // Each step builds the next screen from the intent the previous screen started.
        main.navigationView.getMenu().performIdentifierAction(R.id.btnSet, 0);
        Activity settings = Robolectric.buildActivity(SettingTotalActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        settings.findViewById(item).performClick();
        return Robolectric.buildActivity(screen, shadowOf(settings).getNextStartedActivity()).setup().get();
    }

    void disconnect() {
        main.connectButton.performClick();
        // confirmDialog is the dialog that the connect button opens while connected.
        main.confirmDialog.findViewById(R.id.confirmButton).performClick();
    }

    static Map<String, String> unzip(InputStream in) throws IOException {
        // A TreeMap keeps names sorted, so keySet().toString() lists them alphabetically.
        Map<String, String> files = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                // ISO-8859-1 maps every byte to one char, so any entry decodes without error and
                // can be searched as text.
                files.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
            }
        }
        return files;
    }

    // each dp command takes half a second, so a capture spans one of dp's traffic samples (one a second)
    void slowDpCommands() throws IOException {
        Path dp = Path.of(app.getApplicationInfo().nativeLibraryDir, "libdp.so");
        // Inserts a line before the exec line that sleeps 0.5 s when the first argument is -D.
        Files.writeString(dp, Files.readString(dp).replace("exec ", "[ \"$1\" = -D ] && sleep 0.5\nexec "));
    }

    String text(int id) {
        // Reads a text view from the most recently shown dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void diagnosisIsZippedAndUploadedAndTheServerCanAskForItOnDisconnect() throws Exception {
        slowDpCommands();
        DiagnosisActivity screen = open(R.id.diagnosis_lay, DiagnosisActivity.class);
        screen.startButton.performClick();
        // A diagnosis runs long, hence the 40 s wait for its result dialog.
        assertTrue(Host.idleUntil(() -> screen.alertDialog != null, 40000));
        assertEquals(app.getString(R.string.status_success_tag), text(R.id.text1));
        assertEquals(app.getString(R.string.status_success_problem), text(R.id.text2));
        // DIAGNOSIS_FAIL "0" records that the upload succeeded.
        assertEquals("0", PrefsUtil.getString("DIAGNOSIS_FAIL", ""));
        assertTrue(screen.startButton.isEnabled());

        assertEquals(1, Host.server.uploads.size());
        String name = Host.server.uploads.keySet().iterator().next();
        // A name is "android_", up to ten word characters, eight digits, an underscore, six digits
        // and ".zip".
        assertTrue(name, name.matches("android_\\w{0,10}_\\d{8}_\\d{6}\\.zip"));
        Map<String, String> zip = unzip(new ByteArrayInputStream(Host.server.uploads.get(name)));
        // The upload holds exactly these seven files, listed in sorted order.
        assertEquals("[dispatchEnd.log, dispatchStart.log, dp.pcap, engine.pcap, logcat.log, ping.log, ui.log]",
                zip.keySet().toString());
        assertTrue(zip.get("dispatchStart.log"), zip.get("dispatchStart.log").startsWith("dnsRelay=127.0.0.1 mtu=0"));
        assertTrue(zip.get("dp.pcap").contains("{\"status\":0,\"txbytes\":"));
        assertTrue("unreachable: no ping here", zip.get("ping.log").contains("ping 127.0.0.1\n"));

        // Setting logfile to true in the server's disconnect answer must lead to a second upload
        // after disconnecting.
        JsonObject askForLogs = new JsonObject();
        askForLogs.addProperty("logfile", true);
        Host.server.data.add("disconnect", askForLogs);
        disconnect();
        assertTrue(Host.idleUntil(() -> Host.server.uploads.size() == 2, 40000));
        assertTrue(Host.server.events.contains("disconnect alice 1"));
    }

    @Test
    public void failedUploadIsRememberedAndRetriedAfterTheNextDisconnect() throws Exception {
        // While the server reports upgrading, the upload fails, the tip dialog appears and
        // DIAGNOSIS_FAIL becomes "1". Once upgrading is cleared, the next disconnect retries the
        // upload and sets the flag back to "0".
        Host.server.data.addProperty("upgrading", true);
        DiagnosisActivity screen = open(R.id.diagnosis_lay, DiagnosisActivity.class);
        screen.startButton.performClick();
        assertTrue("the orch upgrade notice", Host.idleUntil(() -> screen.tipDialog != null, 40000));
        assertEquals("1", PrefsUtil.getString("DIAGNOSIS_FAIL", ""));
        assertTrue(Host.server.uploads.isEmpty());

        Host.server.data.addProperty("upgrading", false);
        disconnect();
        assertTrue(Host.idleUntil(() -> "0".equals(PrefsUtil.getString("DIAGNOSIS_FAIL", "")), 20000));
        assertEquals(1, Host.server.uploads.size());
        assertEquals(ConnStatus.DISCONNECTION, main.connStatus);
    }

    @Test
    public void uploadMeetingARevokedSessionLeadsToTheMainScreensDialog() throws Exception {
        DiagnosisActivity screen = open(R.id.diagnosis_lay, DiagnosisActivity.class);
        // The revoke comes after the screen opens, so only the upload meets the revoked session.
        Host.server.revoke("1000001", "alice", 3, null); // forced offline by the administrator
        screen.startButton.performClick();
        assertTrue(Host.idleUntil(screen::isFinishing, 40000));
        // The diagnosis screen finishes and starts the main screen with ShowForceOfflineDlg.
        // Delivering that intent through newIntent reaches the existing main instance, which then
        // shows the forced logout popup.
        Intent back = shadowOf(screen).getNextStartedActivity();
        assertEquals("1", back.getStringExtra("ShowForceOfflineDlg"));
        controller.pause().newIntent(back).resume(); // singleTask: the same screen
        assertTrue(Host.idleUntil(() -> main.popupDialog != null && main.popupDialog.isShowing(), 10000));
        assertEquals(app.getString(R.string.force_logout, "alice"),
                ((TextView) main.popupDialog.findViewById(R.id.msgInfo)).getText().toString());
    }

    @Test
    public void dispatchToolQueriesTheDatapathAndPacksALocalZip() throws Exception {
        slowDpCommands();
        DispatchActivity tool = open(R.id.reconnect_lay, DispatchActivity.class);
        // The query button stays disabled until the datapath answers, so its being enabled again
        // marks the result.
        tool.commandInput.setText("get_dns_proxy_table");
        tool.queryButton.performClick();
        assertTrue(Host.idleUntil(() -> tool.queryButton.isEnabled(), 10000));
        assertEquals("127.0.0.1\n", tool.resultText.getText().toString());

        tool.refreshButton.performClick();
        assertTrue(Host.idleUntil(() -> tool.refreshButton.isEnabled(), 10000));
        // The refresh button starts a local diagnosis and the test button ends it. The zip is then
        // written to the external files dir.
        assertEquals("已经开始诊断", tool.resultText.getText().toString());
        tool.testButton.performClick();
        assertTrue(Host.idleUntil(() -> tool.testButton.isEnabled(), 10000));
        assertEquals("已经结束诊断", tool.resultText.getText().toString());
        File zip = new File(app.getExternalFilesDir(null), "android_local_diagnosis.zip");
        Map<String, String> files = unzip(new FileInputStream(zip));
        // Unlike the upload, the local zip has no ping.log, so it holds six files.
        assertEquals("[dispatchEnd.log, dispatchStart.log, dp.pcap, engine.pcap, logcat.log, ui.log]", files.keySet().toString());
        assertTrue(files.get("engine.pcap").contains("{\"status\":0,\"txbytes\":"));
    }
}
