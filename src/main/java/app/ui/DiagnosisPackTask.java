/*
 * Runnable that closes out a diagnosis session. It may log and save an end log, finishes diagnosis
 * through PrefsUtil, and zips the diagnosis folder under the app's external files directory. It
 * then calls the callback whether or not zipping succeeded.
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

public class DiagnosisPackTask implements Runnable {

    public final Context context;
    public final CompleteCallback callback;

    public DiagnosisPackTask(CustomApplication application, Context context, CompleteCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void run() {

        boolean curCacheEnabled = NetworkHelper.cacheEnabled;
        boolean isRunning = DiagnosisManager.isRttServiceRunning(this.context);
        // The end log is written only when NetworkHelper.cacheEnabled is true and
        // isRttServiceRunning reports true; otherwise this step is skipped.
        if (curCacheEnabled && isRunning) {
            AppLogger.info(this.context.getString(R.string.diagnosis_acc_tip));
            PrefsUtil.saveLogFile(this.context, "dispatchEnd.log", true);
        }

        // Runs before the zip step whichever way the branch above went.
        PrefsUtil.finishDiagnosis(this.context);

        String filePath = this.context.getExternalFilesDir(null) + "/android_local_diagnosis.zip";
        // A zip failure is only logged, so the callback below still runs and callers get
        // onComplete even when no archive was produced.
        try {
            PrefsUtil.zipDirectory(this.context.getExternalFilesDir(null) + "/diagnosis/", filePath);
        } catch (Exception e) {
            AppLogger.error(e.getMessage());
        }

        callback.onComplete();
    }

}
