/*
 * Tells JavaScript whether this app is granted notification-listener access and opens the system
 * screen where the user can grant it. enabled compares the app's package name against the set of
 * enabled listener packages reported by NotificationManagerCompat. openListenerSettings starts the
 * settings activity from the current foreground activity.
 */
package com.fennotra.react.android.module;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public class NotificationListenerModule extends ReactContextBaseJavaModule {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = NotificationListenerModule.class.getSimpleName();

    private static final String REACT_MODULE_NAME = "NotificationListenerModule";

    public NotificationListenerModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }

    @Override
    public Map<String, Object> getConstants() {
        return Collections.emptyMap();
    }

    @ReactMethod
    public void enabled(final Promise promise) {
        // Ensure Promise
        if (promise == null) {
            return;
        }

        // Get React Context
        final ReactApplicationContext reactContext = getReactApplicationContext();
        if (reactContext == null) {
            return;
        }

        // Get Android Package Name
        final String packageName = reactContext.getPackageName();

        // Fetch Set of Enabled Packages from Android
        final Set<String> packageNames = NotificationManagerCompat.getEnabledListenerPackages(reactContext);

        // Check whether our Package is in Enabled Packages
        if (!packageNames.isEmpty()) {
            // The comparison ignores case. The first match resolves true and returns, so the
            // negative result below is reached only when no entry matches, including when the set
            // is empty.
            for (final String name : packageNames) {
                if (name.equalsIgnoreCase(packageName)) {
                    promise.resolve(true);
                    return;
                }
            }
        }

        // Negative Result
        promise.resolve(false);
    }

    /**
     * Returns nothing to JavaScript. When there is no current activity, the call does nothing, and
     * the caller has no way to tell.
     */
    @ReactMethod
    public void openListenerSettings() {
        // Get Activity for Intent
        final Activity activity = getCurrentActivity();
        if (activity != null) {
            final Intent intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
            // FLAG_ACTIVITY_NEW_TASK starts the settings screen as its own task rather than on top
            // of the app's task.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
    }
}
