package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;

public class ClearSecondFieldListener implements View.OnClickListener {

    public final FirstLoginCPActivity activity;

    public ClearSecondFieldListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.newPwdInput.setText("");
    }
}
