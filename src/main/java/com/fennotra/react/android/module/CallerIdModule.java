/*
 * Exposes one JavaScript call that logs the caller ID settings (whether display is allowed, and
 * its position) and saves them through CallerIdPreferences. It exports no constants.
 */
package com.fennotra.react.android.module;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.fennotra.react.android.CallerIdPreferences;

import java.util.Collections;
import java.util.Map;

public class CallerIdModule extends ReactContextBaseJavaModule {
    private static final String REACT_MODULE_NAME = "CallerIdModule";
    private static final String LOG_TAG = CallerIdModule.class.getName();

    private static final int REQUEST_CODE = 955;

    public CallerIdModule(ReactApplicationContext context) {
        super(context);
    }

    @Nullable
    @Override
    public Map<String, Object> getConstants() {
        return Collections.emptyMap();
    }

    @ReactMethod
    public void updateCallerIdPreferences(Boolean allowed, String position) {
        Log.d(LOG_TAG, "Update Caller ID Preferences");
        Log.d(LOG_TAG, "Caller ID Allowed: " + allowed);
        Log.d(LOG_TAG, "Caller ID Position: " + position);

        CallerIdPreferences.update(getReactApplicationContext(), allowed, position);
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }
}
