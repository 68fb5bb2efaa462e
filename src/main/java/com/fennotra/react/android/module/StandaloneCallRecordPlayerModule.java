/*
 * Registers a native module named "StandaloneCallRecordPlayerModule" that has no bridge methods
 * and no constants of its own. JavaScript can find it by name but cannot call anything on it.
 */
package com.fennotra.react.android.module;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class StandaloneCallRecordPlayerModule extends ReactContextBaseJavaModule {
    @SuppressWarnings("unused")
    private static final String LOG_TAG = StandaloneCallRecordPlayerModule.class.getSimpleName();

    /**
     * This string is what getName returns, and JavaScript looks the module up by it, so renaming
     * it breaks every JS reference.
     */
    private static final String REACT_MODULE_NAME = "StandaloneCallRecordPlayerModule";

    public StandaloneCallRecordPlayerModule(ReactApplicationContext context) {
        super(context);
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }
}
