/*
 * Robolectric tests driving ApiClient against a local auth server loaded from stubs/auth-data.json
 * and started fresh for each test. Asynchronous calls report through callbacks that hand their
 * values to arrived, which fills got and releases a one-shot latch that await waits on for up to
 * 20 seconds, so each test waits for one callback at most. Assertions cover result codes,
 * invalid-reason codes and values the client stores in PrefsUtil.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dalraria.entity.AuthMethod;
import com.dalraria.entity.ResponseResult;
import com.dalraria.enums.AuthStep;
import com.dalraria.enums.LoginUIStyle;
import com.dalraria.param.ValidateUserParam;

import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.common.PrefsUtil;
import app.controller.callback.AuthStepCallback;
import app.controller.callback.UserInfoCallback;
import app.controller.callback.ValidateUserCallback;
import stubs.auth.AuthStubServer;

/** ApiClient against the stand-in auth server: org lookup, passwords, tokens, 502 and the version check. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    AuthStubServer server;
    ApiClient client;
    String authUrl;
    /**
     * JUnit makes a new instance per test, so each test gets its own single-count latch.
     */
    final CountDownLatch done = new CountDownLatch(1);
    final Object[] got = new Object[3];

    @Before
    public void setUp() throws Exception {
        server = new AuthStubServer(Paths.get("stubs/auth-data.json"));
        // start returns the server's base URL; the auth path is appended here and later reused to
        // derive the connect URL.
        authUrl = server.start(0) + "/api/mobile/v2/auth";
        Context app = RuntimeEnvironment.getApplication();
        PrefsUtil.init(app);
        AppLogger.init(app);
        client = new ApiClient(app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    void arrived(Object... values) {
        // Copies into the first slots only; more than three values would throw.
        System.arraycopy(values, 0, got, 0, values.length);
        done.countDown();
    }

    void await() throws InterruptedException {
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    ResponseResult login(String user, String password) {
        // Customer id "1000001" and serial "sn-1" are fixed; the remaining arguments are left
        // empty, null or false.
        return client.requestAuth(authUrl, user, password, "1000001", "sn-1", "", "", "", "", null, false, null, null);
    }

    @Test
    public void orgLookupFallsBackToTheBackupAddress() throws Exception {
        String closed;
        // The port is closed when the try block ends, so this URL points at a port with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/api/mobile/v1/orchinfo";
        }
        // An unreachable lookup address gives code 104, while an org unknown to the server gives
        // 404.
        assertEquals(104, ApiClient.getOrchInfo(client, "acme", "sn-1", closed).code);
        assertEquals(404, ApiClient.getOrchInfo(client, "initech", "sn-1", server.orchInfoUrl()).code);

        // The unreachable address comes first, so startAuth must fall back to the second to
        // succeed.
        ApiClient.orchInfoUrls = new String[]{closed, server.orchInfoUrl()};
        client.startAuth("acme", "", "", null, "", new AuthStepCallback() {
            public void setForgetPasswordEnabled(boolean forgetPasswordEnabled) {
            }

            public void onAuthStepResult(AuthStep step, AuthMethod method, ResponseResult result, String customerId,
                                         String password, String username, String url, String sn) {
                arrived(result, customerId, method);
            }

            public void showErrorMessage(String message) {
            }
        }, "", "", false, LoginUIStyle.CUSTOMER_UI, true, null, null, null, null, null);
        await();
        assertEquals(110, ((ResponseResult) got[0]).code);
        assertEquals("1000001", got[1]);
        assertTrue(((AuthMethod) got[2]).isHasSSO());
        // A successful lookup stores the auth URL and the forget-password switch in PrefsUtil.
        assertEquals(authUrl, PrefsUtil.getString("AUTHURL", ""));
        assertEquals("1", PrefsUtil.getString("EnableForgetPassword", ""));
    }

    @Test
    public void loginChecksThePassword() throws Exception {
        ResponseResult wrong = login("alice", "guess");
        assertEquals(401, wrong.code);
        // A wrong password gives 401 with content led by the error code 1101.
        assertTrue(wrong.content.startsWith("1101 "));

        ResponseResult ok = login("alice", "Alice2024");
        assertEquals(0, ok.code);
        // A correct login returns a non-empty token under the X-LW-AUTH-HEADER key.
        assertTrue(new JSONObject(ok.content).getString("X-LW-AUTH-HEADER").length() > 0);
    }

    void connect(String token) throws InterruptedException {
        // Derives the connect URL from the auth URL; the callback reports result, cpeId and
        // filterKey.
        client.connect(authUrl.replace("/auth", "/connect"), token, "1000001", "2.1.0", null, null, new UserInfoCallback() {
            public void onUserInfoLoaded(ResponseResult result, Integer customerId, String commAddr, Integer cpeId,
                                         Integer orchId, String filterKey, String templateName, Integer templateId,
                                         String filterVersion, Integer filterRevision, String commName,
                                         JSONArray bakCommAddrs, JSONArray additiveAddrs, boolean rebuildSessionConf) {
                arrived(result, cpeId, filterKey);
            }
        });
        await();
    }

    @Test
    public void connectRefusesAnUnknownToken() throws Exception {
        connect("no-such-token");
        ResponseResult result = (ResponseResult) got[0];
        assertEquals(401, result.code);
        // An unknown token gives 401 and reason code -1.
        assertEquals(-1, result.getInvalidReasonCode());
    }

    @Test
    public void connectRefusesAnExpiredToken() throws Exception {
        // A negative lifetime makes the token issued by login already expired, which connect
        // reports as reason code 2.
        server.data.addProperty("tokenTtlSeconds", -1);
        connect(new JSONObject(login("alice", "Alice2024").content).getString("X-LW-AUTH-HEADER"));
        ResponseResult result = (ResponseResult) got[0];
        assertTrue(result.has401());
        assertEquals(2, result.getInvalidReasonCode());
    }

    @Test
    public void upgradingServerAnswers502AndShowsItsNotice() {
        // While the server is upgrading, login gets 502 and fetchNotice returns its notice and
        // stores NOTICE_TIME.
        server.data.addProperty("upgrading", true);
        assertEquals(502, login("alice", "Alice2024").code);
        assertEquals("upgrade-1", client.fetchNotice(authUrl, "1000001").getId());
        assertEquals("30", PrefsUtil.getString("NOTICE_TIME", ""));
    }

    void checkUpdate(String version) throws InterruptedException {
        client.checkUpdate("1000001", version, authUrl, new ValidateUserCallback() {
            public void onValidateUser(int code, String customerId, String url, boolean forceUpgrade, String releaseNotes,
                                       String newVersion, String downloadUrl, boolean requestOk, ValidateUserParam param) {
                arrived(code, newVersion, forceUpgrade);
            }
        }, null);
        await();
    }

    @Test
    public void versionCheckOffersANewerVersion() throws Exception {
        // An older client version is offered 2.1.0 as a forced upgrade, and the check interval is
        // stored.
        checkUpdate("1.0.0");
        assertEquals("2.1.0", got[1]);
        assertEquals(true, got[2]);
        assertEquals("60", PrefsUtil.getString("UPDATE_INTERVAL", ""));
    }

    @Test
    public void versionCheckOffersNothingToTheNewestVersion() throws Exception {
        // The newest version gets code 0, no new version and no forced upgrade.
        checkUpdate("2.1.0");
        assertEquals(0, got[0]);
        assertNull(got[1]);
        assertEquals(false, got[2]);
    }
}
