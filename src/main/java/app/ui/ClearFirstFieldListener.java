package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;

public class ClearFirstFieldListener implements View.OnClickListener {

    public final FirstLoginCPActivity activity;

    public ClearFirstFieldListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.oldPwdInput.setText("");
    }
}
