/*
 * Binds to an RttService and starts and stops the helpers that run inside it. startBinding
 * requests the bind once. onServiceConnected hands the host provider to the service, binds a
 * filesystem local socket for management, and, only if a server socket can listen on it, starts
 * the management and dp threads, creates the heartbeat thread and registers a connectivity
 * receiver. When listening fails, it sets the service to disconnected instead. stopBinding undoes
 * this: it stops and closes the management channel, asks dp to quit, unregisters the receiver,
 * interrupts the heartbeat, leaves the foreground and unbinds.
 */
package app.controller.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.os.Build;
import android.os.IBinder;

import app.controller.dns.DpLauncher;
import app.controller.dns.HeartbeatTask;
import app.controller.dns.DpManagementChannel;
import app.auth.AppLogger;

import com.dalraria.NetChangeReceiver;
import com.dalraria.R;
import com.dalraria.enums.ConnStatus;
import com.dalraria.service.RttService;

import java.io.IOException;

public class RttServiceConnection implements ServiceConnection {

    public final Context context;
    public final Class<? extends Service> serviceClass;
    public final ServiceHostProvider callback;
    /**
     * bound is true from the bind request until onServiceConnected clears it. connected is true
     * from onServiceConnected until stopBinding or onServiceDisconnected.
     */
    public boolean bound = false;
    public boolean connected = false;
    public RttService rttService;

    public RttServiceConnection(Context context, Class<? extends Service> serviceClass, ServiceHostProvider callback) {
        this.context = context;
        this.serviceClass = serviceClass;
        this.callback = callback;
    }

    public void startBinding() {
        // The guard stops a second bind request while one is still pending.
        if (!bound) {
            bound = true;
            context.bindService(new Intent(context, serviceClass), this, Context.BIND_AUTO_CREATE);
        }
    }

    public void stopBinding() {
        if (bound) {
            // not connected yet: unbinding also drops the pending connection
            context.unbindService(this);
        }
        bound = false;
        if (connected) {
            if (rttService != null) {
                DpManagementChannel socketService = rttService.managementService;
                if (socketService != null) {
                    // running is cleared first, and lastSampleTime is reset through the class, so
                    // it is shared by every channel. Each socket close failure is logged, not
                    // rethrown, so the later teardown steps still run.
                    socketService.running = false;
                    AppLogger.info(socketService.context.getString(R.string.management_stop_log));
                    DpManagementChannel.lastSampleTime = 0L;
                    LocalSocket localSocket = socketService.localSocket;
                    if (localSocket != null) {
                        try {
                            localSocket.close();
                        } catch (Exception e) {
                            AppLogger.error(e.getMessage());
                        }
                    }
                    LocalServerSocket serverSocket = socketService.serverSocket;
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (Exception e) {
                            AppLogger.error(e.getMessage());
                        }
                    }
                }
                DpLauncher dpLauncher = rttService.dpLauncher;
                if (dpLauncher != null) {
                    try {
                        AppLogger.info(dpLauncher.service.getString(R.string.dp_quit_log));
                        // Asks dp to quit by launching the binary a second time with -D quit. That
                        // helper process's output and exit status are not awaited.
                        String dpPath = Build.VERSION.SDK_INT >= 29
                                ? dpLauncher.service.getApplicationInfo().nativeLibraryDir + "/libdp.so"
                                : dpLauncher.service.getFilesDir().getAbsolutePath() + "/dp";
                        Runtime.getRuntime().exec(dpPath + " -D quit");
                    } catch (Exception e) {
                        AppLogger.error(dpLauncher.service.getString(R.string.dp_quit_error_log) + e.getMessage());
                    }
                }
                if (rttService.netChangeReceiver != null) {
                    rttService.unregisterReceiver(rttService.netChangeReceiver);
                    // The reference is cleared so a later stop does not unregister again, since
                    // unregisterReceiver throws for a receiver that is not registered.
                    rttService.netChangeReceiver = null;
                }
                if (rttService.heartbeatThread != null) {
                    rttService.heartbeatThread.interrupt();
                }
                // Passing true also removes the service's foreground notification.
                rttService.stopForeground(true);
            }
            // onServiceConnected cleared bound, so for a connected service this is the only unbind
            // call.
            context.unbindService(this);
            AppLogger.info(context.getString(R.string.service_unbound_log));
            connected = false;
        } else {
            AppLogger.debug("unbound service");
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        boolean started = false;
        // The pending bind request is fulfilled, so from here stopBinding unbinds through its
        // connected branch.
        bound = false;
        connected = true;
        // Assumes the binder is an RttService.LocalBinder; any other binder causes a
        // ClassCastException.
        RttService boundService = ((RttService.LocalBinder) service).service;
        rttService = boundService;
        ServiceHostProvider hostProvider = callback;
        boundService.hostProvider = hostProvider;

        AppLogger.info(boundService.getString(R.string.service_connected_log));

        Thread managementThread;
        Thread dpThread;
        DpManagementChannel socketService = new DpManagementChannel(rttService, hostProvider);
        rttService.managementService = socketService;
        // Bind the management socket, trying up to 8 times
        String socketPath = socketService.context.getFilesDir().getAbsolutePath() + "/mgmtsocket";
        socketService.localSocket = new LocalSocket();
        // Stops as soon as the socket is bound. Each failure sleeps 300 ms, and since
        // onServiceConnected runs on the main thread, up to 2.4 s can pass there.
        for (int retry = 8; retry > 0 && !socketService.localSocket.isBound(); retry--) {
            try {
                socketService.localSocket.bind(new LocalSocketAddress(socketPath, LocalSocketAddress.Namespace.FILESYSTEM));
            } catch (IOException e) {
                AppLogger.error(socketService.context.getString(R.string.socket_bind_error_log) + e.getMessage());
                try {
                    Thread.sleep(300L);
                } catch (InterruptedException ignored) {
                }
            }
        }
        boolean listening;
        try {
            // Any exception here leaves listening false, so none of the threads or the receiver
            // below are set up.
            socketService.serverSocket = new LocalServerSocket(socketService.localSocket.getFileDescriptor());
            socketService.running = true;
            AppLogger.info(socketService.context.getString(R.string.socket_listening_log));
            listening = true;
        } catch (Exception e) {
            AppLogger.error(socketService.context.getString(R.string.socket_listen_error_log) + e.getMessage());
            listening = false;
        }
        if (listening) {
            // The management thread starts before the dp thread.
            managementThread = new Thread(rttService.managementService);
            managementThread.setName("localSocket");
            managementThread.start();
            rttService.dpLauncher = new DpLauncher(rttService, hostProvider);
            dpThread = new Thread(rttService.dpLauncher);
            dpThread.setName("dp");
            dpThread.start();

            // The heartbeat thread is created and named here but not started.
            HeartbeatTask hbRunnable = new HeartbeatTask(hostProvider, rttService.getApplicationContext());
            rttService.heartbeatThread = new Thread(hbRunnable);
            rttService.heartbeatThread.setName("heartbeat");

            // Register network change receiver to monitor network status changes
            rttService.netChangeReceiver = new NetChangeReceiver(rttService.dpLauncher);
            IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            rttService.registerReceiver(rttService.netChangeReceiver, intentFilter);
            started = true;
        }
        // started stays false only when listening failed, and the service is then marked
        // DISCONNECTION.
        if (!started) {
            rttService.setConnStatus(ConnStatus.DISCONNECTION);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Drops the service reference without stopping its threads. bound is left as it was.
        connected = false;
        rttService = null;
        AppLogger.info(context.getString(R.string.service_disconnected_log));
    }
}
