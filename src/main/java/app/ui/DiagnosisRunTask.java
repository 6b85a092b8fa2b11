package app.ui;

import com.dalraria.DispatchActivity;

import base.common.shared.util.helpers.PrefsUtil;

public class DiagnosisRunTask implements Runnable {

    public final DispatchActivity activity;
    public final String text;

    public DiagnosisRunTask(DispatchActivity activity, String text) {
        this.activity = activity;
        this.text = text;
    }

    @Override
    public void run() {
        final String result = PrefsUtil.runCommand(this.text, this.activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resultText.setText(result);
                activity.queryButton.setEnabled(true);
            }
        });
    }
}
