/*
 * Reacts to connectivity broadcasts for a tunnel managed by DpLauncher. Each event updates
 * NetworkHelper's cached network type and VPN flag and logs a change of network type. While a
 * network is up and the tunnel status is CONNECTION, it compares the system DNS servers with the
 * cached list and the stored MTU with the tunnel's dpMode. A differing value starts a background
 * thread that runs the dp binary with a -D option, and a failed DNS reset reports INVALID_TOKEN to
 * the tunnel.
 */
package com.dalraria;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import app.controller.dns.DpLauncher;
import app.auth.AppLogger;
import app.auth.DnsResolver;
import app.auth.NetworkHelper;
import app.util.StringUtils;

import com.dalraria.enums.ConnStatus;
import com.dalraria.enums.MessageValue;
import com.dalraria.enums.NetworkType;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

import app.common.PrefsUtil;

public class NetChangeReceiver extends BroadcastReceiver {
    /**
     * Supplies the connection status, dp mode, service and status reporting used on each event.
     */
    public final DpLauncher tunnel;

    /**
     * 创建 net change 接收者
     *
     * @param tunnel tunnel
     */
    public NetChangeReceiver(DpLauncher tunnel) {
        this.tunnel = tunnel;
    }

    /**
     * 接收
     *
     * @param context 上下文
     * @param intent  意图
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        // Any other action, or a null one, is ignored.
        if (intent.getAction() != null && intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {
            // networkType is read before cachedType is overwritten with detectNetworkType's
            // result, and the two are compared below to decide whether to log a transition.
            NetworkType networkType = NetworkHelper.getNetworkType(context);
            NetworkHelper.cachedType = NetworkHelper.detectNetworkType(context);
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo =
                        connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
                if (activeNetworkInfo != null) {
                    // cacheEnabled is left untouched when no VPN network info is returned.
                    NetworkHelper.cacheEnabled = activeNetworkInfo.isConnectedOrConnecting();
                }
            }
            // A null or unchanged cachedType logs nothing; a change logs wifi, mobile or lost
            // connection.
            boolean isStatusChange = NetworkHelper.cachedType != null && NetworkHelper.cachedType != networkType;
            if (isStatusChange) {
                if (NetworkHelper.cachedType == NetworkType.WIFI) {
                    AppLogger.info(context.getString(R.string.connected_to_wifi_network_msg));
                } else if (NetworkHelper.cachedType == NetworkType.MOBILE) {
                    AppLogger.info(context.getString(R.string.connected_to_mobile_network_msg));
                } else if (NetworkHelper.cachedType == NetworkType.NONE) {
                    AppLogger.info(context.getString(R.string.lost_network_connection_msg));
                }
            }
            // Read again for the early returns: nothing more happens without a network or while
            // the tunnel is not in CONNECTION status.
            networkType = NetworkHelper.getNetworkType(context);
            if (networkType == null) return;
            if (networkType == NetworkType.NONE) return;
            if (!ConnStatus.CONNECTION.equals(tunnel.statusSource.getConnStatus())) return;
            String[] cachedDnsServers = DnsResolver.cachedDnsServers;
            String[] dnsServers = DnsResolver.getDnsServers(context);
            String dnsServersStr = "";
            for (String dnsServer : dnsServers) {
                dnsServersStr = StringUtils.concat(dnsServersStr, dnsServer, ",");
            }
            // Once any server has been added the joined string can end with a comma, which is cut
            // so the log and relay argument carry a plain comma-separated list.
            if (dnsServersStr.endsWith(",")) {
                dnsServersStr = dnsServersStr.substring(0, dnsServersStr.length() - 1);
            }
            // A reset runs only when a previous list exists and differs element by element from
            // the current one; with no cached list no reset starts.
            if (cachedDnsServers != null && !Arrays.equals(cachedDnsServers, dnsServers)) {
                // 输出 Reset dns 的日志
                AppLogger.info(context.getString(R.string.reset_dns_log_msg, dnsServersStr));
                if (tunnel != null) {
                    final String relayServers = dnsServersStr;
                    // Process launch, the 3-second wait and the blocking reads run on a new thread
                    // so they stay off the thread that delivers the broadcast.
                    new Thread() {
                        public void run() {
                            // 重置 dp 的 DNS 中继，失败时发送 INVALID_TOKEN
                            DpLauncher launcher = tunnel;
                            boolean success = false;
                            try {
                                // API 29 and later run the binary from the native library
                                // directory; older releases run dp from the app files directory.
                                String dpPath = Build.VERSION.SDK_INT >= 29
                                        ? context.getApplicationInfo().nativeLibraryDir + "/libdp.so"
                                        : context.getFilesDir().getAbsolutePath() + "/dp";
                                // The relay list comes from getAvailDnsServers, and onDnsReady is
                                // called on the service, when present, before dp runs.
                                String dnsRelay = launcher.getAvailDnsServers(relayServers);
                                if (launcher.service != null) {
                                    launcher.service.onDnsReady();
                                }
                                String args = " -D dnsRelay=" + dnsRelay;
                                // The loop body runs once, so a single zero exit code decides
                                // success.
                                for (int attempt = 1; attempt <= 1; attempt++) {
                                    Thread.sleep(3000L);
                                    Process process = Runtime.getRuntime().exec(dpPath + args);
                                    BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                                    BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                    String line;
                                    // Standard output is read to its end before standard error,
                                    // and both are logged at error level.
                                    while ((line = outputReader.readLine()) != null) {
                                        AppLogger.error(line);
                                    }
                                    while ((line = errorReader.readLine()) != null) {
                                        AppLogger.error(line);
                                    }
                                    process.waitFor();
                                    // A non-zero exit code, or any exception, leaves success false
                                    // and sends INVALID_TOKEN.
                                    success = process.exitValue() == 0;
                                    process.destroy();
                                    if (success) {
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                AppLogger.error("Reset DNS exception:" + e.getMessage());
                            }
                            if (!success) {
                                tunnel.notifyStatus(MessageValue.INVALID_TOKEN);
                            }
                        }
                    }.start();
                }
            }
            if (tunnel != null) {
                // dpMode 0 skips the MTU step.
                if (tunnel.dpMode == 0) return;
                final int mtu = PrefsUtil.getNetworkMtu(context, false);
                // Example: dpMode 1400 with a stored MTU of 1500 starts a thread that sets dpMode
                // to 1500 and runs dp with " -D mtu=1500"; equal values start nothing.
                if (tunnel.dpMode != mtu)
                    new Thread() {
                        public void run() {
                            // 重置 dp 的 MTU
                            DpLauncher launcher = tunnel;
                            AppLogger.info(launcher.service.getString(R.string.reset_mtu_log_msg));
                            try {
                                String dpPath = Build.VERSION.SDK_INT >= 29
                                        ? context.getApplicationInfo().nativeLibraryDir + "/libdp.so"
                                        : context.getFilesDir().getAbsolutePath() + "/dp";
                                // dpMode takes the new value before dp runs and keeps it whether
                                // or not the run succeeds.
                                launcher.dpMode = mtu;
                                String args = " -D mtu=" + launcher.dpMode;
                                Thread.sleep(3000L);
                                Process process = Runtime.getRuntime().exec(dpPath + args);
                                BufferedReader errorReader = new BufferedReader(new InputStreamReader(process.getErrorStream()));
                                BufferedReader outputReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                                String line;
                                while ((line = outputReader.readLine()) != null) {
                                    AppLogger.error(line);
                                }
                                while ((line = errorReader.readLine()) != null) {
                                    AppLogger.error(line);
                                }
                                // Unlike the DNS reset, no exit code is read here; only exceptions
                                // are logged.
                                process.waitFor();
                                process.destroy();
                            } catch (Exception e) {
                                AppLogger.error("Reset MTU exception:" + e.getMessage());
                            }
                        }
                    }.start();
            }
        }
    }
}
