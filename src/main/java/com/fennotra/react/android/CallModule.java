/*
 * Bridges call tracking to React Native in two directions. JavaScript calls the @ReactMethod entry
 * points to read and store settings and to start phone calls. Native code reports call outcomes
 * through local broadcasts, which this module turns into JavaScript events. The constructor
 * registers one receiver for three actions and onCatalystInstanceDestroy unregisters it, so events
 * flow only while this module instance lives. Office hours, notification flags and the
 * calls-allowed flag live in separate private SharedPreferences files. Static readers let code
 * without a module instance apply the same settings, with callWithinOfficeHours deciding whether a
 * call's start or end falls inside the stored days and times.
 */
package com.fennotra.react.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fennotra.react.android.call.AutoStartUtil;
import com.fennotra.react.android.call.CallUtil;
import com.fennotra.react.android.cloud.CallClient;
import com.fennotra.react.android.standalone.StandaloneAccountUtil;
import com.fennotra.react.android.standalone.StandaloneCallUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.ISODateTimeFormat;

public class CallModule extends ReactContextBaseJavaModule {

    /**
     * Intent actions the receiver accepts. IntentFilter matching is case-sensitive, so the
     * case-insensitive checks in onReceive only ever see these exact strings.
     */
    public static final String FILTER_LOGGED_CALL = "FilterLoggedCall";
    public static final String FILTER_UNLOGGED_CALL = "FilterUnloggedCall";
    public static final String FILTER_NETWORK_EXCEPTION_CALL = "FilterNetworkExceptionCall";
    /**
     * File and key of the flag written by allowCalls; any code that reads the flag must use the
     * same pair.
     */
    public static final String SHARED_PREFERENCES_NAME = "ReactCallSettings";
    public static final String SHARED_PREFERENCES_KEY = "CallsAllowed";
    private static final String LOG_TAG = CallModule.class.getName();
    private static final String REACT_MODULE_NAME = "CallModule";
    /**
     * Kept in a field so that onCatalystInstanceDestroy unregisters the same instance the
     * constructor registered.
     */
    private final LocalBroadcastReceiver receiver = new LocalBroadcastReceiver();

    public CallModule(ReactApplicationContext reactContext) {
        super(reactContext);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(FILTER_LOGGED_CALL);
        intentFilter.addAction(FILTER_UNLOGGED_CALL);
        intentFilter.addAction(FILTER_NETWORK_EXCEPTION_CALL);
        // Local broadcasts stay within the app's process, so only senders inside the app reach
        // this receiver.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(receiver, intentFilter);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // A reload creates a new module with a new receiver: this one goes with its instance.
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(receiver);
    }

    /**
     * No constants are exported to JavaScript.
     */
    @Override
    public Map<String, Object> getConstants() {
        return Collections.emptyMap();
    }

    /**
     * Resolves an array with one map per distinct account that has a last call. Each map holds
     * account, slot index, contact name, number, timestamp and tracked flag. With no accounts it
     * resolves an empty array, and a null promise returns without work.
     */
    @ReactMethod
    public void getSubscriptions(Promise promise) {
        if (null == promise) {
            return;
        }

        List<String> distinctAccounts = StandaloneAccountUtil.getDistinctAccounts(getReactApplicationContext());
        if (distinctAccounts.isEmpty()) {
            promise.resolve(Arguments.createArray());
            return;
        }

        // While the shared preferences report not initialized, each account is first written with
        // tracked false, before the tracked flags are read below.
        if (!SalestrailSharedPreferences.isInitialized(getReactApplicationContext())) {
            distinctAccounts.forEach(account -> {
                SalestrailSharedPreferences.updateTrackedSim(getReactApplicationContext(), account, false);
            });
        }

        WritableArray subscriptionArray = Arguments.createArray();
        distinctAccounts.stream().map(account -> {
            String slotIndex = StandaloneAccountUtil.getSlotIndex(getReactApplicationContext(), account);
            boolean tracked = SalestrailSharedPreferences.isTracked(getReactApplicationContext(), account);
            StandaloneAccountUtil.StandaloneAccountCall lastCall = StandaloneAccountUtil.getLastCallForAccount(getReactApplicationContext(), account);
            // An account with no last call maps to null and is removed by the filter, so the
            // result can be shorter than the account list.
            if (null == lastCall) {
                return null;
            }

            // The name stays null when the last call has no number; otherwise it is whatever the
            // contact lookup returns for that number.
            String contact = null;
            if (StringUtils.hasText(lastCall.getNumber())) {
                contact = StandaloneCallUtil.getContact(getReactApplicationContext(), lastCall.getNumber());
            }

            WritableMap subscription = Arguments.createMap();
            subscription.putString("account", account);
            subscription.putString("index", slotIndex);
            subscription.putString("name", contact);
            subscription.putString("number", lastCall.getNumber());
            subscription.putDouble("timestamp", lastCall.getTimestamp());
            subscription.putBoolean("tracked", tracked);
            return subscription;
        }).filter(subscription -> Objects.nonNull(subscription)).forEach(subscriptionArray::pushMap);
        promise.resolve(subscriptionArray);
    }

