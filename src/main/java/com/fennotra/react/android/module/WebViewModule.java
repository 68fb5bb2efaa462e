/*
 * Opens a login screen for its result and hands a token back to JavaScript. open stores the
 * promise in a field and starts the activity with request code 1234. The listener registered in
 * the constructor matches that code, resolves the Token extra on RESULT_OK or null otherwise, and
 * then clears the field. shouldFallback reports whether a named package is installed.
 */
package com.fennotra.react.android.module;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fennotra.react.android.SalesforceLoginActivity;

public class WebViewModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "com.fennotra.react.android.module.WebViewModule";
    private static final String MODULE_NAME = "WebViewModule";
    private static final int REQUEST_CODE = 1234;

    /**
     * The one pending login promise, shared between open and the listener; null when none is
     * waiting.
     */
    private Promise promise = null;

    private final ActivityEventListener mActivityEventListener =
        new BaseActivityEventListener() {

        @Override
        public void onActivityResult(final Activity activity,
                                     final int requestCode,
                                     final int resultCode,
                                     final Intent intent) {
            // Results for other request codes are ignored, and a result that arrives with no
            // pending promise is dropped.
            if (REQUEST_CODE == requestCode && promise != null) {
                if(resultCode != Activity.RESULT_OK) {
                    promise.resolve(null);
                } else {
                    String credentials = intent.getStringExtra("Token");
                    Log.d(LOG_TAG, "Web View Module Received Token");
                    promise.resolve(credentials);
                }
                // Clearing the field keeps a later result with the same code from resolving this
                // promise a second time.
                promise = null;
            }
        }

    };

    public WebViewModule(final ReactApplicationContext reactContext) {
        super(reactContext);
        // The listener is registered once here, so activity results reach this module for its
        // whole life.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void shouldFallback(final Promise promise) {
        // With no current activity there is no package manager to ask, so the answer is false.
        final Activity activity = getCurrentActivity();
        if(activity == null) {
            promise.resolve(false);
            return;
        }
        final PackageManager packageManager = activity.getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException when the package is absent, and the
            // catch turns that into false, so true means installed.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.salesforce.chatter", 0);
            promise.resolve(packageInfo != null);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void open(final String url, final String provider, final Promise promise) {
        // This replaces any earlier pending promise, and that earlier promise is not resolved
        // afterwards.
        this.promise = promise;
        Log.d(LOG_TAG, "Open URL: " + url);

        // The application context names the same screen, and is there when no activity is.
        Intent intent = new Intent(getReactApplicationContext(), SalesforceLoginActivity.class);
        intent.putExtra("provider", provider);
        intent.putExtra("url", url);
        // The promise is stored before this check. When there is no activity to start from, it
        // resolves null, as a cancelled login does, and is cleared again.
        if(getCurrentActivity() != null) {
            getCurrentActivity().startActivityForResult(intent, REQUEST_CODE);
        } else {
            promise.resolve(null);
            this.promise = null;
        }
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
