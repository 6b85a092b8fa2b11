/*
 * Resolves one domain through one given DNS server using dnsjava, and records per server whether
 * it answered. Several tasks can share one result map and latch: a success writes true under its
 * server key and counts the latch down, while a failure writes nothing.
 */
package app.controller.dns;

import app.util.StringUtils;
import app.auth.AppLogger;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.xbill.DNS.Cache;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;

public class DnsLookupTask implements Runnable {

    public final String domain;
    public final String server;
    /**
     * Optional and counted down only on success, so an await returns only once that many servers
     * have answered.
     */
    public final CountDownLatch latch;
    public final Map<String, Boolean> resultMap;

    public DnsLookupTask(String domain, String dnsServer, CountDownLatch latch, Map<String, Boolean> resultMap) {
        this.domain = domain;
        this.server = dnsServer;
        this.latch = latch;
        this.resultMap = resultMap;
    }

    @Override
    public void run() {
        String address = null;

        try {
            Lookup lookup = new Lookup(domain);
            Cache cache = null;
            // With a null cache, earlier answers from other lookups cannot satisfy this query.
            lookup.setCache(cache);
            SimpleResolver resolver = new SimpleResolver(server);
            lookup.setResolver(resolver);
            Record[] records = lookup.run();
            if (records != null && records.length > 0) {
                // Only the first record is used; for an A answer this is its address text.
                address = records[0].rdataToString();
            }
        } catch (TextParseException | NullPointerException | UnknownHostException ignored) {

        }
        // A missing or empty address, including after a caught exception, leaves this server
        // without an entry in the map.
        if (address != null && !address.isEmpty()) {
            String okMsg = StringUtils.newStringBuilder("Server: ").append(server).append(" Domain: ").append(domain).append(" OK ").append(address).toString();
            AppLogger.debug(okMsg);
            resultMap.put(server, true);
            if (latch != null) {
                latch.countDown();
            }
        } else {
            String failMsg = StringUtils.newStringBuilder("Server: ").append(server).append(" Domain: ").append(domain).append(" Failed").toString();
            AppLogger.debug(failMsg);
        }
    }

}
