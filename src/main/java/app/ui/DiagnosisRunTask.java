/*
 * Runs one command through PrefsUtil.runDpCommand on the thread that executes this task, then
 * shows the command's text result and re-enables the query button on the UI thread.
 */
package app.ui;

import com.dalraria.DispatchActivity;

import app.common.PrefsUtil;

public class DiagnosisRunTask implements Runnable {

    public final DispatchActivity activity;
    public final String command;

    public DiagnosisRunTask(DispatchActivity activity, String command) {
        this.activity = activity;
        this.command = command;
    }

    @Override
    public void run() {
        final String result = PrefsUtil.runDpCommand(this.command, this.activity.getApplicationContext()).second;
        // Views may only be changed on the UI thread, so the result is handed over with
        // runOnUiThread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultText.setText(result);
                activity.queryButton.setEnabled(true);
            }
        });
    }
}
