/*
 * Runs the system ping for one host, records whether it succeeded with its full output, and always
 * counts down the latch so a waiter is released even after an error.
 */
package app.controller.dns;

import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Diagnosis: pings one host and adds (answered, ping output) to the results. */
public class PingTask implements Runnable {

    public final String host;
    public final CountDownLatch latch;
    public final List<Pair<Boolean, String>> results;

    public PingTask(String host, CountDownLatch latch, List<Pair<Boolean, String>> results) {
        this.host = host;
        this.latch = latch;
        this.results = results;
    }

    @Override
    public void run() {
        StringBuilder log = new StringBuilder("ping ").append(host).append("\n");
        boolean success = false;
        Process process = null;
        try {
            // Three echo requests with a 2 second reply wait; stderr is merged so error text lands
            // in the log and cannot fill an unread pipe.
            process = new ProcessBuilder("ping", "-c", "3", "-W", "2", host).redirectErrorStream(true).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                log.append(line).append("\n");
            }
            // Exit status 0 means at least one reply came back.
            success = process.waitFor() == 0;
        } catch (IOException | InterruptedException e) {
            log.append(e.getMessage());
        } finally {
            if (process != null) {
                process.destroy();
            }
            // Added even on failure, so each task adds exactly one entry before counting down.
            results.add(new Pair<>(success, log.toString()));
            latch.countDown();
        }
    }
}
