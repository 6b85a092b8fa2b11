package app.ui;

import com.dalraria.DispatchActivity;

import app.common.PrefsUtil;

public class DiagnosisRunTask implements Runnable {

    public final DispatchActivity activity;
    public final String text;

    public DiagnosisRunTask(DispatchActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        final String result = PrefsUtil.runDpCommand(this.text, this.activity.getApplicationContext()).second;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultText.setText(result);
                activity.queryButton.setEnabled(true);
            }
        });
    }
}
