/*
 * Prepares a diagnosis session in a fixed order. It makes sure the diagnosis directory exists,
 * sends two fixed commands through runDpCommand, prepares the diagnosis environment, optionally
 * saves a start log, dumps logcat, copies the UI log and finally calls the callback. Because the
 * callback comes last, the caller hears back only after every step has run. The command results
 * are ignored.
 */
package app.ui;

import android.content.Context;

import com.dalraria.CustomApplication;
import com.dalraria.R;

import app.common.PrefsUtil;
import app.auth.AppLogger;
import app.auth.DiagnosisManager;
import app.auth.NetworkHelper;
import app.controller.callback.CompleteCallback;

public class DiagnosisStartTask implements Runnable {

    public final CustomApplication application;
    public final Context context;
    public final CompleteCallback callback;

    public DiagnosisStartTask(CustomApplication application, Context context, CompleteCallback callback) {
        this.application = application;
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {

        DiagnosisManager.ensureDiagnosisDir(this.context);

        Context ctx = this.application.getApplicationContext();
        PrefsUtil.runDpCommand("set_appex_pcapEnable/engine=0 1", ctx);
        PrefsUtil.runDpCommand("set_dp_pcap/1", ctx);

        PrefsUtil.prepareDiagnosisEnv(this.context);

        boolean curCacheEnabled = NetworkHelper.cacheEnabled;
        boolean isRunning = DiagnosisManager.isRttServiceRunning(this.context);
        // The tip is logged and dispatchStart.log is saved only when the cache flag is on and the
        // RTT service is running; otherwise both are skipped.
        if (curCacheEnabled && isRunning) {
            AppLogger.info(this.context.getString(R.string.diagnosis_acc_tip));
            PrefsUtil.saveLogFile(this.context, "dispatchStart.log", true);
        }

        AppLogger.dumpLogcat();
        AppLogger.copyUiLog();
        callback.onComplete();
    }

}
