/*
 * Makes each edit of a watched field on the reset-password screen call
 * ResetPasswordActivity.updateSubmitButtonOf for the stored activity; the other two callbacks do
 * nothing.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.ResetPasswordActivity;

public class MailboxCodeTextWatcher implements TextWatcher {

    public final ResetPasswordActivity activity;

    public MailboxCodeTextWatcher(ResetPasswordActivity activity) {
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
        // Runs after every change, once the Editable already holds the new text.
        ResetPasswordActivity.updateSubmitButtonOf(activity);
    }
}
