/*
 * Reads SMS verification codes and emits them to JavaScript. listen registers a local broadcast
 * receiver for the FILTER_SMS_VERIFICATION action and starts the Play services SMS Retriever. The
 * promise resolves true or false depending on whether the retriever started. The receiver takes
 * the "Message" extra of a matching local broadcast, pulls the first six-digit run and emits it as
 * a "VerificationCode" event. stop unregisters the receiver. Receiving depends on some other
 * component broadcasting the SMS text locally under that action.
 */
package com.fennotra.react.android.module;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fennotra.react.android.StringUtils;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmsModule extends ReactContextBaseJavaModule {
    /**
     * Public so the component that gets the SMS can broadcast under the same action string that
     * the receiver filters on.
     */
    public static final String FILTER_SMS_VERIFICATION = "FilterSMSVerification";

    private static final String LOG_TAG = SmsModule.class.getSimpleName();

    private static final String REACT_MODULE_NAME = "SmsModule";

    /**
     * Holds the receiver from the latest listen call so that stop can unregister it. It is null
     * when not listening.
     */
    private BroadcastReceiver receiver;

    public SmsModule(ReactApplicationContext reactContext) {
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
    public void listen(final Promise promise) {
        // Logging
        Log.d(LOG_TAG, "SMS Module - Start Listening");

        // Ensure Promise
        if (promise == null) {
            return;
        }

        // Register Local Broadcast Receiver, in place of one an earlier listen registered
        stop();
        receiver = new LocalBroadcastReceiver(getReactApplicationContext());
        final IntentFilter filter = new IntentFilter();
        filter.addAction(FILTER_SMS_VERIFICATION);
        // Registration happens before the retriever starts, so a message that arrives quickly
        // after the start is not missed.
        LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(receiver, filter);

        final SmsRetrieverClient client = SmsRetriever.getClient(getReactApplicationContext());
        final Task<Void> task = client.startSmsRetriever();
        // The promise never rejects. A failed start resolves false and is reported to Crashlytics,
        // but the receiver stays registered until stop is called.
        task.addOnSuccessListener(o -> promise.resolve(Boolean.TRUE));
        task.addOnFailureListener(error -> {
            Log.d(LOG_TAG, error.getLocalizedMessage());
            FirebaseCrashlytics.getInstance().recordException(error);
            promise.resolve(Boolean.FALSE);
        });
    }

    @ReactMethod
    public void stop() {
        // Logging
        Log.d(LOG_TAG, "SMS Module - Stop Listening");

        // Stop Listening - Remove Receiver
        if (receiver != null) {
            LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(receiver);
            receiver = null;
        }
    }

    /**
     * Static, so it holds only the React context passed in and no reference to the module
     * instance.
     */
    private static class LocalBroadcastReceiver extends BroadcastReceiver {
        private final ReactApplicationContext reactContext;
        private final String LOG_TAG = LocalBroadcastReceiver.class.getSimpleName();

        public LocalBroadcastReceiver(final ReactApplicationContext reactContext) {
            this.reactContext = reactContext;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skip Invalid Parameters
            if (context == null || intent == null) {
                return;
            } else if (!FILTER_SMS_VERIFICATION.equalsIgnoreCase(intent.getAction())) {
                return;
            }

            // Extract Message from Intent
            final String message = intent.getStringExtra("Message");
            if (!StringUtils.hasText(message)) {
                return;
            }

            // Logging
            Log.d(LOG_TAG, "SMS Local Broadcast Receiver Received: " + message);

            // Takes the first run of six consecutive digits. For "Your code is 123456", code is
            // "123456"; for "ref 12345678", it is "123456", the first six digits of the longer
            // run. With no such run, code is null.
            final Pattern CODE_PATTERN = Pattern.compile("\\d{6}");
            final Matcher matcher = CODE_PATTERN.matcher(message);

            final String code = matcher.find() ? matcher.group() : null;

            // Convert to React Native Format
            final WritableMap data = Arguments.createMap();
            data.putString("code", code);

            // Emit to React Native
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("VerificationCode", data);
        }
    }
}
