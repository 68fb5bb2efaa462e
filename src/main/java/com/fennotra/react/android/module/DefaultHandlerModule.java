/*
 * Asks Android to make this app the default phone dialer and reports the outcome to JavaScript.
 * requestHandler resolves true at once if the app already holds the role (checked through
 * TelecomManager), and false when there is no foreground activity. Otherwise it launches the
 * system change-dialer screen. The activity event listener registered in the constructor then
 * resolves the stored promise with whether the user accepted. The single promise field is the only
 * state the two share.
 */
package com.fennotra.react.android.module;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.telecom.TelecomManager;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class DefaultHandlerModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "DefaultHandler";
    /**
     * Tags the change-dialer request so the listener can tell its result apart.
     */
    private static final int REQUEST_CODE_CHANGE_DIALER = 1;

    private Promise promise = null;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(
                Activity activity,
                final int requestCode,
                final int resultCode,
                final Intent data) {

            System.out.println("On Activity Result in Default Handler");

            // Any activity result that arrives while a request is pending settles it. Only
            // RESULT_OK with request code 1 gives true; every other result gives false, and the
            // field is cleared either way.
            if (DefaultHandlerModule.this.promise != null) {
                if (Activity.RESULT_OK == resultCode && REQUEST_CODE_CHANGE_DIALER == requestCode) {
                    DefaultHandlerModule.this.promise.resolve(true);
                } else {
                    DefaultHandlerModule.this.promise.resolve(false);
                }
            }
            DefaultHandlerModule.this.promise = null;
        }
    };

    public DefaultHandlerModule(ReactApplicationContext context) {
        super(context);
        context.addActivityEventListener(mActivityEventListener);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        System.out.println("Default Handler Module On Destroy");
    }

    @ReactMethod
    public void requestHandler(final Promise promise) {
        this.promise = promise;

        System.out.println("Request Default Handler from React Native.");

        boolean isDefaultDialer = isDefaultDialer();
        if (isDefaultDialer) {
            System.out.println("Salestrail is already Default Dialer.");
            promise.resolve(true);
            return;
        }

        Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.resolve(false);
            return;
        }

        String packageName = getReactApplicationContext().getPackageName();
        final Intent intent = new Intent(TelecomManager.ACTION_CHANGE_DEFAULT_DIALER);
        intent.putExtra(TelecomManager.EXTRA_CHANGE_DEFAULT_DIALER_PACKAGE_NAME, packageName);
        // No launch options bundle is passed.
        activity.startActivityForResult(intent, REQUEST_CODE_CHANGE_DIALER, null);
    }

    private boolean isDefaultDialer() {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        // The default-dialer query on TelecomManager exists from API 23 (M). Below that the app
        // counts as not default, so requestHandler goes on to launch the change intent.
        if (currentApiVersion < Build.VERSION_CODES.M) {
            return false;
        }

        TelecomManager manager = getReactApplicationContext().getSystemService(TelecomManager.class);
        if (manager == null) {
            return false;
        }

        String current = getReactApplicationContext().getPackageName();
        System.out.println("Package Name: " + current);
        System.out.println("Default Dialer Package Name: " + manager.getDefaultDialerPackage());
        // getDefaultDialerPackage can return null. equals then gives false, and the app is treated
        // as not the default dialer.
        return current.equals(manager.getDefaultDialerPackage());
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
