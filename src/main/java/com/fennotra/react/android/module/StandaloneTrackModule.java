/*
 * Sends analytics events from JavaScript to AppsFlyer and Firebase Analytics, and builds an invite
 * link for sharing. share reads the stored credentials, puts the referrer id and name on a link
 * generator and, once the link arrives asynchronously, opens the system share chooser with a
 * message that holds it. Each track method logs one event with an empty values map, its name
 * picked by a boolean flag where there is one; trackDial logs to AppsFlyer only. No method returns
 * anything to JavaScript.
 */
package com.fennotra.react.android.module;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.CreateOneLinkHttpTask;
import com.appsflyer.share.LinkGenerator;
import com.appsflyer.share.ShareInviteHelper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.fennotra.react.android.standalone.StandaloneCredentials;
import com.fennotra.react.android.standalone.StandaloneCredentialsUtil;
import com.fennotra.react.android.standalone.StandaloneShareBroadcastReceiver;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class StandaloneTrackModule extends ReactContextBaseJavaModule {

    private static final String REACT_MODULE_NAME = "StandaloneTrackModule";
    /**
     * The tag is taken from the class's simple name rather than written out.
     */
    private static final String LOG_TAG = StandaloneTrackModule.class.getSimpleName();

    public StandaloneTrackModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public Map<String, Object> getConstants() {
        return Collections.emptyMap();
    }

    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }

    @ReactMethod
    public void share() {

        StandaloneCredentials credentials = StandaloneCredentialsUtil.getCredentials(getReactApplicationContext());
        // Without stored credentials there is no referrer to attach, so share returns silently.
        if(credentials == null) {
            return;
        }
        String userId = credentials.getId();
        final String name = credentials.getName();

        LinkGenerator linkGenerator = ShareInviteHelper.generateInviteUrl(getReactApplicationContext());
        linkGenerator.setReferrerCustomerId(userId);
        linkGenerator.setReferrerName(name);

        // The listener runs after generateLink finishes. onResponse opens the chooser, and
        // onResponseError only logs, so JavaScript never learns that a share failed.
        CreateOneLinkHttpTask.ResponseListener responseListener = new CreateOneLinkHttpTask.ResponseListener() {

            @Override
            public void onResponse(String link) {
                Log.d(LOG_TAG, "Invitation Link: " + link);

                // The message is the referrer name, a fixed invitation sentence, a newline and
                // then the link.
                final String shareMessage = name + " would like to invite you to use CallPilot\n" + link;

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                sendIntent.setType("text/plain");
                // The IntentSender lets StandaloneShareBroadcastReceiver learn which share target
                // was picked; this createChooser overload needs API 22 or higher. Request code 888
                // with FLAG_UPDATE_CURRENT reuses one PendingIntent for every share. FLAG_MUTABLE
                // lets the chooser add the picked component.
                Intent shareIntent = Intent.createChooser(sendIntent, null, PendingIntent.getBroadcast(
                        getReactApplicationContext(),
                        888,
                        new Intent(getReactApplicationContext(), StandaloneShareBroadcastReceiver.class),
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE).getIntentSender());
                // NEW_TASK is needed because startActivity is called on the application context,
                // not on an activity.
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getReactApplicationContext().startActivity(shareIntent);
            }

            @Override
            public void onResponseError(String error) {
                Log.d(LOG_TAG, "Invitation Error: " + error);
            }
        };

        // generateLink only starts the request, and share returns before any link exists.
        linkGenerator.generateLink(getReactApplicationContext(), responseListener);
    }

    @ReactMethod
    public void trackManualCall() {
        // An empty values map means the AppsFlyer event carries no parameters; the Firebase event
        // gets a null bundle.
        HashMap<String, Object> values = new HashMap<>();
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                "tracked_call_added",
                values);
        FirebaseAnalytics.getInstance(getReactApplicationContext()).logEvent("tracked_call_added", null);
    }

    @ReactMethod
    public void trackAutoStart() {
        HashMap<String, Object> values = new HashMap<>();
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                "in_app_auto_start",
                values);
        FirebaseAnalytics.getInstance(getReactApplicationContext()).logEvent("in_app_auto_start", null);
    }

    @ReactMethod
    public void trackCall(boolean isPrivate) {
        HashMap<String, Object> values = new HashMap<>();
        // With isPrivate true, both services receive in_app_call_private; with false,
        // in_app_call_tracked.
        String eventName =  isPrivate ? "in_app_call_private" : "in_app_call_tracked";
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                eventName,
                values);
        FirebaseAnalytics.getInstance(getReactApplicationContext()).logEvent(eventName, null);
    }

    @ReactMethod
    public void trackDayForward(boolean isPrivate) {
        HashMap<String, Object> values = new HashMap<>();
        // The flag picks between two event names in the same way as trackCall.
        String eventName =  isPrivate ? "day_forward_private" : "day_forward_tracked";
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                eventName,
                values);
        FirebaseAnalytics.getInstance(getReactApplicationContext()).logEvent(eventName, null);
    }

    @ReactMethod
    public void trackDayBack(boolean isPrivate) {
        HashMap<String, Object> values = new HashMap<>();
        // The same flag pattern as trackDayForward, with back instead of forward in the names.
        String eventName =  isPrivate ? "day_back_private" : "day_back_tracked";
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                eventName,
                values);
        FirebaseAnalytics.getInstance(getReactApplicationContext()).logEvent(eventName, null);
    }

    @ReactMethod
    public void trackDial() {
        // Unlike the other track methods, this event goes to AppsFlyer only, not to Firebase.
        HashMap<String, Object> values = new HashMap<>();
        String eventName =  "click_to_dial_tab";
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                eventName,
                values);
    }

    @ReactMethod
    public void trackClassification(boolean isTracked) {
        HashMap<String, Object> values = new HashMap<>();
        // Here true maps to the tracked name, while the other methods use true for the private
        // name.
        String eventName =  isTracked ? "call_to_tracked" : "call_to_private";
        AppsFlyerLib.getInstance().logEvent(
                getReactApplicationContext(),
                eventName,
                values);

        FirebaseAnalytics.getInstance(getReactApplicationContext()).logEvent(eventName, null);
    }
}
