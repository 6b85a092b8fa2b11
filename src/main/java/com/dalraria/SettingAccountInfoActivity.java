/*
 * Shows the signed-in account's customer id, user name and country, read from values stored
 * through PrefsUtil. Any missing key falls back to an empty string, and a missing country shows as
 * "Unknown".
 */
package com.dalraria;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;

import app.common.PrefsUtil;

public class SettingAccountInfoActivity extends BaseActivity {

    public TextView customerIdText;

    public TextView accountText;

    public TextView countryText;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_accountinfo);

        customerIdText = findViewById(R.id.customer_id_text);
        accountText = findViewById(R.id.user_name_text);
        countryText = findViewById(R.id.country_text);
        // A raw map is cast, so the lookups below return whatever PrefsUtil stored under each key.
        HashMap<String, String> prefs = (HashMap) PrefsUtil.getAuthInfo();
        String customerId = "";
        if (prefs.containsKey("CUSTOMERID")) {
            customerId = prefs.get("CUSTOMERID");
        }

        String customerIdStr = "";
        if (prefs.containsKey("CUSTOMERIDSTR")) {
            customerIdStr = prefs.get("CUSTOMERIDSTR");
        }

        // When the display string differs from the id, it is shortened by PrefsUtil.truncate with
        // limit 12 and followed by the id in parentheses. Equal values are shown once.
        if (!customerIdStr.equals(customerId)) {
            customerIdStr = PrefsUtil.truncate(customerIdStr, 12) + "(" + customerId + ")";
        }

        customerIdText.setText(customerIdStr);
        String userName = "";
        // Third-party logins show THIRD_PARTY_USER instead of USERNAME.
        if (PrefsUtil.isThirdPartyLogin()) {
            if (prefs.containsKey("THIRD_PARTY_USER")) {
                userName = (String) prefs.get("THIRD_PARTY_USER");
            }
        } else if (prefs.containsKey("USERNAME")) {
            userName = (String) prefs.get("USERNAME");
        }

        accountText.setText(userName);
        String country = PrefsUtil.getCountryCode(this.getApplicationContext());
        // An empty code becomes "Unknown"; otherwise it is upper-cased, so "de" shows as "DE".
        if (country.isEmpty()) {
            country = "Unknown";
        } else {
            country = country.toUpperCase();
        }

        countryText.setText(country);
        Toolbar toolbar = findViewById(R.id.toolbar);
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

    }

    /**
     * The home arrow closes the screen, and true is returned for every item.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
        }

        return true;
    }
}
