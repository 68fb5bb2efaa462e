/*
 * Exposes battery and background-restriction checks to React Native JavaScript through
 * promise-based methods. requestBatteryOptimizationIgnore keeps its promise in a field and opens
 * the system exemption dialog. The activity listener registered in the constructor then resolves
 * that stored promise when a result with the matching request code arrives. The other methods
 * resolve at once, falling back to false when there is no current activity, no system service, or
 * an Android version without the API.
 */
package com.fennotra.react.android.module;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BatteryOptimizationModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = BatteryOptimizationModule.class.getName();
    private static final String MODULE_NAME = "BatteryOptimizationModule";
    /**
     * Tags the exemption dialog so results from other activities started by the host are ignored.
     */
    private static final int REQUEST_CODE = 5671;
    /**
     * Holds at most one pending request; a later call replaces it.
     */
    private Promise promise = null;

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            if (REQUEST_CODE == requestCode) {
                if (null != promise) {
                    // RESULT_OK resolves true; a dismissed dialog, for example a back press giving
                    // RESULT_CANCELED, resolves false.
                    if (resultCode != Activity.RESULT_OK) {
                        promise.resolve(false);
                    } else {
                        promise.resolve(true);
                    }

                    // Cleared so a repeated result with the same request code cannot resolve the
                    // promise twice.
                    promise = null;
                }
            }
        }
    };

    public BatteryOptimizationModule(ReactApplicationContext reactContext) {
        super(reactContext);

        // Without this registration the dialog result would never reach the stored promise.
        reactContext.addActivityEventListener(mActivityEventListener);
    }

    @ReactMethod
    public void requestBatteryOptimizationIgnore(Promise promise) {
        // Stored before the checks. With no activity no dialog opens and the promise resolves
        // false; below API 23 it stays pending until replaced.
        this.promise = promise;

        final Activity currentActivity = getCurrentActivity();
        if (null == currentActivity) {
            promise.resolve(false);
            return;
        }

        // The ignore-battery-optimizations settings action exists from API 23 (M) onward.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + currentActivity.getPackageName()));

            currentActivity.startActivityForResult(intent, REQUEST_CODE);
        }
    }


    @ReactMethod
    public void isBackgroundRestricted(Promise promise) {
        final Activity activity = getCurrentActivity();
        if (null == activity) {
            promise.resolve(false);
            return;
        }

        final ActivityManager manager = (ActivityManager) activity.getSystemService(
                Context.ACTIVITY_SERVICE);
        if (null == manager) {
            promise.resolve(false);
            return;
        }

        // ActivityManager.isBackgroundRestricted exists from API 28 (P); older versions report
        // false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

            boolean restricted = manager.isBackgroundRestricted();
            Log.d(LOG_TAG, "Battery Optimization Module Background Restricted: " + restricted);

            promise.resolve(restricted);
            return;
        }

        promise.resolve(false);
    }

    @ReactMethod
    public void isBatteryOptimized(Promise promise) {
        final Activity activity = getCurrentActivity();
        if (null == activity) {
            promise.resolve(false);
            return;
        }

        final PowerManager manager = (PowerManager) activity.getSystemService(
                Context.POWER_SERVICE);
        if (null == manager) {
            promise.resolve(false);
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // Resolves true when the app is exempt from battery optimization, and false while it
            // is still optimized.
            boolean optimized = manager.isIgnoringBatteryOptimizations(activity.getPackageName());
            Log.d(LOG_TAG, "Battery Optimization Module Optimized: " + optimized);

            promise.resolve(optimized);
            return;
        }

        promise.resolve(false);
    }

    @ReactMethod
    public void openApplicationSettings() {
        final Activity currentActivity = getCurrentActivity();
        if (null == currentActivity) {
            return;
        }

        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // setFlags replaces any existing flags with NEW_TASK. NO_HISTORY and EXCLUDE_FROM_RECENTS
        // are then added, so the settings screen leaves no back-stack or recents entry.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setData(Uri.parse("package:" + currentActivity.getPackageName()));

        currentActivity.startActivity(intent);
    }

    @Override
    public String getName() {
        // The name JavaScript uses to reach this module through NativeModules.
        return MODULE_NAME;
    }
}
