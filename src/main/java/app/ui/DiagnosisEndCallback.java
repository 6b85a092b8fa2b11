/*
 * Completion callback for the end of a diagnosis run: it moves to the UI thread to show the
 * diagnosis-ended text and re-enable the test button.
 */
package app.ui;

import com.dalraria.DispatchActivity;

import app.controller.callback.CompleteCallback;

public class DiagnosisEndCallback implements CompleteCallback {

    public final DispatchActivity activity;

    public DiagnosisEndCallback(DispatchActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete() {
        // onComplete can arrive off the UI thread (DiagnosisPackTask calls it at the end of run),
        // so the view changes are posted here.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultText.setText("已经结束诊断");
                activity.testButton.setEnabled(true);
            }
        });
    }
}