    /**
     * A null promise ends without work. A blank account resolves true without storing anything,
     * the same result as a stored change.
     */
    @ReactMethod
    public void updateSubscription(String account, boolean tracked, Promise promise) {
        if (null == promise) {
            return;
        }

        if (!StringUtils.hasText(account)) {
            promise.resolve(true);
            return;
        }

        SalestrailSharedPreferences.updateTrackedSim(getReactApplicationContext(), account, tracked);
        promise.resolve(true);
    }

    @ReactMethod
    public void showAutoStart(Promise promise) {
        if (null == promise) {
            return;
        }
        // Resolves with whatever AutoStartUtil reports for the current activity.
        promise.resolve(AutoStartUtil.showAutoStart(getCurrentActivity()));
    }

    @ReactMethod
    public void openAutoStart() {
        AutoStartUtil.openAutoStart(getCurrentActivity());
    }

    /**
     * Days are stored as a string set, so duplicates collapse and order is lost.
     * callWithinOfficeHours compares each day with an ISO weekday number written as a string, "1"
     * for Monday to "7" for Sunday. It compares the times as zero-padded "HH:mm" strings. Nothing
     * here checks the values.
     */
    @ReactMethod
    public void setOfficeHourSettings(ReadableArray days, String startTime, String endTime) {
        List<String> daysList = new ArrayList<>();
        for (int i = 0; i < days.size(); i++) {
            daysList.add(days.getString(i));
        }
        SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences("OfficeHourSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putStringSet("days", new HashSet<>(daysList));
        editor.putString("localStartTime", startTime);
        editor.putString("localEndTime", endTime);
        editor.apply();
    }

    @ReactMethod
    public void getOfficeHourSettings(Promise promise) {
        SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences("OfficeHourSettings", Context.MODE_PRIVATE);
        // Unset values fall back to no days and 08:00 to 17:00, the same defaults
        // officeHourSettings uses. Day order in the array is undefined because it comes from a
        // set.
        List<String> days = new ArrayList<>(sharedPreferences.getStringSet("days", Collections.emptySet()));
        String localStartTime = sharedPreferences.getString("localStartTime", "08:00");
        String localEndTime = sharedPreferences.getString("localEndTime", "17:00");

        WritableMap officeHours = Arguments.createMap();
        officeHours.putArray("days", Arguments.fromList(days));
        officeHours.putString("localStartTime", localStartTime);
        officeHours.putString("localEndTime", localEndTime);
        promise.resolve(officeHours);
    }

    /**
     * Reads the office-hour file without a module instance. An unset out-of-hours flag reads as
     * false.
     */
    public static OfficeHourSettings officeHourSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("OfficeHourSettings", Context.MODE_PRIVATE);
        List<String> days = new ArrayList<>(sharedPreferences.getStringSet("days", new HashSet<>()));
        boolean logCallsOutOfOfficeHours = sharedPreferences.getBoolean("logCallsOutOfOfficeHours", false);
        String localStartTime = sharedPreferences.getString("localStartTime", "08:00");
        String localEndTime = sharedPreferences.getString("localEndTime", "17:00");
        return new OfficeHourSettings(days, logCallsOutOfOfficeHours, localStartTime, localEndTime);
    }

    /**
     * True when the call falls inside office hours or when logging outside them is enabled, so
     * with the flag set even a call outside hours is allowed.
     */
    public static boolean allowCallLoggingWithOfficeHours(Context context, String startTime, int duration) {
        OfficeHourSettings settings = officeHourSettings(context);
        return callWithinOfficeHours(context, startTime, duration) || settings.logCallsOutOfOfficeHours;
    }

