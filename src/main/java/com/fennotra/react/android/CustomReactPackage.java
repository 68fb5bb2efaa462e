/*
 * Registers this app's native modules with React Native. createNativeModules builds a fresh
 * instance of each of the eighteen listed modules on the given context, and createViewManagers
 * contributes none. Each call builds new instances, so constructor side effects recur on every
 * call, such as CamCardModule registering its two broadcast receivers.
 */
package com.fennotra.react.android;

import androidx.annotation.NonNull;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.fennotra.react.android.module.BatteryOptimizationModule;
import com.fennotra.react.android.module.CallRecordingModule;
import com.fennotra.react.android.module.CallerIdModule;
import com.fennotra.react.android.module.ContactModule;
import com.fennotra.react.android.module.DefaultHandlerModule;
import com.fennotra.react.android.module.LanguageModule;
import com.fennotra.react.android.module.LoginModule;
import com.fennotra.react.android.module.NotificationListenerModule;
import com.fennotra.react.android.module.ReviewModule;
import com.fennotra.react.android.module.SmsModule;
import com.fennotra.react.android.module.StandaloneCallModule;
import com.fennotra.react.android.module.StandaloneCallRecordPlayerModule;
import com.fennotra.react.android.module.StandaloneContactModule;
import com.fennotra.react.android.module.StandaloneLoginModule;
import com.fennotra.react.android.module.StandaloneTrackModule;
import com.fennotra.react.android.module.WebViewModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomReactPackage implements ReactPackage {

    @NonNull
    @Override
    public List<NativeModule> createNativeModules(@NonNull final ReactApplicationContext reactContext) {
        // React Native identifies modules by getName(), so every module added here needs a
        // distinct name. CallModule needs no import because it lives in this package.
        final List<NativeModule> modules = new ArrayList<>();

        modules.add(new BatteryOptimizationModule(reactContext));
        modules.add(new CallModule(reactContext));
        modules.add(new CamCardModule(reactContext));
        modules.add(new CallerIdModule(reactContext));
        modules.add(new DefaultHandlerModule(reactContext));
        modules.add(new LanguageModule(reactContext));
        modules.add(new WebViewModule(reactContext));
        modules.add(new ContactModule(reactContext));
        modules.add(new SmsModule(reactContext));
        modules.add(new StandaloneLoginModule(reactContext));
        modules.add(new StandaloneCallModule(reactContext));
        modules.add(new StandaloneTrackModule(reactContext));
        modules.add(new LoginModule(reactContext));
        modules.add(new CallRecordingModule(reactContext));
        modules.add(new NotificationListenerModule(reactContext));
        modules.add(new ReviewModule(reactContext));
        modules.add(new StandaloneContactModule(reactContext));
        modules.add(new StandaloneCallRecordPlayerModule(reactContext));

        return modules;
    }

    @NonNull
    @Override
    public List<ViewManager> createViewManagers(@NonNull final ReactApplicationContext reactContext) {
        // No native views are provided, and an empty list rather than null matches the @NonNull
        // return.
        return Collections.emptyList();
    }
}
