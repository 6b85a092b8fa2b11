/*
 * Click handler that empties the confirm-password field of the given ResetPasswordActivity, read
 * from its public field at click time.
 */
package app.ui;

import android.view.View;

import com.dalraria.ResetPasswordActivity;

public class ClearConfirmClickListener implements View.OnClickListener {
    public final ResetPasswordActivity activity;

    public ClearConfirmClickListener(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.confirmPasswordInput.setText("");
    }
}
