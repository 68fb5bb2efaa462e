/*
 * Bridges sign-in state to JavaScript. login reads the stored authorization, logout clears tracked
 * data and then credentials, updateUser logs registration analytics before updating the user, and
 * register creates credentials and on success sets the analytics user, logs a login event and
 * starts a foreground service. getCredentials and register both pass credentials through toJSON.
 * Every bridge method returns without doing anything when its promise is null.
 */
package com.fennotra.react.android.module;

import static android.content.Context.MODE_PRIVATE;

import android.content.SharedPreferences;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fennotra.react.android.StandaloneSharedPreferences;
import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.async.StartStandaloneForegroundService;
import com.fennotra.react.android.standalone.StandaloneCredentials;
import com.fennotra.react.android.standalone.StandaloneCredentialsUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StandaloneLoginModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "StandaloneLoginModule";
    private static final String REACT_MODULE_NAME = "StandaloneLoginModule";

    public StandaloneLoginModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> getConstants() {
        return Collections.emptyMap();
    }

    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }

    @ReactMethod
    public void login(final Promise promise) {
        if(promise == null) {
            return;
        }

        String authorization =
            StandaloneCredentialsUtil.getAuthorization(getReactApplicationContext());
        // When hasText rejects the stored value, the promise resolves null rather than the string,
        // so JavaScript has one value for not logged in.
        if(StringUtils.hasText(authorization)) {
            promise.resolve(authorization);
        } else {
            promise.resolve(null);
        }
    }

    @ReactMethod
    public void logout(final Promise promise) {
        if(promise == null) {
            return;
        }

        // Tracked data is deleted before credentials. If either step throws, the error is logged,
        // reported to Crashlytics and the promise resolves false; otherwise it resolves whatever
        // deleteCredentials returns.
        try {
            StandaloneSharedPreferences.deleteTracked(getReactApplicationContext());
            promise.resolve(StandaloneCredentialsUtil
                    .deleteCredentials(getReactApplicationContext()));
        } catch(Exception exception) {
            Log.e(LOG_TAG, exception.getMessage(), exception);
            FirebaseCrashlytics.getInstance().recordException(exception);
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void updateUser(final String username, final String password, final Promise promise) {
        if(promise == null) {
            return;
        }
        // INSTALL_TIME is read from the INITIAL_DATE preferences and defaults to 0 when missing,
        // in which case the duration becomes seconds since the epoch.
        final SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences("INITIAL_DATE", MODE_PRIVATE);
        final long startTime = sharedPreferences.getLong("INSTALL_TIME", 0);
        final long registrationTime = System.currentTimeMillis();
        // Milliseconds are turned into whole seconds by integer division, which truncates: an
        // install at 1,000,000 ms and a registration at 1,125,500 ms give 125.
        long durationBetween = (registrationTime - startTime) / 1000;

        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("duration", durationBetween);
        // Both analytics events are logged before the update and whatever its outcome.
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                "app_registration_duration",
                eventValue);
        
        Map<String, Object> completeRegistrationEventValue = new HashMap<String, Object>();
        completeRegistrationEventValue.put("source", "app");
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                "af_complete_registration",
                completeRegistrationEventValue);

        // The arguments go in as password, then username, the reverse of this method's own
        // parameter order.
        promise.resolve(StandaloneCredentialsUtil.updateUser(
                getReactApplicationContext(),
                password,
                username));
    }

    @ReactMethod
    public void getCredentials(final Promise promise) {
        // This log line runs before the null check, so it appears even when the call does nothing.
        Log.d(LOG_TAG, "Standalone Login Module Get Credentials");
        if(promise == null) {
            return;
        }

        StandaloneCredentials credentials = StandaloneCredentialsUtil
            .getCredentials(getReactApplicationContext());
        Log.d(LOG_TAG, "Standalone Login Module Received Credentials: " + credentials);
        if(credentials == null) {
            promise.resolve(null);
        } else {
            promise.resolve(toJSON(credentials));
        }
    }

    @ReactMethod
    public void register(final String username,
                         final String password,
                         final String name,
                         final Promise promise) {
        if(promise == null) {
            return;
        }

        StandaloneCredentials credentials =
            StandaloneCredentialsUtil
                .register(getReactApplicationContext(), username, password, name);

        // A null result resolves null and skips the analytics and the service start.
        if(credentials == null) {
            promise.resolve(null);
        } else {

            // The customer user id is set before af_login is logged, so that event carries this
            // username.
            AppsFlyerLib.getInstance().setCustomerUserId(username);
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("source", "app");
            AppsFlyerLib.getInstance().logEvent(
                    getReactApplicationContext(),
                    "af_login",
                    eventValue);
            // The service is started with execute() and the promise is resolved straight after,
            // without waiting on any result from it.
            new StartStandaloneForegroundService(getReactApplicationContext()).execute();
            promise.resolve(toJSON(credentials));
        }
    }

    /**
     * Builds the map JavaScript receives, with six string keys. A null argument gives an empty
     * map.
     */
    private WritableMap toJSON(final StandaloneCredentials credentials) {
        WritableMap json = Arguments.createMap();
        if(credentials != null) {
            json.putString("email", credentials.getEmail());
            json.putString("id", credentials.getId());
            json.putString("name", credentials.getName());
            json.putString("password", credentials.getPassword());
            json.putString("token", credentials.getToken());
            json.putString("username", credentials.getUsername());
        }
        return json;
    }
}
