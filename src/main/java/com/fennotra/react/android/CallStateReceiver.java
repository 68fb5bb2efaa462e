package com.fennotra.react.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fennotra.react.android.async.StartCallerIdService;
import com.fennotra.react.android.async.StartForegroundService;

/**
 *
 * Call State Receiver that will listen for changes to the state of a phones call.
 * On boot, or when the call state changes to a state other than idle, the
 * foreground service is started.
 *
 */
public class CallStateReceiver extends BroadcastReceiver {

    /* Fields */
    private static final String LOG_TAG = CallStateReceiver.class.getCanonicalName();
    /**
     * This is static, so the last state is kept across receiver instances in the same process. It
     * starts empty, so the first state always passes.
     */
    private static String lastState = "";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !StringUtils.hasText(intent.getAction())) {
            Log.d(LOG_TAG, "Invalid Parameters");
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_BOOT_COMPLETED.equalsIgnoreCase(action)) {
            Log.d(LOG_TAG, "Call State Receiver Received Boot Completed.");
            new StartForegroundService(context).execute();
        } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equalsIgnoreCase(action)) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Log.d(LOG_TAG, "Call State Receiver Terminate. No Bundle.");
                return;
            }

            String currentState = bundle.getString(TelephonyManager.EXTRA_STATE);
            if (!StringUtils.hasText(currentState)) {
                Log.d(LOG_TAG, "Call State Receiver Received Null State. Terminate.");
                return;
            }

            // A repeated broadcast of an unchanged state is dropped, so one state change starts
            // the service only once.
            if (currentState.equalsIgnoreCase(lastState)) {
                return;
            } else {
                lastState = currentState;
            }

            // IDLE is still recorded above, so the next RINGING or OFFHOOK counts as a change and
            // starts the service.
            if (!TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(currentState)) {
                new StartForegroundService(context).execute();
            }

            // A ringing call shows the caller ID popup for its number.
            if (TelephonyManager.EXTRA_STATE_RINGING.equalsIgnoreCase(currentState)) {
                new StartCallerIdService(context, bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER)).execute();
            }

            // The call has ended, and its popup with it: stopping is allowed from the background,
            // and the service removes its window in onDestroy.
            if (TelephonyManager.EXTRA_STATE_IDLE.equalsIgnoreCase(currentState)) {
                context.stopService(new Intent(context, CallerIdService.class));
            }
        }
    }
}
