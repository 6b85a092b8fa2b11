/*
 * Turns the intent that launched it into an intent for LoginActivity. A non-empty authCode extra
 * sends DingLoginState 1 with AuthCode; anything else sends DingLoginState 0 with the state and
 * error extras. The appex entry activity reuses forward after its own PrefsUtil.init.
 */
package com.dalraria.ddauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.PrefsUtil;

import com.dalraria.LoginActivity;

public class DDAuthActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtil.init(this);//init sp
        forward(this);
    }

    // DingTalk's answer (authCode, or state and error) goes back to the login screen
    public static void forward(Activity activity) {
        Intent answer = activity.getIntent();
        String authCode = answer.getStringExtra("authCode");
        // CLEAR_TOP with SINGLE_TOP lets a LoginActivity already on the task's stack receive this
        // intent instead of a new copy being stacked.
        Intent intent = new Intent(activity, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Null and "" both take the failure branch.
        if (authCode != null && !authCode.isEmpty()) {
            intent.putExtra("DingLoginState", 1).putExtra("AuthCode", authCode);
        } else {
            intent.putExtra("DingLoginState", 0).putExtra("state", answer.getStringExtra("state"))
                    .putExtra("error", answer.getStringExtra("error"));
        }
        activity.startActivity(intent);
        // Finishing removes this relay screen, so back navigation does not land on it.
        activity.finish();
    }
}
