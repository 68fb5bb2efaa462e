package com.fennotra.react.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.facebook.soloader.SoLoader;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Collections;

/**
 * The device's part before MainApplication.onCreate, which Robolectric runs in its place: SoLoader
 * in test mode (no native libraries here), the AndroidKeyStore stand-in, WorkManager with a
 * synchronous executor, Firebase as its init provider would start it, and Remote Config pointing
 * the app at the backend (-Dbackend, else the test run's stand-in).
 */
public class TestMainApplication extends MainApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        FakeAndroidKeyStore.install();
        WorkManagerTestInitHelper.initializeTestWorkManager(this,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());

        // No Crashlytics settings fetch or installation registration: this device has no network
        getSharedPreferences("com.google.firebase.crashlytics", Context.MODE_PRIVATE).edit()
                .putBoolean("firebase_crashlytics_collection_enabled", false).commit();
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        String backend = System.getProperty("backend");
        Task<Void> defaults = FirebaseRemoteConfig.getInstance().setDefaultsAsync(
                Collections.singletonMap("salestrail_url_production", backend != null ? backend : Backend.url()));
        long deadline = System.currentTimeMillis() + 10_000;
        while (!defaults.isComplete() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        super.onCreate();
    }
}
