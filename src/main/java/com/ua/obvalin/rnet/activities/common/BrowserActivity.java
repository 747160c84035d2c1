/*
 * Hosts a WebView created in code as the whole screen, loads the URL from the launching intent
 * into it, and sends Back through the page history first.
 */
package com.ua.obvalin.rnet.activities.common;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Opens the page given in the "site" extra (a URL) in a WebView; links stay inside it and Back
 * goes back through its history before it closes the screen.
 */
public class BrowserActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        // JavaScript and DOM storage are switched on, so pages that depend on them can run.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient makes the WebView load clicked links itself instead of handing
        // them to another app.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        // The URL is read once in onCreate; getStringExtra returns null when the extra is missing.
        webView.loadUrl(getIntent().getStringExtra("site"));
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
