/*
 * Calls PrefsUtil.init, then hands its own launch intent to
 * com.dalraria.ddauth.DDAuthActivity.forward, which relays it to LoginActivity and finishes.
 */
package com.dalraria.appex.ddauth;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.common.PrefsUtil;

public class DDAuthActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PrefsUtil.init(this);//init sp
        com.dalraria.ddauth.DDAuthActivity.forward(this);
    }
}
