/*
 * Checks network reachability by starting one thread per ping host and per probe URL, with all of
 * them sharing a countdown latch and synchronized result lists. It waits up to 20 seconds, then
 * reports true if any ping or probe recorded success. Ping log lines are written to
 * diagnosis/ping.log under the app's external files directory.
 */
package app.auth;

import android.content.Context;
import android.util.Pair;

import app.controller.dns.PingTask;
import app.controller.dns.UrlCheckTask;

import com.dalraria.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PingDiagnosis {
    // Diagnosis targets; a run points them elsewhere (stubs.host.Host: this machine)
    public static String[] pingHosts = { "baidu.com", "8.8.8.8", "223.5.5.5" };
    /**
     * Both arrays are public and read when runDiagnosis starts; the latch is sized to their
     * combined length.
     */
    public static String[] probeUrls = { "https://www.baidu.com:443", "http://www.taobao.com:80", "https://www.bing.com:443" };

    public static boolean runDiagnosis(Context context)
    {
        // Synchronized because the task threads append to these lists concurrently.
        final List<Pair<Boolean, String>> pingResults = Collections.synchronizedList(new ArrayList<Pair<Boolean, String>>());
        final List<Boolean> probeResults = Collections.synchronizedList(new ArrayList<Boolean>());
        // The wait ends early only once the count reaches zero, that is, after as many countdowns
        // as there are tasks.
        final CountDownLatch count = new CountDownLatch(probeUrls.length + pingHosts.length);
        StringBuilder pingLogStringBuilder = new StringBuilder();

        for (String pingHost : pingHosts) {
            PingTask pingTask = new PingTask(pingHost, count, pingResults);
            new Thread(pingTask).start();
        }
        for (String probeUrl : probeUrls) {
            UrlCheckTask urlCheckTask = new UrlCheckTask(probeUrl, count, probeResults);
            new Thread(urlCheckTask).start();
        }

        try {
            // Wait for all threads to finish or 20 seconds, whichever occurs first.
            count.await(20 * 1000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Continue with whatever results have arrived.
        }

        // Check the result of all made network requests, and see if any succeeded.
        boolean hasNetworkActivity = false;
        // Tasks still running after a timeout may keep appending, so each loop iterates over a
        // copy. This loop has no break because every ping line is logged.
        for (Pair<Boolean, String> pair : new ArrayList<>(pingResults)) {
            if (pair.first) {
                hasNetworkActivity = true;
            }
            pingLogStringBuilder.append(pair.second).append("\n");
        }
        for (Boolean probeResult : new ArrayList<>(probeResults)) {
            // A single success is enough, so the loop stops at the first one.
            if (probeResult) {
                hasNetworkActivity = true;
                break;
            }
        }

        // Write the log of pings to a file.
        File pingLogFile = new File(context.getExternalFilesDir(null) + "/diagnosis/ping.log");
        // The log is rebuilt each run; if the delete fails, the file still exists, createNewFile
        // is skipped, and nothing is written. createNewFile also throws IOException when the
        // diagnosis directory does not exist.
        if (pingLogFile.exists()) {
            if (!pingLogFile.delete()) {
                AppLogger.error(context.getString(R.string.msg_error));
            }
        }
        boolean isFileCreated = false;
        if (!pingLogFile.exists()) {
            try {
                isFileCreated = pingLogFile.createNewFile();
            }
            catch (IOException e) {
                AppLogger.error(e.getMessage());
            }
        }
        // Writing happens only when this run created the file.
        if (isFileCreated) {
            try (OutputStream outputStream = new FileOutputStream(pingLogFile)) {
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
                Writer writer = new BufferedWriter(outputStreamWriter);
                writer.write(pingLogStringBuilder.toString());
                writer.flush();
                writer.close();
            }
            catch (IOException e) {
                AppLogger.error(e.getMessage());
            }
        }

        // The result does not depend on whether the log was written.
        return hasNetworkActivity;
    }
}
