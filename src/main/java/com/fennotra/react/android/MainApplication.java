package com.fennotra.react.android;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.fennotra.react.android.async.StartCallLogDeltaWorker;
import com.fennotra.react.android.async.StartCallerIdWorker;
import com.fennotra.react.android.async.StartForegroundService;
import com.fennotra.react.android.async.StartStandaloneCallBackgroundWorker;
import com.fennotra.react.android.async.StartStandaloneForegroundService;

import java.util.Arrays;
import java.util.List;

/**
 * The app's start: hands this app's native modules to React Native, creates the notification
 * channels the app posts to, and starts the call tracking that the stored credentials allow.
 */
public class MainApplication extends Application implements ReactApplication {

    private final ReactNativeHost reactNativeHost = new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return BuildConfig.DEBUG;
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.asList(new MainReactPackage(), new CustomReactPackage());
        }

        @Override
        protected String getJSMainModuleName() {
            return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
            return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
            return true;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return reactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        SoLoader.init(this, false);

        // From Android 8.0 a notification on a channel that does not exist is not shown.
        NotificationChannels.createCallerIdChannel(this);
        NotificationChannels.createCallerIdServiceChannel(this);
        NotificationChannels.createCallIntegrationChannel(this);
        NotificationChannels.createLoggedCallChannel(this);
        NotificationChannels.createUnloggedCallChannel(this);
        NotificationChannels.createForegroundChannel(this);

        // Each of these checks the stored credentials first and does nothing without them.
        new StartForegroundService(this).execute();
        new StartCallLogDeltaWorker(this).execute();
        new StartCallerIdWorker(this).execute();
        new StartStandaloneForegroundService(this).execute();
        new StartStandaloneCallBackgroundWorker(this).execute();
    }
}
