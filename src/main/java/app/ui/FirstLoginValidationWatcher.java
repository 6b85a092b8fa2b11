/*
 * Text watcher for the old-password field on the first-login change-password screen. After each
 * edit it reads the field's text, shows or hides the clear icon, and sets the activity's
 * oldPwdValid flag and error message. It then asks the activity to update its submit button. Only
 * afterTextChanged does any work; the other two callbacks are empty.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.dalraria.FirstLoginCPActivity;
import com.dalraria.R;

import app.util.StringUtils;

public class FirstLoginValidationWatcher implements TextWatcher {

    public final FirstLoginCPActivity activity;

    public FirstLoginValidationWatcher(FirstLoginCPActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String oldPwd = StringUtils.getTrimmedText(this.activity.oldPwdInput);

        if (!TextUtils.isEmpty(oldPwd)) {
            this.activity.oldPwdClearIcon.setVisibility(View.VISIBLE);
        } else {
            this.activity.oldPwdClearIcon.setVisibility(View.GONE);
        }

        // An empty field is flagged with its own message rather than the length warning.
        if (TextUtils.isEmpty(oldPwd)) {
            this.activity.oldPwdValid = false;
            this.activity.setOldPwdError(true, this.activity.getResources().getString(R.string.initial_pwd_empty));
        } else {
            // The limit is inclusive: 64 characters passes, while 65 sets oldPwdValid to false and
            // shows the length-limit warning.
            boolean isLengthOk = oldPwd.length() <= 64;
            if (!isLengthOk) {
                this.activity.oldPwdValid = false;
                this.activity.setOldPwdError(true, this.activity.getResources().getString(R.string.password_length_limit_warning));
            } else {
                // Each branch assigns oldPwdValid, so the flag always reflects the latest text.
                this.activity.oldPwdValid = true;
                this.activity.setOldPwdError(false, "");
            }
        }

        // Reached on every branch, so the submit button is refreshed after every edit.
        this.activity.updateSubmitButton();
    }
}
