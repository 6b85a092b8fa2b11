/*
 * Starts a native dp executable as a child process and keeps the calling thread occupied until
 * that process's output ends. run collects the device DNS servers and the stored token and serial,
 * picks the binary by Android API level, and builds a space-separated argument string. Before
 * launching, it reorders the DNS list through getAvailDnsServers, which starts parallel lookup
 * threads and waits about two seconds, and then calls onDnsReady on the service. notifyStatus
 * delivers status codes to the host's Handler, and dpMode keeps the value last passed with -m.
 */
package app.controller.dns;

import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import app.controller.service.ServiceHostProvider;
import app.auth.AppLogger;
import app.auth.DnsResolver;
import app.common.PrefsUtil;

import com.dalraria.R;
import com.dalraria.entity.FilterConfig;
import com.dalraria.enums.MessageValue;
import com.dalraria.service.RttService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DpLauncher implements Runnable {

    /**
     * Stays 0 until run reads the MTU setting and stores it here.
     */
    public int dpMode = 0;
    public final RttService service;
    public final ServiceHostProvider statusSource;

    public DpLauncher(RttService service, ServiceHostProvider statusSource) {
        this.service = service;
        this.statusSource = statusSource;
    }

    // Probes each DNS server and returns them with the reachable ones first
    public final String getAvailDnsServers(String dnsServers) {
        // Each probe picks one of these domains at random, so repeated calls may test different
        // names.
        String[] probeDomains = {"www.java.com", "www.bing.com", "pool.ntp.org", "www.bing.com","www.office.com","www.weather.com","www.whois.com","www.github.com","www.apache.org"};
        String[] servers = dnsServers.split(",");
        // split drops trailing empty strings, so only input made entirely of commas gives zero
        // entries and comes back unchanged; an empty string still yields one empty entry.
        if (servers.length == 0) {
            return dnsServers;
        }
        ArrayList<String> availServerArr = new ArrayList<>();
        ArrayList<String> unavailServerArr = new ArrayList<>();
        ConcurrentHashMap<String, Boolean> resultMap = new ConcurrentHashMap<>();
        ArrayList<Thread> threads = new ArrayList<>();
        // Only lookups for the first server receive this latch; whether it opens within 2000 ms
        // alone decides that server, while the others are read from resultMap.
        CountDownLatch firstServerLatch = new CountDownLatch(1);
        Random random = new Random();
        int tryCount = 3;
        // Three lookup threads start per server, so five servers start fifteen threads. Each
        // server is put in resultMap as false before its threads start, so a server that no task
        // marks stays unavailable.
        for (int i = 0; i < servers.length; i++) {
            resultMap.put(servers[i], false);
            for (int j = 0; j < tryCount; j++) {
                int randomIndex = random.nextInt(8);
                String domain = probeDomains[randomIndex];
                String server = servers[i];
                Runnable runnable;
                if (i == 0) {
                    runnable = new DnsLookupTask(domain, server, firstServerLatch, resultMap);
                } else {
                    runnable = new DnsLookupTask(domain, server, null, resultMap);
                }
                Thread thread = new Thread(runnable);
                thread.start();
                threads.add(thread);
            }
        }
        try {
            // The deadline is fixed before the latch wait, so the latch wait and all the joins
            // share one 2000 ms budget instead of each getting its own.
            long end = System.currentTimeMillis() + 2000L;
            boolean result = firstServerLatch.await(2000L, TimeUnit.MILLISECONDS);
            if (result) {
                availServerArr.add(servers[0]);
            } else {
                unavailServerArr.add(servers[0]);
            }
            // the other servers get the same time to answer
            for (Thread thread : threads) {
                // Math.max keeps the timeout at 1 ms or more, because join(0) would wait without
                // limit for a lookup that never finishes.
                thread.join(Math.max(1L, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            AppLogger.error("getAvailDnsServer" + e.getMessage());
        }
        // Starts at index 1 because the first server was already classified by the latch.
        for (int i = 1; i < servers.length; i++) {
            String server = servers[i];
            boolean available = resultMap.get(server);
            if (available) {
                availServerArr.add(server);
            } else {
                unavailServerArr.add(server);
            }
        }
        // ALL_DNS_FAIL is sent only when every listed server landed in the unavailable list, for
        // example both entries of "a,b".
        if (!unavailServerArr.isEmpty() && unavailServerArr.size() == servers.length) {
            notifyStatus(MessageValue.ALL_DNS_FAIL);
        }
        // Available servers keep their input order and come first, followed by the unavailable
        // ones; with "a,b,c" where only c answers, the result is "c,a,b".
        availServerArr.addAll(unavailServerArr);
        StringBuilder resStr = new StringBuilder();
        for (String av : availServerArr) {
            resStr.append(av).append(",");
        }
        String result;
        // Removes the comma appended after the last entry.
        if (resStr.charAt(resStr.length() - 1) == ',') {
            result = resStr.substring(0, resStr.length() - 1);
        } else {
            result = resStr.toString();
        }
        AppLogger.info(service.getString(R.string.dns_available_log, result));
        return result;
    }

    /**
     * Posts a Message whose what is the enum's value and whose obj is an empty string; it does
     * nothing when there is no provider or no Handler.
     */
    public void notifyStatus(MessageValue value) {
        if (statusSource != null) {
            Handler handler = statusSource.getHandler();
            if (handler != null) {
                Message localMessage = new Message();
                localMessage.obj = "";
                localMessage.what = value.getValue();
                handler.sendMessage(localMessage);
            }
        }
    }

    @Override
    public void run() {
        try {
            AppLogger.info(service.getString(R.string.dp_start_log));
            String[] dnsServers = DnsResolver.getDnsServers(service.getApplicationContext());
            Map<String, String> params = PrefsUtil.getAuthInfo();
            String dpPath;
            String arguments = "";
            String token = "";
            // Token and serial default to empty strings when the stored auth info lacks them.
            if (params.containsKey("TOKEN")) {
                token = params.get("TOKEN");
            }
            String sn = "";
            if (params.containsKey("SN")) {
                sn = params.get("SN");
            }
            // From API 29 the binary is loaded from the native library directory, and above API 33
            // libdp64.so is preferred if the file exists. Older versions run a file named dp in
            // the app's files directory.
            if (Build.VERSION.SDK_INT >= 29) {
                ApplicationInfo appInfo = service.getApplicationInfo();
                if (Build.VERSION.SDK_INT > 33) {
                    dpPath = appInfo.nativeLibraryDir + "/libdp64.so";
                    File file = new File(dpPath);
                    if (!file.exists()) {
                        AppLogger.debug("Use 32bit dp");
                        dpPath = appInfo.nativeLibraryDir + "/libdp.so";
                    }
                } else {
                    dpPath = appInfo.nativeLibraryDir + "/libdp.so";
                }
            } else {
                dpPath = service.getFilesDir().getAbsolutePath() + "/dp";
            }
            // Each fragment starts with a space so it separates cleanly from dpPath and from the
            // fragment before it.
            arguments += " -p " + service.getFilesDir().getAbsolutePath();
            arguments += " -t Dp";
            // Because the command is later split on whitespace, an empty token leaves -T without a
            // value of its own.
            arguments += " -T " + token + " -S " + sn;
            String dnsList = "";
            // Joins the servers with commas, so {"a","b"} becomes "a,b".
            for (String dnsServer : dnsServers) {
                dnsList += dnsServer + ",";
            }
            if (dnsList.endsWith(",")) {
                dnsList = dnsList.substring(0, dnsList.length() - 1);
            }
            dpMode = PrefsUtil.getNetworkMtu(service.getApplicationContext(), true);
            arguments += " -m " + dpMode;
            AppLogger.info(service.getString(R.string.dns_servers_log, dnsList));
            // This blocks for up to about two seconds while the probes run.
            String avail = getAvailDnsServers(dnsList);
            if (service != null)
                service.onDnsReady();
            arguments += " -r " + avail;
            FilterConfig config = statusSource.getFilterConfig();
            List<String> appNames = config.getAppBlackList();
            // With list mode -1, -d is left out when this app's own package appears in the list.
            // In every other mode -d is always added.
            boolean blackListMode = config.getAppListMode() == -1;
            boolean shouldAdd = true;
            if (blackListMode) {
                String pkgName = statusSource.getPackageName();
                for (String n : appNames) {
                    if (n != null && n.equals(pkgName)) {
                        shouldAdd = false;
                        break;
                    }
                }
            }
            if (shouldAdd) {
                arguments += " -d ";
            }
            String cmd = dpPath + arguments;
            // Keep the token out of the log
            AppLogger.debug(token == null || token.isEmpty() ? cmd : cmd.replace(token, "***"));

            // The command is split on whitespace into separate arguments and run without a shell,
            // so no argument can contain a space.
            Process process = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
            // standard error is merged into this stream
            InputStreamReader stdInput = new InputStreamReader(process.getInputStream());
            BufferedReader stdout = new BufferedReader(stdInput);
            String lines;
            // readLine blocks until dp closes its output, so this thread lives as long as the
            // child process. Every line is logged at error level.
            while ((lines = stdout.readLine()) != null) {
                AppLogger.error(lines);
            }
            AppLogger.info(service.getString(R.string.dp_exit_log));
            process.waitFor();
            stdout.close();
        } catch (Exception e) {
            // Any failure, such as a missing binary, is only logged, and the thread then ends.
            AppLogger.error(e.getMessage());
        }
    }

}
