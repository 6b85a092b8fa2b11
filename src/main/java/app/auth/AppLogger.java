/*
 * Writes timestamped, level-tagged lines to logcat and to an append-mode text file, keeps
 * non-debug lines in memory, and reads or trims them by date. init sets the file paths and must
 * run before the file-based methods. Every level method goes through withTimestamp and
 * appendToFile. isRecentLine parses the leading date back out, and trimLogFile, readLogEntries and
 * getBufferedLines use it to keep only recent lines. dumpLogcat and copyUiLog write diagnosis
 * files in a folder beside the main log.
 */
package app.auth;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.ui.FeatureFlags;
import app.util.StringUtils;

public class AppLogger {
  private static final String APP_TAG = "dalraria";
  /**
   * Filled by info, notice, warn and error but not debug; the synchronized wrapper serializes
   * concurrent adds, and only init clears it.
   */
  public static final List<String> recentLines = Collections.synchronizedList(new ArrayList<>());
  public static String logFile;
  public static String uiLogFile;
  public static String logcatFile;
  public static SimpleDateFormat chineseDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINESE);
  public static SimpleDateFormat usDateFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss", Locale.US);

  /**
   * SimpleDateFormat keeps mutable state, and both formatters are shared statics, so formatting is
   * synchronized.
   */
  public static synchronized String withTimestamp(String msg) {
    Date date = new Date(System.currentTimeMillis());
    if (FeatureFlags.useUsDateFormat)
      return usDateFormat.format(date) + " " + msg;

    return chineseDateFormat.format(date) + " " + msg;
  }

  public static void trimLogFile() {
    List<String> list = new LinkedList<>();
    if (logFile == null) return;
    File file = new File(logFile);
    if (!file.exists() || file.isDirectory() || !file.canRead()) {
      return;
    }

    boolean recent = false, old = false;
    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = br.readLine()) != null) {
        // Classification stops at the first line dated within 60 days. For example, lines dated
        // 90, 80 and 2 days ago set old twice and then recent, so the 2-day line and everything
        // after it are kept.
        if (!recent) {
          if (isRecentLine(line, 60))
            recent = true;
          else old = true;
        }
        if (recent && old) list.add(line);
      }
    } catch (IOException e) {
      error(StringUtils.newStringBuilder("Failed to read log file: ").append(e.getMessage()).toString());
    }

    // If the first line is already recent, old stays false, nothing was collected and the file is
    // left untouched.
    if (old) {
      //Remove old file
      if (!file.delete()) {
        warn("Cannot clear log");
        return;
      }

      //Append new lines
      try {
        Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
        BufferedWriter bw = new BufferedWriter(writer);
        for (String s : list) {
          bw.write(s);
          bw.newLine();
        }
        bw.close();
        writer.close();
      } catch (IOException ignored) {
      }
    }
  }

  public static void copyUiLog() {
    // Overwrites the UI log with a byte-for-byte copy of the current log file; read or write
    // failures are logged, not thrown.
    File logFileTmp = new File(logFile);
    File uiLogFileTmp = new File(uiLogFile);

    try (InputStream in = new FileInputStream(logFileTmp);
         OutputStream out = new FileOutputStream(uiLogFileTmp)) {

      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0) {
        out.write(buf, 0, len);
      }
    } catch (IOException e) {
      error(StringUtils.newStringBuilder("Copy UI log: ").append(e.getMessage()).toString());
    }
  }

  /**
   * Debug lines go to logcat and to the file but not to recentLines, so getBufferedLines never
   * returns them.
   */
  public static void debug(String msg) {
    if (TextUtils.isEmpty(msg)) return;

    msg = withTimestamp("[DEBUG] " + msg);
    Log.d(APP_TAG, msg);
    appendToFile(msg);
  }

  public static void error(String msg) {
    if (TextUtils.isEmpty(msg)) return;

    msg = withTimestamp("[ERROR] " + msg);
    Log.e(APP_TAG, msg);
    recentLines.add(msg);
    appendToFile(msg);
  }

  /**
   * Returns lines from the first one dated within 15 days onward, filtered to INFO, ERROR, WARN
   * and NOTICE tags; a missing or unreadable file gives an empty list.
   */
  public static List<String> readLogEntries() {
    List<String> list = new LinkedList<>();
    File file = new File(logFile);
    if (!file.exists() || file.isDirectory() || !file.canRead()) {
      return list;
    }

    boolean recent = false;
    try (BufferedReader br = new BufferedReader(new FileReader(file))) {
      String line;
      while ((line = br.readLine()) != null) {
        if (!recent && isRecentLine(line, 15))
          recent = true;
        if (recent && (line.contains("[INFO]") || line.contains("[ERROR]") || line.contains("[WARN]") || line.contains("[NOTICE]"))) {
          list.add(line);
        }
      }
    } catch (IOException e) {
      error(StringUtils.newStringBuilder("Failed to read log file: ").append(e.getMessage()).toString());
    }
    return list;
  }

  public static List<String> getBufferedLines() {
    boolean recent = false;
    // Copying the synchronized list first lets the loop read a fixed snapshot while other callers
    // keep adding.
    List<String> recentLinesTmp = new LinkedList<>(recentLines);
    List<String> list = new LinkedList<>();
    for (int i = 0; i < recentLinesTmp.size(); i++) {
      if (recent)
        list.add(recentLinesTmp.get(i));
      else if (isRecentLine(recentLinesTmp.get(i), 15)) {
        list.add(recentLinesTmp.get(i));
        recent = true;
      }
    }
    return list;
  }

  public static void info(String msg) {
    if (TextUtils.isEmpty(msg)) return;

    msg = withTimestamp("[INFO] " + msg);
    Log.i(APP_TAG, msg);
    recentLines.add(msg);
    appendToFile(msg);
  }

  public static void init(Context context) {
    logFile = context.getExternalFilesDir(null) + "/log.text";
    logcatFile = context.getExternalFilesDir(null) + "/diagnosis/logcat.log";
    uiLogFile = context.getExternalFilesDir(null) + "/diagnosis/ui.log";
    recentLines.clear();
  }

  public static void notice(String msg) {
    if (TextUtils.isEmpty(msg)) return;

    msg = withTimestamp("[NOTICE] " + msg);
    Log.w(APP_TAG, msg);
    recentLines.add(msg);
    appendToFile(msg);
  }

  /**
   * Takes the text before the first space as the date, splits it on dashes and reads the fields in
   * the order set by FeatureFlags.useUsDateFormat. A line written under the other setting fails
   * the range check: "2024-05-10" read as US gives month 2024.
   */
  public static boolean isRecentLine(String line, int days) {
    if (line == null || line.isEmpty()) return false;
    int spaceIndex = line.indexOf(" ");
    if (spaceIndex == -1) return false;
    String datePart = line.substring(0, spaceIndex).trim();
    if (datePart.isEmpty()) return false;
    String[] parts = datePart.split("-");
    if (parts.length != 3) {
      return false;
    }
    int month, day, year;
    if (FeatureFlags.useUsDateFormat) {
      month = Integer.parseInt(parts[0]);
      day = Integer.parseInt(parts[1]);
      year = Integer.parseInt(parts[2]);
    } else {
      year = Integer.parseInt(parts[0]);
      month = Integer.parseInt(parts[1]);
      day = Integer.parseInt(parts[2]);
    }

    if (year < 2021 || month <= 0 || month > 12 || day <= 0 || day > 31)
      return false;
    Calendar lineDate = Calendar.getInstance();
    // set changes only the date fields, so lineDate keeps the current time of day and is compared
    // with a limit taken from the same moment.
    lineDate.set(year, month - 1, day);
    Calendar limit = Calendar.getInstance();
    limit.add(Calendar.DAY_OF_MONTH, -days);

    // With days 15, a line dated 15 days ago lands at about the limit and counts as not recent,
    // while one from 14 days ago passes.
    return lineDate.after(limit);
  }

  public static void dumpLogcat() {

    try {
      File file = new File(logcatFile);

      // The old dump is removed and an empty file is created before logcat runs, so a failure or
      // timeout below leaves an empty file rather than stale output.
      if (file.exists()) {// delete old files
        if (!file.delete())
          warn("Can not clear logcat log");
      }
      if (!file.exists()) {
        boolean createFile = file.createNewFile();
        if (!createFile) {
          error("Can not create logcat file");
          return;
        }
      }

      // Runs logcat -d, which dumps the current buffer and exits, then reads all of standard
      // output before standard error into one string. Exceptions inside are logged, and whatever
      // was read so far is returned.
      Callable<String> task = () -> {
        Process process;
        StringBuilder sb = new StringBuilder();
        try {
          debug("Before call logcat");
          process = Runtime.getRuntime().exec("logcat -d");
          debug("After call logcat");
          String line;
          InputStream err = process.getErrorStream();
          InputStreamReader isrIn = new InputStreamReader(process.getInputStream());
          InputStreamReader isrErr = new InputStreamReader(err);
          BufferedReader brErr = new BufferedReader(isrErr);
          BufferedReader brIn = new BufferedReader(isrIn);

          while ((line = brIn.readLine()) != null) {
            sb.append(line).append("\n");
          }
          while ((line = brErr.readLine()) != null) {
            sb.append(line).append("\n");
          }
          brErr.close();
          brIn.close();
        } catch (Exception e) {
          error(e.getMessage());
        }
        return sb.toString();
      };

      // One worker plus shutdown lets the submitted task finish while accepting no more; get waits
      // at most 60 seconds for its result.
      ExecutorService executor = Executors.newFixedThreadPool(1);
      Future<String> result = executor.submit(task);
      executor.shutdown();
      debug("Waiting to get system logs");
      String logcat = result.get(60, TimeUnit.SECONDS);
      debug("Completed obtaining system logs");

      // store new system log to file
      Writer writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8));
      writer.write(logcat);
      writer.flush();
      writer.close();
    } catch (IOException | ExecutionException | InterruptedException | TimeoutException e) {
      debug("Get system log timeout");
      error(e.getMessage());
    }
  }

  public static void warn(String msg) {
    if (TextUtils.isEmpty(msg)) return;

    msg = withTimestamp("[WARN] " + msg);
    Log.w(APP_TAG, msg);
    recentLines.add(msg);
    appendToFile(msg);
  }

  /**
   * Opens the file in append mode for each line and closes it again; IOExceptions are dropped
   * silently.
   */
  public static void appendToFile(String line) {
    try {
      Writer writer = new OutputStreamWriter(new FileOutputStream(logFile, true), StandardCharsets.UTF_8);
      BufferedWriter bw = new BufferedWriter(writer);
      bw.write(line);
      bw.newLine();
      bw.close();
      writer.close();
    } catch (IOException ignored) {
    }
  }
}
