package stubs.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.os.Looper;

import app.auth.ApiClient;
import app.auth.PingDiagnosis;

import com.android.dingtalk.openauth.DDAuthApiFactory;
import com.dalraria.service.RttService;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import stubs.auth.AuthStubServer;

/**
 * The host's part of a run under Robolectric, for the start command and the tests: the stand-in auth server on
 * 127.0.0.1 with the orchinfo setting and DingTalk's authorize page pointed at it, the datapath stand-in, this
 * machine's loopback as the networks' DNS server and the diagnosis targets (so no fixed address named in the code is
 * asked; port 1 stands for an unreachable site), and RttService bound and listed as running as Android would.
 */
public final class Host {
    public static AuthStubServer server;
    public static String base;

    public static AuthStubServer start(Application app) throws IOException {
        server = new AuthStubServer(Paths.get("stubs/auth-data.json"));
        base = server.start(0);
        ApiClient.orchInfoUrls = new String[]{server.orchInfoUrl(), server.orchInfoUrl()};
        DDAuthApiFactory.authorizeUrl = base + "/oauth2/authorize";
        PingDiagnosis.pingHosts = new String[]{"localhost", "127.0.0.1"};
        PingDiagnosis.probeUrls = new String[]{base, "http://127.0.0.1:1"};
        DatapathLauncher.install(app);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        LinkProperties dns = new LinkProperties();
        dns.addDnsServer(InetAddress.getLoopbackAddress());
        for (Network network : cm.getAllNetworks()) {
            shadowOf(cm).setLinkProperties(network, dns);
        }
        RttService service = Robolectric.setupService(RttService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RttService.class),
                service.onBind(new Intent(app, RttService.class)));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, RttService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        return server;
    }

    /** Runs the main looper, as Android would, until done holds or millis have passed; returns done's last value. */
    public static boolean idleUntil(BooleanSupplier done, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }
}
