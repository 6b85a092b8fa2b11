/*
 * Completion callback for the start of a diagnosis run: on the UI thread it shows the
 * diagnosis-started text and enables the refresh button.
 */
package app.ui;

import com.dalraria.DispatchActivity;

import app.controller.callback.CompleteCallback;

public class DiagnosisStartCallback implements CompleteCallback {

    public final DispatchActivity activity;

    public DiagnosisStartCallback(DispatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete() {
        // The callback may fire off the UI thread, so the view changes are posted with
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultText.setText("已经开始诊断");
                activity.refreshButton.setEnabled(true);
            }
        });
    }
}
