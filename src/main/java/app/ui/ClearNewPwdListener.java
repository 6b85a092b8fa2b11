/*
 * Click handler that empties the activity's newPwdInput field, read from the activity when the
 * click happens.
 */
package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;

public class ClearNewPwdListener implements View.OnClickListener {

    public final FirstLoginCPActivity activity;

    public ClearNewPwdListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.newPwdInput.setText("");
    }
}
