package com.fennotra.react.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.fennotra.react.android.call.CallUtil;
import com.fennotra.react.android.cloud.CallClient;

import java.util.ArrayList;
import java.util.List;

/**
 *
 * Call Service that will run in the background to process calls and determine
 * whether or not they match the application phone number.
 *
 */
public class CallService extends IntentService {

    /* Fields */
    private static final String LOG_TAG = CallService.class.getCanonicalName();

    /* Actions */
    public static final String ACTION_CALL_STARTED = "CallStarted";
    public static final String ACTION_HANDLE_CALL = "HandleCall";

    /**
     *
     * Default Constructor
     *
     */
    public CallService() {
        super(CallService.class.getName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(LOG_TAG, "Call Service On Handle Intent");

        // Runs before the intent check, so the service goes to the foreground even when the intent
        // is null or has no action.
        startForegroundService();

        if (intent == null || !StringUtils.hasText(intent.getAction())) {
            Log.d(LOG_TAG, "Terminate Call Service. No Intent.");
            return;
        }

        // Actions are compared ignoring case. Any other action does nothing beyond the foreground
        // step.
        if (ACTION_CALL_STARTED.equalsIgnoreCase(intent.getAction())) {
            handleCallStarted(intent);
        } else if (ACTION_HANDLE_CALL.equalsIgnoreCase(intent.getAction())) {
            handleCalls();
        }
    }

    /**
     *
     * Method that will capture the phone and external data and store it
     * in the Shared Preferences which will be used to compare against when
     * the Call Log changes.
     *
     * @param intent - the Intent containing the values to store.
     */
    private void handleCallStarted(Intent intent) {
        Log.d(LOG_TAG, "Call Service Received Call Started.");

        String externalId = intent.getStringExtra("ExternalId");
        String externalType = intent.getStringExtra("ExternalType");
        String number = intent.getStringExtra("Number");

        SharedPreferences callInfoPreferences = getSharedPreferences("SalesTrailCallInfo", Context.MODE_PRIVATE);
        if (callInfoPreferences == null) {
            return;
        }

        // Old call info is cleared first, so a field missing from this intent does not keep a
        // value from an earlier call.
        SharedPreferences.Editor editor = callInfoPreferences.edit();
        editor.clear();
        editor.apply();

        // Blank extras are stored as null, which removes the key, so integrate later falls back to
        // its getString defaults.
        editor.putString("ExternalId", StringUtils.hasText(externalId) ? externalId : null);
        editor.putString("ExternalType", StringUtils.hasText(externalType) ? externalType : null);
        editor.putString("Number", StringUtils.hasText(number) ? number : null);
        editor.apply();

        Log.d(LOG_TAG, "Call Started to Preferences: " + externalId);
        Log.d(LOG_TAG, "Call Started to Preferences: " + externalType);
        Log.d(LOG_TAG, "Call Started to Preferences: " + number);
    }

    /**
     *
     * Method that will query the phones Call Log so as to fetch information that is relevant
     * to the application phone.
     *
     */
    private void handleCalls() {
        Log.d(LOG_TAG, "Call Service Received Handle Call.");

        // Without call permissions nothing is read, and the stored call info is left in place.
        if (!PermissionUtil.hasCallPermissions(this)) {
            Log.d(LOG_TAG, "Terminate Handle Call. No Permission.");
            return;
        }

        // Blocks this worker thread for two seconds before the call log is queried.
        waitForSeconds(2);

        List<Call> calls = CallUtil.getCallChanges(this);
        Log.d(LOG_TAG, "Received " + calls.size() + " Calls to Integrate.");

        // Each call is matched against the same stored call info, which is cleared only after the
        // loop.
        for (Call call : calls) {
            integrate(call);
        }

        SharedPreferences callInfoPreferences = getSharedPreferences("SalesTrailCallInfo", Context.MODE_PRIVATE);
        if (callInfoPreferences == null) {
            return;
        }

        // Clearing both stores here means the next CallStarted begins from empty data. The early
        // returns above leave them untouched.
        SharedPreferences.Editor editor = callInfoPreferences.edit();
        editor.clear();
        editor.apply();

        CallReceiverPreferences.del(this);
    }

    /**
     *
     * Method that will wait the thread for the specified number of seconds.
     *
     * @param seconds - the number of seconds to wait
     */
    private void waitForSeconds(int seconds) {
        // Example: seconds 2 gives a wake-up time 2000 ms ahead. seconds * 1000 is int arithmetic,
        // so it overflows above 2,147,483 seconds.
        long wakeUp = System.currentTimeMillis() + (seconds * 1000);
        // Loops and waits again for the remaining time, because wait can return early on a notify
        // or a spurious wakeup. At least 1 ms is waited: the clock can reach wakeUp after the loop
        // check, and wait(0) would wait for a notify that never comes.
        while (System.currentTimeMillis() < wakeUp) {
            synchronized (this) {
                try {
                    wait(Math.max(1, wakeUp - System.currentTimeMillis()));
                } catch (Exception ex) {
                    Log.e(LOG_TAG, ex.getMessage());
                }
            }
        }
    }

    /**
     *
     * Method that will process the Call and integrate it within the
     * application.
     *
     * @param call - the Call to integrate
     */
    private void integrate(Call call) {
        SharedPreferences callInfoPreferences = getSharedPreferences("SalesTrailCallInfo", Context.MODE_PRIVATE);

        String appPhone = callInfoPreferences.getString("Number", "");
        String externalId = callInfoPreferences.getString("ExternalId", "");
        String externalType = callInfoPreferences.getString("ExternalType", "");

        Log.i(LOG_TAG, String.format("From Shared Preferences: %s, %s(%s)", appPhone, externalId, externalType));

        String formattedAppPhone = CallUtil.format(appPhone);
        String formattedCallPhone = CallUtil.format(call.getOriginalPhone());

        Log.d(LOG_TAG, "Formatted Application Phone: " + formattedAppPhone);
        Log.d(LOG_TAG, "Formatted Call Log Phone: " + formattedCallPhone);

        List<CallClient.UnprocessedCallCustomer> customers = new ArrayList<>();
        // EXACT_MATCH, NSN_MATCH and SHORT_NSN_MATCH all count as a match here. NO_MATCH and
        // NOT_A_NUMBER leave the customer list empty.
        PhoneNumberUtil.MatchType matchType = PhoneNumberUtil.getInstance().isNumberMatch(formattedAppPhone, formattedCallPhone);
        Log.d(LOG_TAG, "Google Match Returned: " + matchType.name());
        if (PhoneNumberUtil.MatchType.NO_MATCH != matchType && PhoneNumberUtil.MatchType.NOT_A_NUMBER != matchType) {
            customers.add(new CallClient.UnprocessedCallCustomer(externalId, externalType));
        }

        // The call is logged whether or not it matched. The customer list carries the stored
        // external id only on a match.
        CallClient.UnprocessedCallInsertResult insertResult = CallUtil.logCall(this, call, formattedCallPhone, customers);
        // A null result is recorded in CallLogPreferences with its source id and external ids,
        // with no broadcast or notification.
        if (insertResult == null) {
            Log.d(LOG_TAG, "Insert Call Returned Null. Add to Worker");
            CallLogPreferences.addToCallSet(this, call.getSourceId(), externalId, externalType);
        } else if (insertResult.isLoggedToCrm()) {
            CallClient.CallResult savedCall = CallUtil.getLoggedCall(this, insertResult.getCallId());
            if (savedCall != null) {
                // UseCustomer tells listeners whether a customer was attached. A notification
                // follows only when none was.
                boolean isCustomer = !customers.isEmpty();
                Intent filterIntent = new Intent("FilterLoggedCall");
                filterIntent.putExtra("Call", savedCall);
                filterIntent.putExtra("UseCustomer", isCustomer);
                LocalBroadcastManager.getInstance(this).sendBroadcast(filterIntent);

                if (!isCustomer) {
                    Log.d(LOG_TAG, "Create Notification from Logged Call");
                    NotificationChannels.createLoggedCallNotification(this, savedCall);
                }
            }
        } else {
            // The unlogged broadcast goes out before the call is fetched, so it is sent even when
            // that fetch returns null.
            Intent filterIntent = new Intent("FilterUnloggedCall");
            LocalBroadcastManager.getInstance(this).sendBroadcast(filterIntent);

            CallClient.UnprocessedCallDTO unprocessedCall = CallUtil.getUnloggedCall(this, insertResult.getCallId());
            if (unprocessedCall != null) {
                Log.d(LOG_TAG, "Create Notification from Unlogged Call");
                NotificationChannels.createUnloggedCallNotification(this, unprocessedCall, formattedCallPhone);
            }
        }
    }

    /**
     *
     * Method that will start the Call Integration Service in the foreground.
     *
     */
    private void startForegroundService() {
        // Below Android 8.0 the service runs without a foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.getCallIntegrationChannelId(this))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.notification_call_service_title))
                    .setContentText(getResources().getString(R.string.notification_call_service_body))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Notification id 1 differs from the caller id service's id, so the two foreground
            // notifications stay separate.
            startForeground(1, builder.build());
        }
    }
}
