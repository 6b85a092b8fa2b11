/*
 * Click handler that empties the activity's oldPwdInput field, read from the activity when the
 * click happens.
 */
package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;

public class ClearOldPwdListener implements View.OnClickListener {

    public final FirstLoginCPActivity activity;

    public ClearOldPwdListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.oldPwdInput.setText("");
    }
}
