/*
 * Finds the device's IPv4 DNS servers by trying up to three sources in turn, then falling back to
 * a fixed default list. Below API 26 it first reads the net.dns1 to net.dns4 system properties
 * through reflection. On API 26 and above, or when that finds nothing, it collects DNS servers
 * from connected non-VPN networks, preferring networks that have a default route. Failing that, it
 * parses getprop output. Each stage writes into the shared static cachedDnsServers, and the first
 * non-empty result is returned.
 */
package app.auth;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.os.Build;

import com.dalraria.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

public class DnsResolver {

    /**
     * Holds only the result of the latest call. getDnsServers clears and rebuilds it every time
     * rather than reading it back.
     */
    public static String[] cachedDnsServers = null;

    /**
     * Returned when every source comes up empty, so callers never receive null or an empty array.
     */
    public static final String[] DEFAULT_DNS_SERVERS = new String[]{"114.114.114.114"};

    public static String[] getDnsServers(Context context) {
        // Any earlier value is dropped here, and the first stage below reassigns the field anyway,
        // so every call recomputes.
        if (null != cachedDnsServers && 0 != cachedDnsServers.length) {
            cachedDnsServers = null;
        }

        // From API 26 the reflective property read is skipped, and the search starts with
        // ConnectivityManager.
        if (Build.VERSION.SDK_INT >= 26) {
            cachedDnsServers = null;
        } else {
            List<String> dnsList = new ArrayList<>();
            try {
                // SystemProperties is a hidden platform class reached through reflection. Any
                // failure is logged and treated as no result.
                Class<?> sysProps = Class.forName("android.os.SystemProperties");
                Method getString = sysProps.getMethod("get", String.class);
                String[] dnsNames = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
                for (String dnsName : dnsNames) {
                    String dns = (String) getString.invoke(null, dnsName);
                    // Accepts four dot-separated digit runs, which excludes IPv6 and empty values.
                    // An address repeated across the four properties is kept once, in property
                    // order.
                    if (null != dns && dns.matches("^\\d+(\\.\\d+){3}$")) {
                        if (!dnsList.contains(dns)) {
                            dnsList.add(dns);
                        }
                    }
                }
                if (dnsList.size() > 0) {
                    cachedDnsServers = dnsList.toArray(new String[0]);
                } else {
                    cachedDnsServers = null;
                }
            } catch (Exception e) {
                AppLogger.error("GetDns:" + e.getMessage());
                cachedDnsServers = null;
            }
        }

        if (null != cachedDnsServers && cachedDnsServers.length > 0) {
            return cachedDnsServers;
        }  else {
            // Fall back to the DNS servers of the connected non-VPN networks
            List<String> dnsList = new ArrayList<>();
            List<String> testDnsList = new ArrayList<>();
            try {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                if (null != connectivityManager) {
                    Network[] allNetworks = connectivityManager.getAllNetworks();
                    for (Network network : allNetworks) {
                        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                        if (null != networkInfo && networkInfo.isConnected()) {
                            // VPN networks are skipped, so the servers collected belong to the
                            // underlying networks.
                            if (ConnectivityManager.TYPE_VPN != networkInfo.getType()) {
                                LinkProperties properties = connectivityManager.getLinkProperties(network);
                                if (null != properties) {
                                    List<InetAddress> dnsServers = properties.getDnsServers();
                                    boolean hasDefaultRoute = false;
                                    for (RouteInfo route : properties.getRoutes()) {
                                        if (route.isDefaultRoute()) {
                                            hasDefaultRoute = true;
                                            break;
                                        }
                                    }
                                    // Servers of networks with a default route go to dnsList and
                                    // the others to testDnsList. testDnsList is used only if no
                                    // default-route network offered any server.
                                    if (hasDefaultRoute) {
                                        for (InetAddress ipAddress : dnsServers) {
                                            String ip = ipAddress.getHostAddress();
                                            Pattern p = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$");
                                            if (p.matcher(ip).matches()) {
                                                dnsList.add(ip);
                                            }
                                        }
                                    } else {
                                        for (InetAddress ipAddress : dnsServers) {
                                            String ip = ipAddress.getHostAddress();
                                            Pattern p = Pattern.compile("^(([0-9]|[1-9][0-9]|1[0-9][0-9]|2[0-4][0-9]|25[0-5])(\\.(?!$)|$)){4}$");
                                            if (p.matcher(ip).matches()) {
                                                testDnsList.add(ip);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                if (dnsList.isEmpty()) {
                    dnsList.addAll(testDnsList);
                }

                if (dnsList.size() > 0) {
                    cachedDnsServers = dnsList.toArray(new String[0]);
                } else {
                    cachedDnsServers = null;
                }
            } catch (Exception e) {
                AppLogger.error("GetDns:" + e.getMessage());
                cachedDnsServers = null;
            }
        }

        if (null != cachedDnsServers && cachedDnsServers.length > 0) {
            return cachedDnsServers;
        } else { // Fall back to the DNS properties listed by getprop
            try {
                Set<String> DNS;
                String cmd = "getprop";
                // Last source: runs the getprop shell command and parses its full output.
                Process process = Runtime.getRuntime().exec(cmd);
                InputStream is = process.getInputStream();
                BufferedReader bis = new LineNumberReader(new InputStreamReader(is));
                DNS = parseDnsFromProperties(bis, context);
                bis.close();
                process.destroy();
                if (DNS.size() > 0) {
                    cachedDnsServers = DNS.toArray(new String[0]);
                } else {
                    cachedDnsServers = null;
                }
            } catch (Exception e) {
                AppLogger.error("GetDns: " + e.getMessage());
                cachedDnsServers = null;
            }
        }

        // A non-empty result from the last stage wins. Otherwise the default list is returned
        // without being cached.
        if (null != cachedDnsServers && cachedDnsServers.length > 0) {
            return cachedDnsServers;
        } else {
            return DEFAULT_DNS_SERVERS;
        }
    }

    /**
     * Reads getprop lines of the form [name]: [value] and keeps IPv4 addresses from properties
     * whose names end in .dns or .dns1 to .dns4. The returned set has no order and no duplicates.
     */
    public static Set<String> parseDnsFromProperties(BufferedReader in, Context context) throws IOException {
        Set<String> DNS = new HashSet<>(10);
        String line;
        while ((line = in.readLine()) != null) {
            int separator = line.indexOf("]: [");
            if (separator == -1) {
                continue;
            }
            String property = line.substring(1, separator);
            int valueStart = separator + 4;
            int valueEnd = line.length() - 1;
            // Only a line cut off right after the separator has its end before its start, and that
            // line is logged. An empty [] value gives equal indexes and is skipped silently below.
            if (valueEnd < valueStart) {
                AppLogger.error(context.getString(R.string.queryDnsNull) + line + "\"");
                continue;
            }
            String value = line.substring(valueStart, valueEnd);
            if (!value.isEmpty()) {
                if (property.endsWith(".dns") || property.endsWith(".dns1") || property.endsWith(".dns2") || property.endsWith(".dns3") || property.endsWith(".dns4")) {
                    // A host-name value would be resolved over the network. A failed lookup throws
                    // UnknownHostException, which ends the whole parse and makes the caller
                    // discard this stage.
                    InetAddress ip = InetAddress.getByName(value);
                    if (null == ip) {
                        continue;
                    }
                    String rawIp = ip.getHostAddress();
                    // IPv6 results are dropped by the same digit-only pattern used for the system
                    // properties.
                    if (rawIp == null || rawIp.length() == 0 || !rawIp.matches("^\\d+(\\.\\d+){3}$")) {
                        continue;
                    }
                    DNS.add(rawIp);
                }
            }
        }
        return DNS;
    }
}
