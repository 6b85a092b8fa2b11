/*
 * Runs on its own thread: accepts one datapath connection on serverSocket and reads one JSON
 * message a line until the stream ends, running clears or handle returns false. Typed messages are
 * kept per type, and enable builds a VpnService tun from all of them and sends its descriptor back
 * with an acknowledgement line. Untyped messages are byte counters that sample turns into speeds
 * for the host's handler. NetworkHelper.cacheEnabled is true only while a tun is open.
 */
package app.controller.dns;

import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.VpnService;
import android.os.Bundle;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import app.auth.AppLogger;
import app.auth.NetworkHelper;
import app.common.PrefsUtil;
import app.controller.service.ServiceHostProvider;

import com.dalraria.enums.AgentMessageType;
import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;

import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.EnumMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Management channel with the datapath (dp), which connects to <filesDir>/mgmtsocket and sends one JSON object
 * a line. Typed messages (AgentMessageType, {"type":t,"list":[...]}) configure the tun, which ENABLE ({"type":0,
 * "mtu":m}) establishes and hands to dp; untyped ones are traffic samples {"status","txbytes","rxbytes"}.
 */
public class DpManagementChannel implements Runnable {

    // time of the last traffic sample, 0 when none
    public static long lastSampleTime = 0L;
    /**
     * Supplies the Builder, receives status changes and owns the heartbeat thread.
     */
    public final RttService context;
    public final ServiceHostProvider hostProvider;
    public LocalSocket localSocket;
    public LocalServerSocket serverSocket;
    /**
     * Volatile because another thread clears it; once false, errors and the DISCONNECTION status
     * are no longer reported.
     */
    public volatile boolean running = false;
    /**
     * Newest message per type: a repeated type replaces the earlier list, and entries stay for
     * later enables, iterated in enum order.
     */
    public final Map<AgentMessageType, JSONObject> config = new EnumMap<>(AgentMessageType.class);
    public ParcelFileDescriptor tun;
    /**
     * Counters from the previous sample, used for deltas; at 0 the first sample's delta is the
     * whole counter.
     */
    public long txBytes = 0L;
    public long rxBytes = 0L;

    public DpManagementChannel(RttService context, ServiceHostProvider hostProvider) {
        this.context = context;
        this.hostProvider = hostProvider;
    }

    @Override
    public void run() {
        try (LocalSocket dp = serverSocket.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(dp.getInputStream()));
            String line;
            // readLine blocks first, so a cleared running flag takes effect only when the next
            // line arrives; malformed JSON throws and ends the loop through the catch.
            while ((line = in.readLine()) != null && running && handle(new JSONObject(line), dp)) {
                // until dp disables the tunnel or goes away, or the screen stops it
            }
        } catch (Exception e) {
            if (running) {
                AppLogger.error("localSocket: " + e.getMessage());
            }
        }
        closeTun();
        if (running) {
            context.setConnStatus(ConnStatus.DISCONNECTION);
        }
    }

    /**
     * Returns whether to keep reading: true after a sample, enable's result for ENABLE, false for
     * DISABLE, and true for any other type, including numbers fromInteger maps to null, which are
     * dropped.
     */
    public boolean handle(JSONObject msg, LocalSocket dp) throws Exception {
        if (!msg.has("type")) {
            sample(msg);
            return true;
        }
        AgentMessageType type = AgentMessageType.fromInteger(msg.getInt("type"));
        if (type == AgentMessageType.ENABLE_DALRARIA) {
            return enable(msg.optInt("mtu"), dp);
        }
        if (type != null) {
            config.put(type, msg);
        }
        return type != AgentMessageType.DISABLE_DALRARIA;
    }

    // (re)builds the tun from the configuration received so far and passes it to dp
    public boolean enable(int mtu, LocalSocket dp) throws Exception {
        VpnService.Builder builder = context.new Builder();
        for (Map.Entry<AgentMessageType, JSONObject> entry : config.entrySet()) {
            JSONArray list = entry.getValue().optJSONArray("list");
            for (int i = 0; list != null && i < list.length(); i++) {
                String item = list.getString(i);
                String[] cidr = item.split("/");
                switch (entry.getKey()) {
                    case INTERFACE_IP:
                    case INTERFACE_IPV6:
                        builder.addAddress(InetAddress.getByName(cidr[0]), Integer.parseInt(cidr[1]));
                        break;
                    case ROUTE_CONFIG:
                        builder.addRoute(InetAddress.getByName(cidr[0]), Integer.parseInt(cidr[1]));
                        break;
                    case DNS_CONFIG:
                    case DNS_V6_CONFIG:
                        builder.addDnsServer(InetAddress.getByName(item));
                        break;
                    case APP_WHITE_CONFIG:
                        builder.addAllowedApplication(item);
                        break;
                    case APP_BLACK_CONFIG:
                        builder.addDisallowedApplication(item);
                        break;
                    default:
                        break;
                }
            }
        }
        if (mtu > 0) {
            builder.setMtu(mtu);
        }
        closeTun();
        tun = builder.establish();
        if (tun == null) {
            AppLogger.error("tun not established");
            return false;
        }
        NetworkHelper.cacheEnabled = true;
        // The descriptor rides as ancillary data on the next write, so it must be set before the
        // acknowledgement line.
        dp.setFileDescriptorsForSend(new FileDescriptor[]{tun.getFileDescriptor()});
        dp.getOutputStream().write("{\"type\":0}\n".getBytes());
        PrefsUtil.putString("CON_TIMESTAMP", String.valueOf(System.currentTimeMillis()));
        context.setConnStatus(ConnStatus.CONNECTION);
        // A Thread starts only once; checking NEW keeps a later enable from throwing
        // IllegalThreadStateException.
        if (context.heartbeatThread != null && context.heartbeatThread.getState() == Thread.State.NEW) {
            context.heartbeatThread.start();
        }
        return true;
    }

    // posts the speeds and the downloaded bytes since the previous sample
    public void sample(JSONObject msg) {
        long now = System.currentTimeMillis();
        long tx = msg.optLong("txbytes");
        long rx = msg.optLong("rxbytes");
        // Elapsed seconds, taken as 1 for the very first sample and at least 1 ms otherwise; e.g.
        // rx going from 1,000,000 to 1,500,000 over 2,000 ms gives down 250,000 bytes/s and
        // downByte 500,000. lastSampleTime is static, so a new channel measures from the previous
        // channel's last sample.
        double seconds = lastSampleTime == 0 ? 1 : Math.max(now - lastSampleTime, 1) / 1000.0;
        Bundle data = new Bundle();
        data.putDouble("down", (rx - rxBytes) / seconds);
        data.putDouble("up", (tx - txBytes) / seconds);
        data.putDouble("downByte", rx - rxBytes);
        data.putLong("status", msg.optLong("status"));
        txBytes = tx;
        rxBytes = rx;
        lastSampleTime = now;
        Message message = Message.obtain();
        message.what = MessageValue.FLOWS.getValue();
        message.setData(data);
        hostProvider.getHandler().sendMessage(message);
    }

    /**
     * An IOException on close is only logged; tun and the cache flag are reset either way.
     */
    public void closeTun() {
        try {
            if (tun != null) {
                tun.close();
            }
        } catch (IOException e) {
            AppLogger.error(e.getMessage());
        }
        tun = null;
        NetworkHelper.cacheEnabled = false;
    }
}
