/*
 * Revalidates the new password after every edit. It toggles the clear icon and sets
 * activity.passwordValid. It shows or hides the password error, runs the match check for a
 * non-empty password, and always refreshes the submit button afterwards. Its result feeds
 * submitEnabled, which ResetPasswordSubmitClickListener checks before sending.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import com.dalraria.R;
import com.dalraria.ResetPasswordActivity;
import com.dalraria.entity.FirstPwdRuleDto;

import java.util.ArrayList;
import java.util.regex.Pattern;

import app.util.StringUtils;

public class ResetPasswordTextWatcher implements TextWatcher {

    public final ResetPasswordActivity activity;

    public ResetPasswordTextWatcher(ResetPasswordActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
        ResetPasswordActivity activity = this.activity;
        String password = StringUtils.getTrimmedText(activity.newPasswordInput);
        // The clear icon is visible only while the trimmed field has content, so a field holding
        // just spaces hides it.
        if (!TextUtils.isEmpty(password))
            activity.clearNewPasswordIcon.setVisibility(View.VISIBLE);
        else
            activity.clearNewPasswordIcon.setVisibility(View.GONE);

        if (TextUtils.isEmpty(password)) {
            activity.passwordValid = false;
            activity.showPasswordError(true, activity.getResources().getString(R.string.ErrorCode5001));
        } else {
            // Pattern.matches must match the whole trimmed password for each rule. The loop stops
            // at the first rule that fails and shows that rule's client name, so passwordValid
            // ends true only if every rule passes. An empty rule list leaves passwordValid and the
            // error unchanged.
            if (activity.hasNewPwdRule) {
                ArrayList<FirstPwdRuleDto> ruleArr = activity.pwdRule.getRuleArr();
                for (int i = 0; i < ruleArr.size(); i++) {
                    FirstPwdRuleDto fprDto = ruleArr.get(i);
                    boolean match = Pattern.matches(fprDto.getPwdRegularStr(), password);

                    if (!match) {
                        activity.passwordValid = false;
                        activity.showPasswordError(true, fprDto.getClientName());
                        break;
                    } else {
                        activity.passwordValid = true;
                        activity.showPasswordError(false, "");
                    }
                }
            } else {
                // Without server rules, the only limit is length: a 64-character password is
                // valid, while one of 65 characters shows ChangePassTips2.
                boolean match = password.length() <= 64;
                if (!match) {
                    activity.passwordValid = false;
                    activity.showPasswordError(true, activity.getResources().getString(R.string.ChangePassTips2));
                } else {
                    activity.passwordValid = true;
                    activity.showPasswordError(false, "");
                }
            }

            // The password match is checked only when the new password is non-empty.
            activity.checkPasswordMatch();
        }

        // The button is updated on every edit, including when the field is cleared, so its state
        // tracks passwordValid.
        activity.updateSubmitButton();
    }
}
