/*
 * Clears the activity's confirm-password field on click by reading the activity's public
 * confirmPwdInput at click time.
 */
package app.ui;

import android.view.View;

import com.dalraria.FirstLoginCPActivity;

public class ClearConfirmPwdListener implements View.OnClickListener {

    public final FirstLoginCPActivity activity;

    public ClearConfirmPwdListener(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.confirmPwdInput.setText("");
    }
}
