package com.dalraria.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import app.auth.AppLogger;
import app.controller.dns.DpLauncher;
import app.controller.dns.DpManagementChannel;
import app.controller.service.ServiceHostProvider;

import com.dalraria.NetChangeReceiver;
import com.dalraria.enums.ConnStatus;

/**
 * The VPN service. It lives while the main screen is bound to it (RttServiceConnection), which fills in its
 * management channel, datapath launcher, heartbeat and network receiver.
 */
public class RttService extends VpnService {

    public ServiceHostProvider hostProvider;
    public DpManagementChannel managementService;
    public DpLauncher dpLauncher;
    public Thread heartbeatThread;
    public NetChangeReceiver netChangeReceiver;

    /**
     * Gives in-process clients direct access to the service instance.
     */
    public class LocalBinder extends Binder {
        public final RttService service = RttService.this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // the system binds with the VpnService action; the app binds with an explicit intent
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    @Override
    public void onRevoke() {
        setConnStatus(ConnStatus.DISCONNECTION);
    }

    // posts a connection status to the screen
    public void setConnStatus(ConnStatus status) {
        // Until the screen has set hostProvider, status updates are dropped.
        Handler handler = hostProvider == null ? null : hostProvider.getHandler();
        if (handler != null) {
            Message msg = Message.obtain();
            msg.what = status.getInt();
            // An empty string, so handlers reading obj always get a String.
            msg.obj = "";
            handler.sendMessage(msg);
        }
    }

    // the DNS relay list for the dp has been probed, before the dp is started or told about it
    public void onDnsReady() {
        AppLogger.debug("dns relay ready");
    }
}
