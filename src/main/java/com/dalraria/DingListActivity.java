/*
 * Shows the authorization configurations passed in the launching intent under "AuthConfigs" as a
 * tappable list. Each row shows an organization name. Tapping a row records that config on the
 * activity and in the static CustomApplication.selectedAuthConfig, then starts an authLogin call
 * with an AuthLoginParam built from the config's fields. The adapter reads the activity's
 * authConfigs list directly, so onCreate fills that list before it attaches the adapter. The
 * toolbar's home button closes the activity.
 */
package com.dalraria;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import app.auth.AppLogger;
import app.util.StringUtils;

import com.android.dingtalk.openauth.AuthLoginParam;
import com.android.dingtalk.openauth.DDAuthApiFactory;
import com.dalraria.entity.AuthConfigsDto;

import java.util.List;

public class DingListActivity extends BaseActivity {

    /**
     * The adapter has no copy of its own: it reads the outer authConfigs list on every call, and
     * an item's id is simply its position.
     */
    public class AuthConfigAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return DingListActivity.this.authConfigs.size();
        }

        @Override
        public Object getItem(int i) {
            return DingListActivity.this.authConfigs.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A new row is inflated on every call and the recycled view is ignored, so each row
            // always gets its own click listener bound to its own config.
            view = LayoutInflater.from(DingListActivity.this.getApplicationContext()).inflate(R.layout.ding_view_list, null);
            TextView name = view.findViewById(R.id.l_organization_name_text);
            final LinearLayout backgroundLayout = view.findViewById(R.id.l_click_background);
            final ConstraintLayout.LayoutParams layoutParams =  (ConstraintLayout.LayoutParams) backgroundLayout.getLayoutParams();
            if (i == 0) {
                // Converts dp to pixels with rounding. For example, at density 2.0 this gives
                // (int)(40 + 0.5) = 40 px. The first row gets a 20 dp top gap and every later row
                // gets 8 dp.
                layoutParams.topMargin= (int)(20 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
                backgroundLayout.setLayoutParams(layoutParams);
            } else {
                layoutParams.topMargin= (int)(8 * getApplicationContext().getResources().getDisplayMetrics().density + 0.5f);
                backgroundLayout.setLayoutParams(layoutParams);
            }
            final AuthConfigsDto config = DingListActivity.this.authConfigs.get(i);
            name.setText(config.getOrganizationName());
            backgroundLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AppLogger.debug(StringUtils.newStringBuilder("点击了Ding组织:").append(config.toString()).toString());
                    DingListActivity.this.selectedConfig = config;
                    // The config is also kept in a static application field, so it stays reachable
                    // after this activity finishes.
                    CustomApplication.selectedAuthConfig = config;
                    // Each builder field is copied one-to-one from the tapped config, without any
                    // checks here.
                    AuthLoginParam.AuthLoginParamBuilder builder = AuthLoginParam.AuthLoginParamBuilder.newBuilder();
                    builder.appId(config.getAppId());
                    builder.redirectUri(config.getRedirectUri());
                    builder.responseType(config.getResponseType());
                    builder.scope(config.getScope());
                    builder.nonce(config.getNonce());
                    builder.state(config.getState());
                    builder.prompt(config.getPrompt());
                    // The login is started with the application context rather than this activity.
                    DDAuthApiFactory.createDDAuthApi(DingListActivity.this.getApplicationContext(), builder.build()).authLogin();
                }
            });
            return view;
        }
    }

    public AuthConfigAdapter adapter;

    public List<AuthConfigsDto> authConfigs;

    public AuthConfigsDto selectedConfig;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_ding_list);

        Toolbar headerBar = findViewById(R.id.l_header_bar_toolbar);
        this.setSupportActionBar(headerBar);
        ActionBar menuBar = this.getSupportActionBar();
        if (null != menuBar) {
            menuBar.setDisplayHomeAsUpEnabled(true);
            menuBar.setDisplayShowTitleEnabled(false);
        }

        ListView listView = findViewById(R.id.l_ding_list);
        // The extra is null when it is absent. In that case, and also when the list is empty, no
        // adapter is set and the list shows nothing.
        authConfigs = this.getIntent().getParcelableArrayListExtra("AuthConfigs");
        if (null != authConfigs && authConfigs.size() > 0) {
            adapter = new AuthConfigAdapter();
            listView.setAdapter(adapter);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        // Returning true for every item consumes all menu selections, not only the home button.
        return true;
    }
}
