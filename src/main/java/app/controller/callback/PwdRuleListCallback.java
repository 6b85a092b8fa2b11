package app.controller.callback;

import com.dalraria.entity.FirstPwdRuleArr;

/**
 * Password rule list loading callback
 */
public interface PwdRuleListCallback {
    void onRuleListLoaded(FirstPwdRuleArr ruleArr, int errCode, String errorMsg);
}
