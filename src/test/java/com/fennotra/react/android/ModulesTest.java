/*
 * Runs the app's native modules through ReactHost the way JavaScript calls them, then checks each
 * promise's value or the events the modules emitted. Before each test, setUp prepares the device,
 * builds a resumed activity and creates a host for that activity that waits only 200 ms for a
 * promise. A call that opens a screen for a result therefore returns unsettled. deliverResult then
 * settles it: it takes the activity the module started and passes that activity's request code and
 * the answer to the React context. Contacts, a speech recogniser, SMS broadcasts and secure
 * settings are faked on the device before the calls that read them.
 */
package com.fennotra.react.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fennotra.react.android.module.SmsModule;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * The JavaScript-facing helpers, called through the host example's ReactHost with a current
 * activity, as React Native calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class ModulesTest {

    /**
     * The host under test. It is rebuilt for each test, with the activity below as its current
     * activity.
     */
    private ReactHost host;
    /**
     * Modules start other screens from this activity, and the tests read those started intents
     * back through its shadow.
     */
    private Activity activity;

    @Before
    public void setUp() {
        // Runs first, because both the activity and the host below are built on Device.app().
        Device.setUp();
        // The in-app review service is not on this device: the review request fails at once
        shadowOf(Device.app()).declareActionUnbindable("com.google.android.finsky.BIND_IN_APP_REVIEW_SERVICE");
        // setup() takes the activity through create, start and resume, so it is live when the host
        // is given it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new ReactHost().withActivity(activity);
        // A short wait keeps calls that need an activity result from blocking for the default 10
        // seconds. They return unsettled, and deliverResult settles them.
        host.patienceMillis = 200;
    }

    /** React Native hands the current activity's results to the modules. */
    private void deliverResult(int resultCode, Intent data) {
        // Takes the oldest activity started for a result and removes it from the queue, so each
        // delivery answers exactly one start.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // Passing the recorded request code lets the module that started the activity recognise
        // the result as its own.
        host.context.onActivityResult(activity, started.requestCode, resultCode, data);
    }

    @Test
    public void defaultDialerRequestResolvesWithTheUsersAnswer() {
        // The first request opens a screen for a result, so its promise is still open when the 200
        // ms wait ends.
        ReactHost.Result result = host.call("DefaultHandler.requestHandler()");
        assertFalse(result.settled());
        deliverResult(Activity.RESULT_OK, null);
        // RESULT_OK counts as yes even though no data intent comes back.
        assertEquals(true, result.value);

        // Once the telecom service reports this app as the default dialer, a second request
        // resolves true within the wait, with no result delivered.
        shadowOf(Device.app().getSystemService(TelecomManager.class)).setDefaultDialerPackage(Device.app().getPackageName());
        assertEquals(true, host.call("DefaultHandler.requestHandler()").value);
    }

    @Test
    public void languagesAreListedWithTheDefaultOne() {
        // Even with no recogniser installed, the default language resolves as a map whose "tag"
        // holds a language tag.
        ReadableMap language = (ReadableMap) host.call("LanguageModule.getDefaultLanguage()").value;
        assertEquals("en-US", language.getString("tag"));

        // The phone's speech recogniser answers the languages it supports
        ComponentName search = new ComponentName("com.example.speech", "com.example.speech.Search");
        // Registers a recogniser activity with the package manager. It carries the details entry
        // in its metadata and resolves ACTION_WEB_SEARCH in the default category.
        android.content.pm.ActivityInfo searchInfo = new android.content.pm.ActivityInfo();
        searchInfo.packageName = search.getPackageName();
        searchInfo.name = search.getClassName();
        searchInfo.metaData = new Bundle();
        searchInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "com.example.speech.Details");
        shadowOf(Device.app().getPackageManager()).addOrUpdateActivity(searchInfo);
        IntentFilter filter = new IntentFilter(RecognizerIntent.ACTION_WEB_SEARCH);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(Device.app().getPackageManager()).addIntentFilterForActivity(search, filter);
        // Answers the language-details broadcast in place of the recogniser's own service,
        // returning the supported tags in its result extras.
        Device.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // getResultExtras(true) creates an empty bundle when none exists, so the put never
                // meets null.
                Bundle extras = getResultExtras(true);
                extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(List.of("en-US", "fi-FI")));
                setResultExtras(extras);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));
        // Index 1 holds fi-FI, the second tag the receiver returned, so each supported tag becomes
        // its own map.
        ReadableArray languages = (ReadableArray) host.call("LanguageModule.getLanguages()").value;
        assertEquals("fi-FI", languages.getMap(1).getString("tag"));
    }

    @Test
    public void webLoginResolvesTheTokenUrlOfItsProvider() {
        // Opening with a provider name starts the login screen for a result. The promise stays
        // open until that result is delivered.
        ReactHost.Result result = host.call("WebViewModule.open(\"https://login.example.com/start\", \"salesforce\")");
        // peek leaves the intent queued, so deliverResult can consume it at the end of the test.
        Intent login = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(SalesforceLoginActivity.class.getName(), login.getComponent().getClassName());

        // The login screen is built from the very intent the module started, so it gets the same
        // URL and provider extras.
        SalesforceLoginActivity screen = Robolectric.buildActivity(SalesforceLoginActivity.class, login).setup().get();
        // The WebView is read as the first child of the content frame, where the screen set it as
        // its view.
        WebView page = (WebView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        // A finished page whose URL lacks the provider's path leaves the screen open.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://login.example.com/oauth/other");
        assertFalse(screen.isFinishing());
        // This URL carries the provider name from the open call, and loading it finishes the
        // screen with the URL as its result.
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://app.example.com/salesforce/T0K3N");
        assertTrue(screen.isFinishing());

        // Hands the screen's own result code and intent to the module, as React Native would on
        // return.
        deliverResult(shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals("https://app.example.com/salesforce/T0K3N", result.value);
        // After a login that returned a token URL, shouldFallback answers false.
        assertEquals(false, host.call("WebViewModule.shouldFallback()").value);
    }

    @Test
    public void callsThatNeedAnActivityStillAnswerWithoutOne() {
        // onHostDestroy drops the current activity, so every call below runs with none.
        host.context.onHostDestroy();
        // open still resolves rather than throwing or waiting for a result.
        assertTrue(host.call("WebViewModule.open(\"https://login.example.com/start\", \"salesforce\")").resolved);
        // The card scan resolves at once with an empty "data" array.
        ReadableMap card = (ReadableMap) host.call("CamCardModule.bcr(\"aGVsbG8=\")").value;
        assertEquals(0, card.getArray("data").size());
        assertTrue(host.call("ContactsModule.onContactReceive()").resolved);
    }

    @Test
    public void pickedContactBecomesCardFieldsAndNumbersFindNames() {
        // addContact returns the new contact's id. The extra data rows and the picked URI below
        // both use it.
        long id = Device.addContact("Sara Holm", "+358 40 7654321");
        Device.addContactData(id, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, "Sara",
                ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, "Holm");
        Device.addContactData(id, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Organization.COMPANY, "Holm & Co");
        Device.addContactData(id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                ContactsContract.CommonDataKinds.Email.ADDRESS, "sara@holm.example");

        // A cancelled pick still resolves its promise, so JavaScript is not left waiting.
        ReactHost.Result cancelled = host.call("ContactsModule.onContactReceive()");
        deliverResult(Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.resolved);

        ReactHost.Result result = host.call("ContactsModule.onContactReceive()");
        // The result data is a contact URI ending in the id, the form a contact picker returns.
        deliverResult(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/" + id)));
        ReadableArray fields = ((ReadableMap) result.value).getArray("data");
        // Given name sits at index 0, family name at 1, company at 2 and email at 6. The indexes
        // between are card fields this test does not check.
        assertEquals("Sara", fields.getMap(0).getString("fieldValue"));
        assertEquals("Holm", fields.getMap(1).getString("fieldValue"));
        assertEquals("Holm & Co", fields.getMap(2).getString("fieldValue"));
        assertEquals("sara@holm.example", fields.getMap(6).getString("fieldValue"));

        // A number written with spaces, exactly as stored, resolves to the contact's display name.
        assertEquals("Sara Holm", host.call("ContactsModule.onContactReceiveWithNumber(\"+358 40 7654321\")").value);
        // A partial term finds the single contact once, even though several of its fields contain
        // it.
        ReadableArray found = (ReadableArray) host.call("StandaloneContactModule.search(\"hol\")").value;
        assertEquals(1, found.size());
    }

    @Test
    public void verificationSmsBecomesAVerificationCodeEvent() {
        // JavaScript listening twice still gets one event a message
        host.call("SmsModule.listen()");
        // Only the second listen's promise is waited on. The first is left unchecked.
        ReactHost.Result listening = host.call("SmsModule.listen()");
        // Blocks until the second listen settles, which marks the retriever as started.
        Device.waitFor("retriever start", listening::settled);

        // The broadcast is aimed at the app's package with a SUCCESS status, the shape the SMS
        // retriever sends.
        Intent retrieved = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(Device.app().getPackageName());
        retrieved.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS));
        retrieved.putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your code is 482913 abcdefghijk");
        Device.app().sendBroadcast(retrieved);
        // The event arrives asynchronously, so the test waits until one has been emitted.
        Device.waitFor("VerificationCode", () -> !host.events.isEmpty());
        // The event's "code" carries only the six digits taken from the message.
        assertEquals("482913", ((ReadableMap) host.events.get(0).data).getString("code"));

        // After stop, a local verification broadcast emits nothing.
        host.call("SmsModule.stop()");
        LocalBroadcastManager.getInstance(Device.app()).sendBroadcast(
                new Intent(SmsModule.FILTER_SMS_VERIFICATION).putExtra("Message", "code 111111"));
        Device.idle();
        // The count stays at 1. That shows stop removed listening, and the double listen produced
        // one event for the one message.
        assertEquals(1, host.events.size());
    }

    @Test
    public void notificationListenerAndBatterySettings() {
        // The secure setting lists no listener yet, so enabled answers false.
        assertEquals(false, host.call("NotificationListenerModule.enabled()").value);
        // Putting the flattened Listener component in enabled_notification_listeners is what turns
        // enabled to true.
        Settings.Secure.putString(Device.app().getContentResolver(), "enabled_notification_listeners",
                new ComponentName(Device.app(), "com.fennotra.react.android.Listener").flattenToString());
        assertEquals(true, host.call("NotificationListenerModule.enabled()").value);
        host.call("NotificationListenerModule.openListenerSettings()");
        // The settings calls start their screens from the current activity, so the shadow records
        // each action.
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        // On this device neither battery restriction applies, so both checks answer false.
        assertEquals(false, host.call("BatteryOptimizationModule.isBackgroundRestricted()").value);
        assertEquals(false, host.call("BatteryOptimizationModule.isBatteryOptimized()").value);
        host.call("BatteryOptimizationModule.openApplicationSettings()");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        host.call("BatteryOptimizationModule.requestBatteryOptimizationIgnore()");
        // The ignore-optimisation request is started for a result, not as a plain activity.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void reviewIsAskedOncePerCycle() {
        // The "STReview" preferences keep, under STReviewDate, the epoch milliseconds before which
        // no review is asked again.
        SharedPreferences review = Device.app().getSharedPreferences("STReview", Context.MODE_PRIVATE);
        host.call("ReviewModule.askForReview(60)");
        long next = review.getLong("STReviewDate", -1);
        // An argument of 60 stores a time more than 59 minutes ahead, so the argument counts
        // minutes: 60 × 60,000 ms = 3,600,000 ms.
        assertTrue(next > System.currentTimeMillis() + 59 * 60_000L);

        host.call("ReviewModule.askForReview(60)");
        // A second ask before that time leaves the stored date unchanged.
        assertEquals(next, review.getLong("STReviewDate", -1));

        // Moving the stored date one second into the past opens a new cycle.
        review.edit().putLong("STReviewDate", System.currentTimeMillis() - 1000).commit();
        host.call("ReviewModule.askForReview(5)");
        long asked = review.getLong("STReviewDate", -1);
        // The new date lies between 4 minutes ahead and the earlier 60-minute date, so it comes
        // from the new argument of 5.
        assertTrue(asked > System.currentTimeMillis() + 4 * 60_000L && asked < next);
    }

    @Test
    public void contactSearchWithoutATermFindsNothing() {
        Device.addContact("Sara Holm", "+358407654321");
        // An empty term returns an empty array, even though a contact exists.
        assertEquals(0, ((ReadableArray) host.call("StandaloneContactModule.search(\"\")").value).size());
        // An unknown number resolves to the empty string rather than rejecting.
        assertEquals("", host.call("ContactsModule.onContactReceiveWithNumber(\"+1 555 0100\")").value);
    }
}
