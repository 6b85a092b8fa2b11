/*
 * Revalidates the new-password field of FirstLoginCPActivity after every edit. It toggles the
 * clear icon, writes the verdict to newPwdValid, and shows or clears an error through
 * setNewPwdError. It calls validateInputs only for non-empty input and updateSubmitButton every
 * time.
 */
package app.ui;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import app.util.StringUtils;

import com.dalraria.FirstLoginCPActivity;
import com.dalraria.R;
import com.dalraria.entity.FirstPwdRuleDto;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FirstLoginPasswordWatcher implements TextWatcher {
    public final FirstLoginCPActivity activity;

    public FirstLoginPasswordWatcher(FirstLoginCPActivity activity) {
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
        String newPwd = StringUtils.getTrimmedText(activity.newPwdInput);
        if (!TextUtils.isEmpty(newPwd)) {
            activity.newPwdClearIcon.setVisibility(View.VISIBLE);
        } else {
            activity.newPwdClearIcon.setVisibility(View.GONE);
        }
        if (TextUtils.isEmpty(newPwd)) {
            activity.newPwdValid = false;
            activity.setNewPwdError(true, activity.getResources().getString(R.string.new_pwd_empty));
        } else {
            // With rules, each rule's regex must match the entire trimmed password. The first rule
            // that fails sets the verdict to invalid with that rule's client name and stops the
            // loop. For rules [A,B] where A passes and B fails, the verdict is first valid, then
            // invalid with B's message. An empty rule list leaves newPwdValid unchanged.
            if (activity.hasNewPwdRule) {
                ArrayList<FirstPwdRuleDto> ruleArr = activity.pwdRule.getRuleArr();
                Pattern pattern;
                Matcher matcher;

                for (int i = 0; i < ruleArr.size(); i++) {
                    FirstPwdRuleDto rule = ruleArr.get(i);
                    // Each rule's pattern is compiled again on every edit.
                    pattern = Pattern.compile(rule.getPwdRegularStr());
                    matcher = pattern.matcher(newPwd);

                    if (!matcher.matches()) {
                        activity.newPwdValid = false;
                        activity.setNewPwdError(true, rule.getClientName());
                        break;
                    } else {
                        activity.newPwdValid = true;
                        activity.setNewPwdError(false, "");
                    }
                }
            } else {
                // Without rules the only check is length: 64 characters are accepted and 65 are
                // rejected as too long.
                boolean valid = newPwd.length() <= 64;
                if (!valid) {
                    activity.newPwdValid = false;
                    activity.setNewPwdError(true, activity.getResources().getString(R.string.new_pwd_too_long));
                } else {
                    activity.newPwdValid = true;
                    activity.setNewPwdError(false, "");
                }
            }
            activity.validateInputs();
        }
        // Runs even for empty input, so the submit button always reflects the latest verdict.
        activity.updateSubmitButton();
    }
}
