/*
 * Shows the privacy policy or user agreement page in a WebView under a toolbar with an up button.
 * onCreate picks the page path from the "type" intent extra, sets up the WebView, then builds an
 * https URL whose host depends on FeatureFlags.enabled and the default locale.
 * onOptionsItemSelected closes the screen on the up button.
 */
package com.dalraria;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.ui.FeatureFlags;

import java.util.Locale;

public class PrivacyDetailActivity extends BaseActivity {
    public WebView webView;
    /**
     * Default page path; it stays in place when the activity has no intent.
     */
    public String policyPath = "/policy.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pirvacy_detail);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_android);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("type");
            // Comparing from the constant side keeps a missing extra (null) safe and routes it to
            // the policy page.
            if ("agreement".equals(type)) {
                policyPath = "/user_agreement.html";
            } else {
                policyPath = "/policy.html";
            }
        }
        webView = (WebView) findViewById(R.id.webview);

        // Security plugin of WebView
        //handle JavascriptInterface Vulnerability
        webView.removeJavascriptInterface("searchBoxJavaBridge_");
        // 移除accessibility接口
        webView.removeJavascriptInterface("accessibility");
        webView.removeJavascriptInterface("accessibilityTraversal");
        //set the security setting of WebView using interface "WebSetting()"

        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(false);
        webSetting.setSavePassword(false);
        webSetting.setLoadWithOverviewMode(true);
        //Enable DOM storage ("localStorage").
        webSetting.setDomStorageEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());
        // Default clients keep link navigation inside this WebView instead of handing URLs to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();

        StringBuilder local = new StringBuilder("https://");
        if (FeatureFlags.enabled) {
            local.append("www.").append("company.example").append("/privacy").append(policyPath);
            // postUrl sends a POST with an empty body rather than a GET.
            webView.postUrl(local.toString(), "".getBytes());
        } else if ("zh".equals(language) && "CN".equals(country)) {
            local.append("www.").append("company-cn.example").append("/privacy").append(policyPath);
            local.append("?lang=").append("zh");
            webView.postUrl(local.toString(), "".getBytes());
        } else {
            local.append("www.").append("company-cn.example").append("/privacy").append(policyPath);
            webView.postUrl(local.toString(), "".getBytes());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
        }
        // Returns true for every item, so every selection counts as handled, though only home
        // finishes the activity.
        return true;
    }
}
