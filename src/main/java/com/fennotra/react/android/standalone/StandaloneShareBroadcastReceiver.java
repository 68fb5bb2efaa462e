/*
 * Receives the chooser callback that reports which app an invitation was shared with. It logs the
 * target package to both AppsFlyer and Firebase Analytics under one event name with a single
 * "target" parameter.
 */
package com.fennotra.react.android.standalone;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;

/**
 * Told by the invite chooser of StandaloneTrackModule.share which app the user shared with, and
 * logs that to AppsFlyer and Firebase Analytics like the module's other events.
 */
public class StandaloneShareBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = StandaloneShareBroadcastReceiver.class.getSimpleName();
    private static final String EVENT_NAME = "invite_shared";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        // The system adds this extra only when the chooser was started with a callback. Without
        // it, the event still fires with "unknown" as its target.
        ComponentName target = intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
        String targetPackage = target == null ? "unknown" : target.getPackageName();
        Log.d(LOG_TAG, "Invitation Shared With: " + targetPackage);

        // The same key and value go to both services, so their reports can be compared directly.
        HashMap<String, Object> values = new HashMap<>();
        values.put("target", targetPackage);
        AppsFlyerLib.getInstance().logEvent(context, EVENT_NAME, values);
        Bundle parameters = new Bundle();
        parameters.putString("target", targetPackage);
        FirebaseAnalytics.getInstance(context).logEvent(EVENT_NAME, parameters);
    }
}