    /**
     * No stored days means every call counts as within hours.
     */
    public static boolean callWithinOfficeHours(Context context, String startTime, int duration) {
        OfficeHourSettings settings = officeHourSettings(context);
        if (null == settings.getDays() || settings.getDays().isEmpty()) {
            // No Days Defined, Assume Always Log
            return true;
        }
        // Any failure, such as a start time neither ISO format parses, is logged and treated as
        // within hours, so a bad timestamp does not block logging.
        try {
            TimeZone systemTimeZone = TimeZone.getDefault();
            DateTimeFormatter dateTimeFormat = ISODateTimeFormat.dateTime();
            DateTime timeStart;
            try {
                // The ISO timestamp, with its own offset, is moved to the device's default zone,
                // so day and clock time are local. If parsing with millis fails, the no-millis
                // form is tried, and a second failure reaches the outer catch.
                timeStart = dateTimeFormat.parseDateTime(startTime).toDateTime(DateTimeZone.forTimeZone(systemTimeZone));
            } catch (Exception ex) {
                // Fallback for timestamps without millis
                DateTimeFormatter millisFormat = ISODateTimeFormat.dateTimeNoMillis();
                timeStart = millisFormat.parseDateTime(startTime).toDateTime(DateTimeZone.forTimeZone(systemTimeZone));
            }
            // Duration is in seconds: a start at 16:50 with duration 1200 ends at 17:10.
            DateTime timeEnd = timeStart.plusSeconds(duration);

            // Joda numbers days from 1 for Monday to 7 for Sunday. Only the start day is checked,
            // so a call crossing midnight is judged by the day it began.
            String dayOfWeek = String.valueOf(timeStart.getDayOfWeek());
            if (!settings.getDays().contains(dayOfWeek)) {
                // Not Office Hours
                return false;
            }

            // Office Hours Found, Time Verification
            LocalTime startLocalTime = timeStart.toLocalTime();
            LocalTime endLocalTime = timeEnd.toLocalTime();

            // Only the start and end minutes are tested, and seconds are cut off, so 17:00:59
            // reads as "17:00". With hours 08:00 to 17:00, a call at 16:50 for 1200 s passes on
            // its start, and one at 07:50 for 900 s passes on its end at 08:05. A call from 07:00
            // lasting 39600 s ends at 18:00, so it fails although it spans the whole office day.
            String startTimeFormat = startLocalTime.toString("HH:mm");
            String endTimeFormat = endLocalTime.toString("HH:mm");
            return withinTimes(startTimeFormat, settings.getLocalStartTime(), settings.getLocalEndTime())
                    || withinTimes(endTimeFormat, settings.getLocalStartTime(), settings.getLocalEndTime());
        } catch (Exception ex) {
            Log.e(LOG_TAG, "Error", ex);
            return true;
        }
    }

    /**
     * Zero-padded "HH:mm" strings compare lexically in clock order, and both bounds are inclusive.
     * When the start bound is later than the end bound, no time satisfies both checks.
     */
    private static boolean withinTimes(String timeFormat, String officeStart, String officeEnd) {
        boolean afterStart = timeFormat.compareTo(officeStart) >= 0;
        boolean beforeEnd = timeFormat.compareTo(officeEnd) <= 0;
        return afterStart && beforeEnd;
    }

    /**
     * Stores one flag per direction and logged state; getCallNotificationSettings reads them back.
     */
    @ReactMethod
    public void setCallNotificationSettings(boolean inboundLogged, boolean inboundUnlogged, boolean outboundLogged, boolean outboundUnlogged) {
        SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences("CallNotificationSettings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean("notificationInboundLogged", inboundLogged);
        editor.putBoolean("notificationInboundUnlogged", inboundUnlogged);
        editor.putBoolean("notificationOutboundLogged", outboundLogged);
        editor.putBoolean("notificationOutboundUnlogged", outboundUnlogged);
        editor.apply();
    }

    /**
     * Unset flags default to true, so every notification is on until settings are stored.
     */
    public static CallNotificationSettings getCallNotificationSettings(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("CallNotificationSettings", Context.MODE_PRIVATE);
        return new CallNotificationSettings(
                sharedPreferences.getBoolean("notificationInboundLogged", true),
                sharedPreferences.getBoolean("notificationInboundUnlogged", true),
                sharedPreferences.getBoolean("notificationOutboundLogged", true),
                sharedPreferences.getBoolean("notificationOutboundUnlogged", true)
        );
    }

    /**
     * Written with apply, so the write is asynchronous; a null preferences object skips it.
     */
    @ReactMethod
    public void allowCalls(boolean allowCalls) {
        Log.d(LOG_TAG, "Allow Calls Received Value: " + allowCalls);
        SharedPreferences preferences = getReactApplicationContext().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null == preferences) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(SHARED_PREFERENCES_KEY, allowCalls);
        editor.apply();
    }

