/*
 * Bridges login credential storage to React Native: each method forwards to
 * SalestrailCredentialsUtil with the application context and settles the JS promise with the
 * result. A call with no promise returns at once, since there is nothing to settle. Failures are
 * handled in two ways. expired rejects with code "1", while logout resolves false instead; both
 * log the exception and report it to Crashlytics. getCredentials turns the stored credentials
 * object into a flat string map for JavaScript.
 */
package com.fennotra.react.android.module;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fennotra.react.android.SalestrailCredentialsUtil;

import java.util.Collections;
import java.util.Map;

public class LoginModule extends ReactContextBaseJavaModule {
    private static final String LOG_TAG = LoginModule.class.getSimpleName();

    private static final String REACT_MODULE_NAME = "LoginModule";

    public LoginModule(ReactApplicationContext reactContext) {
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

    /**
     * The JS argument order is email, firstname, userId, lastname, password, provider, username.
     * The utility receives them reordered as email, firstname, lastname, password, provider,
     * userId, username, so any change to either signature must keep this mapping in step.
     */
    @ReactMethod
    public void create(final String email, final String firstname, final String userId, final String lastname, final String password, final String provider, final String username, final Promise promise) {
        // Ensure Promise
        if (promise == null) {
            return;
        }

        promise.resolve(SalestrailCredentialsUtil.create(getReactApplicationContext(), email, firstname, lastname, password, provider, userId, username));
    }

    @ReactMethod
    public void exists(final Promise promise) {
        // Ensure Promise
        if (promise == null) {
            return;
        }

        promise.resolve(SalestrailCredentialsUtil.exists(getReactApplicationContext()));
    }

    @ReactMethod
    public void expired(final Promise promise) {
        // Ensure Promise
        if (promise == null) {
            return;
        }

        // Only this method rejects the promise on failure, so callers must handle a rejection here
        // but not from the other methods.
        try {
            promise.resolve(SalestrailCredentialsUtil.expired(getReactApplicationContext()));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
            promise.reject("1", "Server Exception");
        }
    }

    @ReactMethod
    public void getCredentials(final Promise promise) {
        // Ensure Promise
        if (promise == null) {
            return;
        }

        // Get Credentials
        final SalestrailCredentialsUtil.SalestrailCredentials credentials = SalestrailCredentialsUtil.getCredentials(getReactApplicationContext());
        // When no credentials are stored, JavaScript gets null rather than an empty map, so
        // callers can tell "logged out" from "stored with blank fields".
        if (credentials == null) {
            promise.resolve(null);
            return;
        }

        // Convert to Hash
        final WritableMap map = Arguments.createMap();
        map.putString("email", credentials.getEmail());
        map.putString("firstname", credentials.getFirstname());
        map.putString("id", credentials.getUserId());
        map.putString("lastname", credentials.getLastname());
        map.putString("password", credentials.getPassword());
        map.putString("provider", credentials.getProvider());
        map.putString("token", credentials.getToken());
        map.putString("username", credentials.getUsername());

        // Return
        promise.resolve(map);
    }

    @ReactMethod
    public void getValidToken(final Promise promise) {
        // Ensure Promise
        if (promise == null) {
            return;
        }

        promise.resolve(SalestrailCredentialsUtil.getValidToken(getReactApplicationContext()));
    }

    @ReactMethod
    public void logout(final Promise promise) {
        // Ensure Promise
        if (promise == null) {
            return;
        }

        // Try Removing Credentials
        try {
            // Resolves whatever deleteCredentials reports. A thrown exception becomes false, so
            // JavaScript always gets a boolean and never a rejection.
            promise.resolve(SalestrailCredentialsUtil.deleteCredentials(getReactApplicationContext()));
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
            promise.resolve(false);
        }
    }
}
