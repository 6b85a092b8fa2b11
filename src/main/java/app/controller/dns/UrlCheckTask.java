/*
 * Probes one URL with 5 second connect and read timeouts, records a single success flag and always
 * counts down the latch.
 */
package app.controller.dns;

import app.auth.AppLogger;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Diagnosis: opens one URL and adds whether any HTTP answer came back to the results. */
public class UrlCheckTask implements Runnable {

    public final String url;
    public final CountDownLatch latch;
    public final List<Boolean> results;

    public UrlCheckTask(String url, CountDownLatch latch, List<Boolean> results) {
        this.url = url;
        this.latch = latch;
        this.results = results;
    }

    @Override
    public void run() {
        boolean success = false;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            // Any status, even 404 or 500, counts as reached; getResponseCode gives -1 for a reply
            // that is not valid HTTP, and timeouts or refused connections throw.
            success = connection.getResponseCode() > 0;
        } catch (IOException e) {
            AppLogger.debug("probe " + url + ": " + e.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // One entry per task, added before the countdown so the waiter sees it.
            results.add(success);
            latch.countDown();
        }
    }
}