    @ReactMethod
    public void initializeCall(String number, String id, String sourceId) {
        // Without a SIM in the ready state, no call is recorded or placed.
        if (!isTelephonyEnabled()) {
            Log.d(LOG_TAG, "Telephony not enabled.");
            return;
        }

        // The number is normalized, then formatted for the default locale's country; a number the
        // formatter cannot format stays normalized. The same string is used in the tel URI and
        // passed to CallUtil.
        String normalizedNumber = PhoneNumberUtils.normalizeNumber(number);
        String formattedNumber = PhoneNumberUtils.formatNumber(normalizedNumber, Locale.getDefault().getCountry());
        if (formattedNumber == null) {
            formattedNumber = normalizedNumber;
        }
        String uri = String.format("tel: %s", formattedNumber);
        Intent intent = new Intent(Intent.ACTION_CALL);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(uri));
        // Proceeds only when some activity can handle ACTION_CALL; otherwise the call is neither
        // recorded nor started.
        if (intent.resolveActivity(getReactApplicationContext().getPackageManager()) != null) {
            try {
                // The call is recorded with CallUtil before the dialer starts. A SecurityException
                // from either step, such as a missing call permission, is logged and swallowed; if
                // it comes from recording, the dialer is not started.
                CallUtil.startApplicationCall(
                        getReactApplicationContext().getApplicationContext(),
                        sourceId,
                        id,
                        formattedNumber);
                getReactApplicationContext().getApplicationContext().startActivity(intent);
            } catch (SecurityException ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }
        } else {
            Log.e(LOG_TAG, "Can not Resolve for Action Call Intent");
        }
    }

    /**
     * Emits an unprocessed call as a "Call" event. externalId and externalType are sent as null so
     * that listeners find those keys present. The event is dropped while no React instance is
     * active.
     */
    private void sendCall(CallClient.UnprocessedCallDTO call) {
        if (getReactApplicationContext() == null
                || !getReactApplicationContext().hasActiveCatalystInstance()
                || call == null) {
            return;
        }
        WritableMap callMap = Arguments.createMap();
        callMap.putString("callId", call.getId());
        callMap.putString("externalId", null);
        callMap.putString("externalType", null);
        callMap.putString("sourceId", call.getSourceId());
        callMap.putString("startTime", call.getStartTime());
        callMap.putInt("duration", call.getDuration());
        callMap.putBoolean("answered", call.isAnswered());
        callMap.putBoolean("inbound", call.isInbound());

        Log.d(LOG_TAG, "Sending Unlogged Call to React Native.");
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("Call", callMap);
    }

    /**
     * Emits a logged call as a "Call" event. applicationCall carries the broadcast's UseCustomer
     * extra, and the target keys are added only when the result has a customer.
     */
    private void sendCall(CallClient.CallResult call, boolean useCustomer) {
        if (getReactApplicationContext() == null
                || !getReactApplicationContext().hasActiveCatalystInstance()
                || call == null) {
            return;
        }
        WritableMap callMap = Arguments.createMap();
        callMap.putBoolean("applicationCall", useCustomer);
        callMap.putString("callId", call.getCallId());
        callMap.putString("externalId", call.getExternalId());
        callMap.putString("externalType", call.getExternalType());
        callMap.putString("sourceId", call.getSourceId());

        if (call.getCustomer() != null) {
            String externalId = call.getCustomer().getId();
            String externalType = call.getCustomer().getType();
            callMap.putString("targetExternalId", externalId);
            callMap.putString("targetExternalType", externalType);
        }

        callMap.putString("startTime", call.getStartTime());
        callMap.putInt("duration", call.getDuration());
        callMap.putBoolean("answered", call.isAnswered());
        callMap.putBoolean("inbound", call.isInbound());

        Log.d(LOG_TAG, "Sending Call to React Native.");
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("Call", callMap);
    }

    /**
     * Counts as enabled only when the default SIM state is ready; absent, locked or unknown states
     * all give false.
     */
    private boolean isTelephonyEnabled() {
        TelephonyManager telephonyManager = (TelephonyManager) getReactApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager != null && TelephonyManager.SIM_STATE_READY == telephonyManager.getSimState();
    }

    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }

    /**
     * Inner class, so it emits through the enclosing module's React context rather than the
     * context passed to onReceive.
     */
    private class LocalBroadcastReceiver extends BroadcastReceiver {

        private final String LOG_TAG = LocalBroadcastReceiver.class.getName();

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without a context, an intent or an action are ignored.
            if (null == context
                    || null == intent
                    || !StringUtils.hasText(intent.getAction())) {
                return;
            }
            Log.d(LOG_TAG, "Call Module Received Action: " + intent.getAction());

            // The "Call" extra must be a CallResult for the logged action and an
            // UnprocessedCallDTO for the unlogged one; any other type there throws
            // ClassCastException at the cast.
            if (FILTER_LOGGED_CALL.equalsIgnoreCase(intent.getAction())
                    && intent.getSerializableExtra("Call") != null) {
                sendCall((CallClient.CallResult) intent.getSerializableExtra("Call"),
                        intent.getBooleanExtra("UseCustomer", false));
            }

            if (FILTER_UNLOGGED_CALL.equalsIgnoreCase(intent.getAction())
                    && intent.getSerializableExtra("Call") != null) {
                sendCall((CallClient.UnprocessedCallDTO) intent.getSerializableExtra("Call"));
            }

            // Emits "insert_call_network_failure" only when both target fields have text and a
            // React instance is active; otherwise the broadcast is dropped.
            if (FILTER_NETWORK_EXCEPTION_CALL.equalsIgnoreCase(intent.getAction())) {
                String targetExternalId = intent.getStringExtra("TargetExternalId");
                String targetExternalType = intent.getStringExtra("TargetExternalType");
                if (StringUtils.hasText(targetExternalId) && StringUtils.hasText(targetExternalType)) {
                    if (getReactApplicationContext() == null
                            || !getReactApplicationContext().hasActiveCatalystInstance()) {
                        return;
                    }
                    WritableMap callMap = Arguments.createMap();
                    callMap.putString("targetExternalId", targetExternalId);
                    callMap.putString("targetExternalType", targetExternalType);
                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("insert_call_network_failure", callMap);
                }
            }
        }
    }

    /**
     * Holder built by officeHourSettings: days are ISO weekday numbers as strings, and the times
     * are "HH:mm" strings compared by callWithinOfficeHours.
     */
    public static class OfficeHourSettings {
        private final List<String> days;
        private final boolean logCallsOutOfOfficeHours;
        private final String localStartTime;
        private final String localEndTime;

        public OfficeHourSettings(List<String> days, boolean logCallsOutOfOfficeHours, String localStartTime, String localEndTime) {
            this.days = days;
            this.logCallsOutOfOfficeHours = logCallsOutOfOfficeHours;
            this.localStartTime = localStartTime;
            this.localEndTime = localEndTime;
        }

        public List<String> getDays() {
            return days;
        }

        public boolean isLogCallsOutOfOfficeHours() {
            return logCallsOutOfOfficeHours;
        }

        public String getLocalStartTime() {
            return localStartTime;
        }

        public String getLocalEndTime() {
            return localEndTime;
        }
    }

    /**
     * Holder for the four notification flags returned by getCallNotificationSettings.
     */
    public static class CallNotificationSettings {
        private final boolean notificationInboundLogged;
        private final boolean notificationInboundUnlogged;
        private final boolean notificationOutboundLogged;
        private final boolean notificationOutboundUnlogged;

        public CallNotificationSettings(boolean notificationInboundLogged, boolean notificationInboundUnlogged, boolean notificationOutboundLogged, boolean notificationOutboundUnlogged) {
            this.notificationInboundLogged = notificationInboundLogged;
            this.notificationInboundUnlogged = notificationInboundUnlogged;
            this.notificationOutboundLogged = notificationOutboundLogged;
            this.notificationOutboundUnlogged = notificationOutboundUnlogged;
        }

        public boolean isNotificationInboundLogged() {
            return notificationInboundLogged;
        }

        public boolean isNotificationInboundUnlogged() {
            return notificationInboundUnlogged;
        }

        public boolean isNotificationOutboundLogged() {
            return notificationOutboundLogged;
        }

        public boolean isNotificationOutboundUnlogged() {
            return notificationOutboundUnlogged;
        }
    }
}
