/*
 * Makes each edit of a watched field on the first-login screen call
 * FirstLoginCPActivity.revalidate for the stored activity; the other two callbacks do nothing.
 */
package app.core;

import android.text.Editable;
import android.text.TextWatcher;

import com.dalraria.FirstLoginCPActivity;

public class FirstLoginConfirmWatcher implements TextWatcher {

    public final FirstLoginCPActivity activity;

    public FirstLoginConfirmWatcher(FirstLoginCPActivity activity) {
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
        FirstLoginCPActivity.revalidate(activity);
    }
}
