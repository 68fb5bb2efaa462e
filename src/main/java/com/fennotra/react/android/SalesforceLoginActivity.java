/*
 * Shows a login page in a WebView and returns to the caller once a loaded page's path has the form
 * "/<provider>/...". onCreate reads the "provider" and "url" extras and finishes at once when url
 * has no text. The inner client checks every finished page. A match returns RESULT_OK, and any
 * exception while parsing returns RESULT_CANCELED.
 */
package com.fennotra.react.android;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import java.net.URI;

public class SalesforceLoginActivity extends AppCompatActivity {

    private static final String LOG_TAG = SalesforceLoginActivity.class.getCanonicalName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String provider = getIntent().getStringExtra("provider");
        String uri = getIntent().getStringExtra("url");
        Log.d(LOG_TAG, "Open Salesforce Login: " + provider);
        Log.d(LOG_TAG, "Open Salesforce Login: " + uri);

        // With no URL there is nothing to load, so the activity ends with the default
        // RESULT_CANCELED.
        if(StringUtils.hasText(uri)) {
            WebView myWebView = new WebView(this);
            myWebView.setWebViewClient(new MyWebViewClient(provider));
            myWebView.getSettings().setJavaScriptEnabled(true);
            setContentView(myWebView);
            myWebView.loadUrl(uri);
        } else {
            finish();
        }
    }

    private class MyWebViewClient extends WebViewClient {
        private final String provider;

        public MyWebViewClient(String provider) {
            this.provider = provider;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            System.out.println("Page Started: " + url);
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            super.onPageFinished(view, url);
            System.out.println("Page Finished: " + url);
            try {
                // java.net.URI throws URISyntaxException for a malformed URL, and the catch below
                // turns that into RESULT_CANCELED.
                URI uri = new URI(url);
                String scheme = uri.getScheme();
                String host = uri.getHost();
                String path = uri.getPath();
                Log.d(LOG_TAG, "Scheme: " + scheme);
                Log.d(LOG_TAG, "Login Host: " + host);
                Log.d(LOG_TAG, "Path: " + path);
                // A path of the form "/<provider>/<token>" ends the login
                if(isValidPath(path)) {
                    getToken(path);
                    Intent intent = new Intent();
                    // The "Token" extra carries the full finished URL, including scheme, host and
                    // path.
                    intent.putExtra("Token", url);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch(Exception e) {
                Log.d(LOG_TAG, e.getMessage(), e);
                setResult(RESULT_CANCELED);
                finish();
            }
        }

        private boolean isValidPath(String path) {
            if(StringUtils.hasText(path) && StringUtils.hasText(this.provider)) {
                // For example, provider "abc" accepts "/abc/xyz" but rejects "/abc" and
                // "/abcd/xyz". The trailing slash stops longer provider names from matching as a
                // prefix.
                return path.startsWith("/" + this.provider + "/");
            }
            // An empty path or an empty provider never matches.
            return false;
        }

        private String getToken(String path) {
            // String.replace removes every occurrence, not just the leading one, so with provider
            // "abc" the path "/abc/x/abc/y" becomes "xy".
            String token = path.replace("/" + this.provider + "/", "");
            Log.d(LOG_TAG, "Received Token");
            return token;
        }

    }

}
