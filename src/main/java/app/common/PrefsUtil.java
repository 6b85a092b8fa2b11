/*
 * Static helpers around one SharedPreferences store named "config", plus device, format, file and
 * diagnosis utilities. init must run before any preference accessor, because each of them reads
 * the prefs field. The diagnosis helpers drive a native dp binary through runDpCommand and keep
 * their files in a diagnosis folder under external storage: captures are moved there, logs written
 * there and the folder zipped for upload. createUpgradeDialog picks the dialog class from the
 * force flag.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.util.TypedValue;

import app.auth.AppLogger;
import app.controller.callback.RetryCallback;
import app.upgrade.dialog.MandatoryUpgradeDialog;
import app.upgrade.dialog.UpgradeDialog;
import app.upgrade.dialog.UpgradePromptDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrefsUtil {

    /**
     * Null until init runs; any accessor called before that throws NullPointerException.
     */
    private static SharedPreferences prefs;

    public static void init(Context context) {
        // Stores the application context's preferences, so no Activity is retained.
        prefs = context.getApplicationContext().getSharedPreferences("config", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String def) {
        return prefs.getString(key, def);
    }

    public static void putString(String key, String value) {
        // apply writes asynchronously; a read right after still sees the new value in memory.
        prefs.edit().putString(key, value).apply();
    }

    /**
     * All values go through one editor and one apply, so they land together.
     */
    public static void saveAll(Map<String, String> values) {
        SharedPreferences.Editor editor = prefs.edit();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        editor.apply();
    }

    /**
     * Copies every entry as text; a stored null becomes "null" and non-string values become their
     * String.valueOf form.
     */
    public static Map<String, String> getAuthInfo() {
        Map<String, String> map = new HashMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            map.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return map;
    }

    // OUTERAUTH: "0" local account, "1" OAuth2, "2" DingTalk
    public static boolean isThirdPartyLogin() {
        // A missing OUTERAUTH counts as "0", a local login.
        return !"0".equals(getString("OUTERAUTH", "0"));
    }

    // A logout drops the saved password so the login screen does not log in again;
    // the token is kept until the sign-out request has read it
    public static void setLogoutFlag(boolean clearToken) {
        putString("PASSWORD", "");
        if (clearToken) {
            putString("TOKEN", "");
        }
    }

    public static void setUploadRetry(boolean mobileUpload) {
        putString("IsMobileUpload", mobileUpload ? "1" : "0");
    }

    /**
     * ANDROID_ID, or "" when the system returns null.
     */
    public static String getSerialNumber(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * "" when the package info cannot be read or has no versionName.
     */
    public static String getVersionName(Context context) {
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            AppLogger.error(e.getMessage());
            return "";
        }
    }

    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // "" when telephony is unavailable or no SIM country is known.
        String iso = tm == null ? null : tm.getSimCountryIso();
        return iso == null ? "" : iso;
    }

    // MTU of the active network for the dp, 0 when unknown
    public static int getNetworkMtu(Context context, boolean log) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties lp = cm == null ? null : cm.getLinkProperties(cm.getActiveNetwork());
        // Below API 29 the result is always 0, since LinkProperties.getMtu exists only from that
        // level.
        int mtu = lp == null || Build.VERSION.SDK_INT < 29 ? 0 : lp.getMtu();
        if (log) {
            AppLogger.debug("network mtu: " + mtu);
        }
        return mtu;
    }

    public static String truncate(String text, int max) {
        // The result may reach max + 3 characters: "abcdef" with 3 gives "abc...".
        return text.length() > max ? text.substring(0, max) + "..." : text;
    }

    public static String md5(String text) {
        if (text == null) {
            return "";
        }
        try {
            StringBuilder sb = new StringBuilder();
            // Lowercase hex of the UTF-8 bytes, always 32 characters; null input or a digest error
            // gives "".
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            AppLogger.error(e.getMessage());
            return "";
        }
    }

    public static String safeMessage(String message) {
        return message == null ? "" : message;
    }

    public static String getUrlParam(String url, String name) {
        String value = Uri.parse(url).getQueryParameter(name);
        return value == null ? "" : value;
    }

    public static int dpToPx(Context context, int dp) {
        // Fractions are truncated by the int cast, not rounded.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    // {value, unit} of a speed in bytes per second
    public static String[] formatSpeed(double bytesPerSecond) {
        return scale(bytesPerSecond, "%.1f", "B/s", "KB/s", "MB/s", "GB/s");
    }

    public static String formatTraffic(double bytes) {
        String[] result = scale(bytes, "%.2f", "B", "KB", "MB", "GB");
        // Value and unit joined with no space: 1536 gives "1.50KB".
        return result[0] + result[1];
    }

    private static String[] scale(double value, String format, String... units) {
        int i = 0;
        // Divides by 1024 until the value drops below 1024 or the last unit is reached: 1536 gives
        // {"1.5", "KB/s"}, and anything beyond the last unit stays in it, e.g. 2048 GB/s.
        // Locale.US keeps "." as the decimal separator.
        while (value >= 1024 && i < units.length - 1) {
            value /= 1024;
            i++;
        }
        return new String[]{String.format(Locale.US, format, value), units[i]};
    }

    // "ip" or "ip:port" -> ip
    public static String parseAddress(String address) {
        int colon = address.lastIndexOf(':');
        // Splits only at a single colon that is not first, so "h:80" gives "h", while text with
        // several colons, such as "a::b", is returned whole.
        return colon > 0 && address.indexOf(':') == colon ? address.substring(0, colon) : address;
    }

    // Sends a control command to the dp; returns its exit code and output
    public static Pair<Integer, String> runDpCommand(String command, Context context) {
        // From API 29 the binary is loaded from the native library folder; below that, from the
        // app's files folder.
        String dpPath = Build.VERSION.SDK_INT >= 29
                ? context.getApplicationInfo().nativeLibraryDir + "/libdp.so"
                : context.getFilesDir().getAbsolutePath() + "/dp";
        StringBuilder out = new StringBuilder();
        try {
            // stderr is merged into stdout, so the returned text holds both.
            Process process = new ProcessBuilder(dpPath, "-D", command).redirectErrorStream(true).start();
            Reader reader = new InputStreamReader(process.getInputStream());
            char[] buf = new char[1024];
            int len;
            while ((len = reader.read(buf)) > 0) {
                out.append(buf, 0, len);
            }
            reader.close();
            // waitFor runs only after the output is fully read, so the process cannot block on a
            // full pipe.
            return new Pair<>(process.waitFor(), out.toString());
        } catch (Exception e) {
            AppLogger.error(command + ": " + e.getMessage());
            // Exit code -1 marks a launch or read failure; any output read before it is still
            // returned.
            return new Pair<>(-1, out.toString());
        }
    }

    public static void resetDiagnosisState(Context context) {
        // An empty suffix matches every file name, so every plain file in the folder is removed;
        // subfolders stay.
        deleteFiles(diagnosisDir(context), "");
    }

    public static void prepareDiagnosisEnv(Context context) {
        // Removes only .pcap files and keeps the logs.
        deleteFiles(diagnosisDir(context), ".pcap");
    }

    public static void saveLogFile(Context context, String fileName, boolean append) {
        // Writes the output of the get_ltt_diagnose command, appended or replacing the file
        // according to append.
        try (FileWriter writer = new FileWriter(new File(diagnosisDir(context), fileName), append)) {
            writer.write(runDpCommand("get_ltt_diagnose", context).second);
        } catch (IOException e) {
            AppLogger.error(e.getMessage());
        }
    }

    // Switches the captures off and moves them from the dp's folder into the diagnosis folder
    public static void finishDiagnosis(Context context) {
        runDpCommand("set_appex_pcapEnable/engine=0 0", context);
        runDpCommand("set_dp_pcap/0", context);
        File[] captures = context.getFilesDir().listFiles();
        for (int i = 0; captures != null && i < captures.length; i++) {
            if (!captures[i].getName().endsWith(".pcap")) continue;
            try (OutputStream out = new FileOutputStream(new File(diagnosisDir(context), captures[i].getName()))) {
                copy(captures[i], out);
            } catch (IOException e) {
                AppLogger.error(e.getMessage());
                // After a failed copy the source capture is kept, not deleted.
                continue;
            }
            captures[i].delete();
        }
    }

    /**
     * Flat archive: only top-level plain files, stored by name; a missing folder yields an empty
     * zip.
     */
    public static void zipDirectory(String dir, String zipFile) throws IOException {
        File[] files = new File(dir).listFiles();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (int i = 0; files != null && i < files.length; i++) {
                if (!files[i].isFile()) continue;
                zip.putNextEntry(new ZipEntry(files[i].getName()));
                copy(files[i], zip);
                zip.closeEntry();
            }
        }
    }

    private static File diagnosisDir(Context context) {
        return new File(context.getExternalFilesDir(null), "diagnosis");
    }

    /**
     * Failed deletes are logged and skipped, never thrown.
     */
    private static void deleteFiles(File dir, String suffix) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().endsWith(suffix) && !files[i].delete()) {
                AppLogger.warn("Cannot delete " + files[i].getName());
            }
        }
    }

    /**
     * Does not close out, so zipDirectory can keep writing further entries to the same stream.
     */
    private static void copy(File file, OutputStream out) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    public static UpgradeDialog createUpgradeDialog(Context context, boolean fromLogin, boolean forceUpgrade,
                                                    String releaseNotes, String versionName, String downloadUrl,
                                                    RetryCallback callback) {
        // A forced upgrade gets MandatoryUpgradeDialog, anything else UpgradePromptDialog; both
        // receive the flag as well.
        if (forceUpgrade) {
            return new MandatoryUpgradeDialog(context, forceUpgrade, releaseNotes, versionName, downloadUrl, callback);
        }
        return new UpgradePromptDialog(context, forceUpgrade, releaseNotes, versionName, downloadUrl, callback);
    }
}
