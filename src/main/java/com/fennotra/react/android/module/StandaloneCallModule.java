/*
 * Exposes call-tracking features to JavaScript. It lists phone accounts with their last call and
 * tracked flag, stores per-account and WhatsApp tracking choices in StandaloneSharedPreferences,
 * looks up contacts and the country code, places calls or opens the dialer, and reports the
 * device's ANDROID_ID. The constructor registers a WorkerBroadcastReceiver for two
 * worker-completed local actions, which it forwards to JavaScript as "InitialLoadCompleted" and
 * "CallIntegrated" events. onCatalystInstanceDestroy unregisters that receiver. Methods with a
 * promise return at once when it is null; the others give no result back.
 */
package com.fennotra.react.android.module;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings.Secure;
import android.telephony.PhoneNumberUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter;
import com.fennotra.react.android.StandaloneSharedPreferences;
import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.call.AutoStartUtil;
import com.fennotra.react.android.standalone.StandaloneAccountUtil;
import com.fennotra.react.android.standalone.StandaloneCall;
import com.fennotra.react.android.standalone.StandaloneCallUtil;
import com.fennotra.react.android.standalone.StandaloneUtil;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class StandaloneCallModule extends ReactContextBaseJavaModule {
    /**
     * Local broadcast actions that background workers send and that the receiver filters on. They
     * are public so senders can use the same strings.
     */
    public static final String ACTION_CALL_WORKER_COMPLETED = "CallWorkerCompleted";
    public static final String ACTION_RX_WORKER_COMPLETED = "RxWorkerCompleted";

    private static final String LOG_TAG = StandaloneCallModule.class.getSimpleName();

    private static final String REACT_MODULE_NAME = "StandaloneCallModule";

    public WorkerBroadcastReceiver receiver = null;
    /**
     * Kept so the inner receiver can emit events and check whether the catalyst instance is still
     * active.
     */
    private ReactApplicationContext reactContext = null;

    public StandaloneCallModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        // Register the Local Broadcast Receiver for Worker Events
        receiver = new WorkerBroadcastReceiver();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_RX_WORKER_COMPLETED);
        filter.addAction(ACTION_CALL_WORKER_COMPLETED);
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(receiver, filter);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // A reload creates a new module with a new receiver: this one goes with its instance.
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(receiver);
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }

    @ReactMethod
    public void whatsAppTracked(final Promise promise) {
        if (promise == null) {
            return;
        }

        // Check whether Tracked
        promise.resolve(StandaloneSharedPreferences.isTracked(getReactApplicationContext(), "WhatsApp"));
    }

    @ReactMethod
    public void getSubscriptions(final Promise promise) {
        if (promise == null) {
            return;
        }

        final List<String> linePhoneAccounts = StandaloneAccountUtil.getDistinctAccounts(getReactApplicationContext());
        // With no accounts, JavaScript gets an empty array, not null.
        if (linePhoneAccounts.isEmpty()) {
            promise.resolve(Arguments.createArray());
            return;
        }

        final boolean sharedPreferenceInitialized = StandaloneSharedPreferences.isInitialized(getReactApplicationContext());
        // Before the preferences are first set up, each account found is written as untracked, so
        // new SIMs start untracked.
        if (!sharedPreferenceInitialized) {
            linePhoneAccounts.forEach(accountId -> {
                StandaloneSharedPreferences.updateTrackedSim(getReactApplicationContext(), accountId, false);
            });
        }

        final WritableArray output = Arguments.createArray();
        linePhoneAccounts
                .stream()
                .map(account -> {
                    final String index = StandaloneAccountUtil.getSlotIndex(getReactApplicationContext(), account);
                    final boolean tracked = StandaloneSharedPreferences.isTracked(getReactApplicationContext(), account);
                    final StandaloneAccountUtil.StandaloneAccountCall lastCall = StandaloneAccountUtil.getLastCallForAccount(getReactApplicationContext(), account);
                    if (lastCall == null) {
                        return null;
                    }

                    final String name = StringUtils.hasText(lastCall.getNumber()) ? StandaloneCallUtil.getContact(getReactApplicationContext(), lastCall.getNumber()) : null;

                    final WritableMap data = Arguments.createMap();
                    data.putString("account", account);
                    data.putString("index", index);
                    data.putString("name", name);
                    data.putString("number", lastCall.getNumber());
                    // The timestamp is passed through putDouble, because bridge maps have no long
                    // type. JavaScript receives it as a number.
                    data.putDouble("timestamp", lastCall.getTimestamp());
                    data.putBoolean("tracked", tracked);
                    return data;
                }).filter(Objects::nonNull)
                .forEach(output::pushMap);

        // Resolve with Array
        promise.resolve(output);
    }

    @ReactMethod
    public void updateSubscription(final String account, final boolean tracked, final Promise promise) {
        if (promise == null) {
            return;
        }

        // A blank or null account is accepted as success without writing anything. Callers cannot
        // tell it apart from a real update.
        if (!StringUtils.hasText(account)) {
            promise.resolve(true);
            return;
        }

        StandaloneSharedPreferences.updateTrackedSim(getReactApplicationContext(), account, tracked);
        promise.resolve(true);
    }

    @ReactMethod
    public void getClient(final Promise promise) {
        if (promise == null) {
            return;
        }

        // ANDROID_ID is a per-device value read from Settings.Secure and is returned as the client
        // identifier.
        final String androidId = Secure.getString(getReactApplicationContext().getContentResolver(), Secure.ANDROID_ID);
        promise.resolve(androidId);
    }

    @ReactMethod
    public void openAutoStart() {
        AutoStartUtil.openAutoStart(getReactApplicationContext());
    }

    @ReactMethod
    public void showAutoStart(final Promise promise) {
        if (promise == null) {
            return;
        }

        promise.resolve(AutoStartUtil.showAutoStart(getReactApplicationContext()));
    }

    @ReactMethod
    public void call(final String number, final boolean external) {
        // Each guard below returns without any result to JavaScript, so a missing activity,
        // telephony turned off or a missing CALL_PHONE grant all look the same to the caller: no
        // call is placed.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        // Check if Telephony is Enabled
        final boolean telephonyEnabled = StandaloneCallUtil.isTelephonyEnabled(activity);
        if (!telephonyEnabled) {
            return;
        }

        // normalizeNumber keeps digits and a leading plus and maps letters to keypad digits, so
        // "+1 (650) 555-0100" becomes "+16505550100". The result is then formatted for the default
        // locale's country. A number the formatter cannot format is dialed as cleaned.
        final String cleaned = PhoneNumberUtils.normalizeNumber(number);
        final String formatted = PhoneNumberUtils.formatNumber(cleaned, Locale.getDefault().getCountry());
        Log.d(LOG_TAG, "Normalized Call: " + formatted);
        // Falls back to the cleaned digits when formatNumber gives null, so the URI always carries
        // some number.
        final String outgoing = String.format("tel: %s", formatted != null ? formatted : cleaned);

        // Create the Intent and Call
        final Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(outgoing));

        // Check Permission
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE);
        // The permission is only checked, never requested. Without it the call is logged and
        // dropped.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            // Make Call
            activity.startActivity(intent);
        } else {
            Log.d(LOG_TAG, "No Permission to Call. Request?");
        }
    }

    @ReactMethod
    public void openDialer() {
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            return;
        }

        // ACTION_DIAL opens the dialer with no number and needs no call permission, unlike
        // ACTION_CALL above.
        final Intent intent = new Intent(Intent.ACTION_DIAL);
        activity.startActivity(intent);
    }

    @ReactMethod
    public void getContact(final String number, final Promise promise) {
        if (promise == null) {
            return;
        }

        // Find Contact
        final String contact = StandaloneCallUtil.getContact(getReactApplicationContext(), number);

        // Return Contact
        promise.resolve(contact);
    }

    @ReactMethod
    public void getCountryCode(final Promise promise) {
        if (promise == null) {
            return;
        }

        final String code = StandaloneUtil.getCountryCode(getReactApplicationContext());
        promise.resolve(code);
    }

    /**
     * Converts a StandaloneCall into a bridge map and returns null for a null call. The
     * timestamp's millis go through putDouble, the same way as in getSubscriptions.
     */
    private WritableMap toCall(final StandaloneCall call) {
        if (call == null) {
            return null;
        }

        final WritableMap map = Arguments.createMap();
        map.putString("account", call.getAccount());
        map.putString("country", call.getCountry());
        map.putInt("duration", call.getDuration());
        map.putString("formatted", call.getFormatted());
        map.putString("number", call.getNumber());
        map.putString("sourceId", call.getSourceId());
        map.putDouble("timestamp", call.getTimestamp().getMillis());
        map.putBoolean("answered", call.isAnswered());
        map.putBoolean("inbound", call.isInbound());
        return map;
    }

    /**
     * A non-static inner class, so it uses the module's reactContext field. Events are emitted
     * only while a catalyst instance is active; broadcasts that arrive otherwise are dropped.
     */
    private class WorkerBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Skip if No Context or Intent
            if (context == null || intent == null) {
                return;
            }

            // Get Intent Action
            final String action = intent.getAction();

            // Check RX Worker Completed Action
            if (StringUtils.hasText(action) && ACTION_RX_WORKER_COMPLETED.equalsIgnoreCase(action)) {
                // Logging
                Log.d(LOG_TAG, "RX Worker has Seriously Completed Everything!");

                // Emit Event to React Native
                if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
                    Log.d(LOG_TAG, "Sending Event to React Native");
                    reactContext.getJSModule(RCTDeviceEventEmitter.class).emit("InitialLoadCompleted", true);
                }
            }

            // Check Call Worker Completed Action
            if (StringUtils.hasText(action) && ACTION_CALL_WORKER_COMPLETED.equals(action)) {
                // Logging
                Log.d(LOG_TAG, "Call Worker has Seriously Completed!");

                // Emit Event to React Native
                if (reactContext != null && reactContext.hasActiveCatalystInstance()) {
                    // Sent with a null payload: the event only signals that call integration
                    // finished.
                    reactContext.getJSModule(RCTDeviceEventEmitter.class).emit("CallIntegrated", null);
                }
            }
        }
    }
}
