/*
 * Runs a diagnosis on a background thread. When asked to collect, it gathers packet-capture setup,
 * log snapshots, logcat, the UI log and a ping result into the app's external diagnosis directory.
 * It then zips that directory and uploads it to a log endpoint derived from the stored auth URL.
 * startDiagnosis stores the task in the static currentTask so other code can set its cancel flag,
 * and the static running flag tells callers that a listener-backed diagnosis is in progress. The
 * task clears running on each of its return paths. When a listener is still reachable, it reports
 * the outcome and then shows a result dialog or gateway-error handling on the current activity.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.util.Pair;

import app.ui.DiagnosisDialogRunnable;
import app.controller.callback.ViewStateListener;
import app.common.PrefsUtil;

import com.dalraria.BaseActivity;
import com.dalraria.CustomApplication;
import com.dalraria.R;
import com.dalraria.service.RttService;

import org.apache.http.HttpStatus;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DiagnosisManager {

    /**
     * Set true only for a collecting diagnosis that has a listener. Upload-only runs never raise
     * it, but their task still sets it to false when it ends.
     */
    public static boolean running = false;
    /**
     * Holds only the most recently started task. Starting another replaces the reference, so
     * cancelling through it reaches just the newest run.
     */
    @SuppressLint("StaticFieldLeak")
    public static DiagnosisTask currentTask;

    /**
     * Each call spawns a new unpooled thread, so several tasks can run at once; only their
     * collection phases are serialized, inside run.
     */
    public static void startDiagnosis(Context context, boolean isDiagnosis, boolean needPing, ViewStateListener listener) {
        if (listener != null && isDiagnosis) {
            running = true;
        }
        currentTask = new DiagnosisTask(context, isDiagnosis, needPing, listener);
        Thread thread = new Thread(currentTask);
        thread.start();
    }

    /**
     * Creates only the last directory level under the external files directory. A failed mkdir is
     * logged rather than thrown, so the caller continues either way.
     */
    public static void ensureDiagnosisDir(Context context) {
        String diagnosisPath = context.getExternalFilesDir(null) + "/diagnosis/";
        File diagnosisDir = new File(diagnosisPath);
        if (!diagnosisDir.exists()) {
            boolean isCreateSuccess = diagnosisDir.mkdir();
            if (!isCreateSuccess) {
                AppLogger.error(context.getString(R.string.diagnosisFileCreateFailed));
            }
        }
    }

    // 判断RttService是否启动
    public static boolean isRttServiceRunning(Context context) {
        // A missing ActivityManager or service list counts as running, so the debug-log snapshots
        // in run still go ahead when the check cannot be made.
        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        if (am == null) {
            return true;
        }

        List<ActivityManager.RunningServiceInfo> infos = am.getRunningServices(Integer.MAX_VALUE);
        if (infos == null) {
            return true;
        }

        for (ActivityManager.RunningServiceInfo info : infos) {
            // Compares fully qualified class names, so only the exact RttService class matches.
            String className = RttService.class.getName();
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * One diagnosis run: collection steps (only when isDiagnosis is set), then zip and upload. The
     * zip and upload also run when isDiagnosis is false, and then they send whatever the diagnosis
     * directory already holds.
     */
    public static class DiagnosisTask implements Runnable {

        public Context context;
        public boolean isDiagnosis;
        /**
         * Set from another thread to stop the run. It is checked only between steps, so a step
         * that has already started completes first.
         */
        public volatile boolean cancel = false;
        /**
         * Weak so that a pending task does not keep the UI listener alive; the reference may be
         * cleared before the upload or the final callback.
         */
        public WeakReference<ViewStateListener> listenerRef;
        public boolean needPing;

        public DiagnosisTask(Context context, boolean isDiagnosis, boolean needPing, ViewStateListener listener) {
            this.context = context;
            this.isDiagnosis = isDiagnosis;
            this.needPing = needPing;
            this.listenerRef = new WeakReference<>(listener);
        }

        @Override
        public void run() {
            boolean networkReachable = false;
            Context ctx = this.context;
            if (isDiagnosis) {
                // Serializes the collection phase across tasks, because every task writes into the
                // same diagnosis directory and shares the same diagnosis preference state.
                synchronized (DiagnosisManager.class) {
                    // Ensure that the directory exists
                    ensureDiagnosisDir(ctx);
                    PrefsUtil.resetDiagnosisState(ctx);
                    // Enable packet capture in the engine and the data plane
                    PrefsUtil.runDpCommand("set_appex_pcapEnable/engine=0 1", ctx);
                    PrefsUtil.runDpCommand("set_dp_pcap/1", ctx);
                    // Cancellation is rechecked before each stage, yet finishDiagnosis at the end
                    // of this block still runs after a cancel, so the setup done above is always
                    // followed by it.
                    if (!cancel) {
                        AppLogger.info(ctx.getString(R.string.prepareTcpdump));
                        PrefsUtil.prepareDiagnosisEnv(ctx);
                    }
                    if (!cancel) {
                        boolean enableDebug = NetworkHelper.cacheEnabled;
                        boolean serviceRunning = isRttServiceRunning(ctx);
                        if (enableDebug && serviceRunning) {
                            AppLogger.info(ctx.getString(R.string.enableDebug));
                            // The start snapshot is taken before the logcat, UI-log and ping steps
                            // and passes true; the matching dispatchEnd snapshot after the ping
                            // passes false.
                            PrefsUtil.saveLogFile(ctx, "dispatchStart.log", true);
                        }
                    }

                    if (!cancel) {
                        AppLogger.info(ctx.getString(R.string.saveLogcat));
                        AppLogger.dumpLogcat();
                        AppLogger.info(ctx.getString(R.string.saveUiLog));
                        AppLogger.copyUiLog();
                    }

                    if (!cancel) {
                        AppLogger.info(ctx.getString(R.string.pingDiagnosis));
                        // The only place networkReachable is set. When isDiagnosis is false this
                        // never runs, and the value reported later stays false.
                        networkReachable = PingDiagnosis.runDiagnosis(ctx);
                    }
                    if (!cancel) {
                        boolean enableDebug = NetworkHelper.cacheEnabled;
                        boolean serviceRunning = isRttServiceRunning(ctx);
                        if (enableDebug && serviceRunning) {
                            AppLogger.info(ctx.getString(R.string.enableDebug));
                            PrefsUtil.saveLogFile(ctx, "dispatchEnd.log", false);
                        }
                    }
                    PrefsUtil.finishDiagnosis(ctx);
                }
            }

            // Checked outside the lock, so a cancel that arrives after collection still stops the
            // run before zipping and upload.
            if (cancel) {
                AppLogger.info(context.getString(R.string.diagnosticCanceled));
                DiagnosisManager.running = false;
                return;
            }

            String zipPath = context.getExternalFilesDir(null) + "/android_diagnosis.zip";
            try {
                // A failed zip deletes the partial archive and carries on. The missing file is
                // then only logged below, and the upload still runs with a length of 0.
                PrefsUtil.zipDirectory(context.getExternalFilesDir(null) + "/diagnosis/", zipPath);
            } catch (Exception e) {
                AppLogger.error(e.getMessage());
                new File(zipPath).delete();
            }
            String url = PrefsUtil.getString("AUTHURL", "");
            if (url.equals("")) {
                AppLogger.error(context.getString(R.string.AUTHURLNull));
                DiagnosisManager.running = false;
                return;
            }
            // Replace the last path segment of the auth url with "/log/url"
            int urlIndex = url.lastIndexOf("/");
            if (urlIndex == -1) {
                DiagnosisManager.running = false;
                return;
            }
            int cpeId = -1;
            // For example, a stored URL ending in a/b/auth becomes a/b/log/url; a URL with no
            // slash already ended the run above.
            url = url.substring(0, urlIndex) + "/log/url";
            String token = PrefsUtil.getString("TOKEN", "");
            if (token.equals("")) {
                AppLogger.error(context.getString(R.string.tokenNull));
                DiagnosisManager.running = false;
                return;
            }
            String cpeIdStr = PrefsUtil.getString("CPEID", "");
            if (!cpeIdStr.equals("")) {
                // An empty CPEID leaves cpeId at -1 for the upload.
                cpeId = Integer.parseInt(cpeIdStr);
            }
            String customerId = PrefsUtil.getString("CUSTOMERID", "");
            File zipFile = new File(zipPath);
            if (!zipFile.exists()) {
                AppLogger.error(context.getString(R.string.zipFileNotExist));
            }
            String serialNumber = PrefsUtil.getSerialNumber(CustomApplication.appContext);
            // Keeps at most the first 10 characters, so the name reads android_<serial
            // prefix>_yyyyMMdd_HHmmss.zip, with the time in the device's default time zone.
            if (serialNumber.length() > 10) {
                serialNumber = serialNumber.substring(0, 10);
            }
            Date currentTime = new Date();
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String dateString = formatter.format(currentTime);
            String fileName = "android_" + serialNumber + "_" + dateString + ".zip";
            long length = zipFile.length();
            ApiClient apiClient = new ApiClient(context);

            // The listener is read at call time. The first element says whether the upload
            // succeeded, and the second carries an HTTP status used below.
            Pair<Boolean, Integer> uploadRes = apiClient.uploadDiagnosis(url, token, customerId, cpeId, fileName, length, zipPath, needPing, listenerRef.get());
            if (!uploadRes.first) {
                // Persisted as "1" or "0". On failure, needPing is also handed to setUploadRetry.
                PrefsUtil.putString("DIAGNOSIS_FAIL", "1");
                PrefsUtil.setUploadRetry(needPing);
            } else {
                PrefsUtil.putString("DIAGNOSIS_FAIL", "0");
            }
            ViewStateListener listener = listenerRef.get();
            // Without a live listener the run ends after the upload with no callback and no
            // dialog.
            if (listener != null) {
                listener.onDiagnosisDone(networkReachable, uploadRes.first);
                // The cast requires context to be the CustomApplication instance; any other
                // context throws ClassCastException here.
                Activity activity = ((CustomApplication) context).currentActivity;
                if (activity != null) {
                    BaseActivity baseActivity = (BaseActivity) activity;
                    // A 502 status goes to handleGatewayError instead of the result dialog. Any
                    // other status, success included, shows the dialog through runOnUiThread,
                    // because run executes on a worker thread.
                    if (uploadRes.second == HttpStatus.SC_BAD_GATEWAY) {
                        apiClient.handleGatewayError(customerId, url, baseActivity);
                    } else {
                        baseActivity.runOnUiThread(new DiagnosisDialogRunnable(baseActivity, activity, networkReachable, uploadRes.first));
                    }
                }
            }
            DiagnosisManager.running = false;
        }
    }
}
