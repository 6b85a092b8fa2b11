/*
 * Click handler that empties the new-password field of the given ResetPasswordActivity, read from
 * its public field at click time.
 */
package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

public class ClearPasswordClickListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ClearPasswordClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.newPasswordInput.setText("");
    }
}
