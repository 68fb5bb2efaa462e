/*
 * Drives the standalone-mode native modules through ReactHost by method-call strings such as
 * "StandaloneLoginModule.login()". Each answer is read from the result's value, and emitted events
 * from host.events. Every test starts from Device.setUp with a ready SIM and a new random
 * username. Most tests then register that account before exercising one area: login storage,
 * device-derived call data, call-log upload by workers, recording upload and download, recording
 * settings or sharing. Background work is driven from the test itself: it runs workers by tag with
 * Device.runWork, starts services with Device.runStartedServices and waits on a condition with
 * Device.waitFor.
 */
package com.fennotra.react.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fennotra.react.android.async.DownloadAzureBlobTask;
import com.fennotra.react.android.async.StartStandaloneCallBackgroundWorker;
import com.fennotra.react.android.cloud.CloudClient;
import com.fennotra.react.android.module.CallRecordingModule;
import com.fennotra.react.android.standalone.CallClient;
import com.fennotra.react.android.standalone.StandaloneCallForegroundService;
import com.fennotra.react.android.standalone.StandaloneCallUtil;
import com.fennotra.react.android.standalone.recording.CallRecordPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Standalone mode, run as the app joins it: modules from CustomReactPackage, the foreground
 * service and workers the app starts, the backend stand-in with its blob storage.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneModeTest {

    /**
     * Built anew in setUp after Device.setUp; every module call in the tests goes through it and
     * its events list.
     */
    private ReactHost host;
    /**
     * A UUID-based address made fresh for each test, so each test registers a name that has not
     * been used before.
     */
    private String username;

    @Before
    public void setUp() {
        // Device.setUp comes first because the SIM shadow and the ReactHost below both work on
        // Device.app().
        Device.setUp();
        // The SIM is marked ready before the host is built and settled; the call tests later
        // change this same TelephonyManager shadow, for example its country.
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        host = new ReactHost();
        Device.settle();
        username = UUID.randomUUID() + "@example.com";
    }

    /**
     * Asserts a non-null answer so that a failed registration stops the test here; register
     * answers null when the name is taken, as registeringATakenUsernameStoresNothing shows.
     */
    private void register() {
        assertNotNull(host.call("StandaloneLoginModule.register(\"" + username + "\", \"pw-1\", \"Anna V\")").value);
    }

    /**
     * The device's ANDROID_ID. The tests use it as the client id when logging calls with the
     * backend and in the latest and delta call lookups, and they expect getClient to answer the
     * same value.
     */
    private static String clientId() {
        return Settings.Secure.getString(Device.app().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** Logs a call with the backend as the app's list would show it; answers its backend id. */
    private String trackedCallId(String sourceId) throws Exception {
        // login() answers "Bearer " followed by the stored token, the form
        // registerStoresTheAccountAndLogoutClearsIt checks; it is passed on as the authorization
        // value.
        String authorization = (String) host.call("StandaloneLoginModule.login()").value;
        // The number and "sim1" match what the other tests put in the call log. sourceId ties the
        // logged call to a local id, the one getRecording is later given beside the backend id,
        // and clientId ties it to this device.
        CallClient.StandaloneCallRequest request = new CallClient.StandaloneCallRequest("sim1", true, "FI", 30, "+358401234567",
                0, false, "+358401234567", null, "2026-12-01T10:00:00.000Z", "android", "", sourceId, clientId(), "FI");
        // Executes the request and answers the call id taken from its response body.
        return CloudClient.get().standaloneCalls().call(authorization, request).execute().body().getCallId();
    }

    /**
     * Registration stores the username, display name and password as given, plus an id and a
     * token. updateUser takes the new username, then the new password. Logout clears everything,
     * so both getCredentials and login answer null.
     */
    @Test
    public void registerStoresTheAccountAndLogoutClearsIt() {
        register();
        ReadableMap credentials = (ReadableMap) host.call("StandaloneLoginModule.getCredentials()").value;
        assertEquals(username, credentials.getString("username"));
        assertEquals("Anna V", credentials.getString("name"));
        assertEquals("pw-1", credentials.getString("password"));
        // The login answer is the token with a "Bearer " prefix; for example, token "abc" gives
        // "Bearer abc".
        assertEquals("Bearer " + credentials.getString("token"), host.call("StandaloneLoginModule.login()").value);
        assertNotNull(credentials.getString("id"));

        assertEquals(true, host.call("StandaloneLoginModule.updateUser(\"new-" + username + "\", \"pw-2\")").value);
        assertEquals("pw-2", ((ReadableMap) host.call("StandaloneLoginModule.getCredentials()").value).getString("password"));
        assertEquals(true, host.call("StandaloneLoginModule.logout()").value);
        assertNull(host.call("StandaloneLoginModule.getCredentials()").value);
        assertNull(host.call("StandaloneLoginModule.login()").value);
    }

    /**
     * After logout, registering the same name with another password answers null. Logout has
     * already emptied the credentials, so a non-null getCredentials here would mean the refused
     * registration still wrote them.
     */
    @Test
    public void registeringATakenUsernameStoresNothing() {
        register();
        host.call("StandaloneLoginModule.logout()");
        assertNull(host.call("StandaloneLoginModule.register(\"" + username + "\", \"other\", \"B\")").value);
        assertNull(host.call("StandaloneLoginModule.getCredentials()").value);
    }

    /**
     * Puts a contact and one outgoing call on "sim1" on the device, then checks the module's
     * answers against them. The checks cover the subscription list, the contact lookup, the
     * country code, the client id and the intents that call and openDialer start.
     */
    @Test
    public void callModuleAnswersFromTheDevice() {
        Device.addContact("Mikko Laine", "+358401234567");
        Device.addCall("+358401234567", CallLog.Calls.OUTGOING_TYPE, 10, 1000, "sim1");
        // The lower-case "fi" set here comes back upper-case from getCountryCode.
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimCountryIso("fi");

        assertEquals(true, host.call("StandaloneCallModule.whatsAppTracked()").value);
        ReadableArray subscriptions = (ReadableArray) host.call("StandaloneCallModule.getSubscriptions()").value;
        assertEquals("Mikko Laine", subscriptions.getMap(0).getString("name"));
        // A subscription stays untracked until updateSubscription marks its id, here "sim1".
        assertFalse(subscriptions.getMap(0).getBoolean("tracked"));
        host.call("StandaloneCallModule.updateSubscription(\"sim1\", true)");
        assertTrue(((ReadableArray) host.call("StandaloneCallModule.getSubscriptions()").value).getMap(0).getBoolean("tracked"));
        // The national form with a space, "040 1234567", finds the contact stored as
        // "+358401234567".
        assertEquals("Mikko Laine", host.call("StandaloneCallModule.getContact(\"040 1234567\")").value);
        assertEquals("FI", host.call("StandaloneCallModule.getCountryCode()").value);
        assertEquals(clientId(), host.call("StandaloneCallModule.getClient()").value);

        // call and openDialer start their intents on the activity handed to the host, so one is
        // built and handed over first; CALL_PHONE is granted before the first call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        host.withActivity(activity);
        shadowOf(Device.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        host.call("StandaloneCallModule.call(\"+358 40 1234567\", false)");
        // Under the default locale, "+358 40 1234567" is dialled with ACTION_CALL; only the action
        // is checked.
        assertEquals(Intent.ACTION_CALL, shadowOf(activity).getNextStartedActivity().getAction());
        // A language without a country: the number cannot be formatted and is dialed as given
        Locale.setDefault(new Locale("fi"));
        host.call("StandaloneCallModule.call(\"040 1234567\", false)");
        // Traced: "040 1234567" loses its space and gets the prefix "tel: ", which itself ends in
        // a space, giving "tel: 0401234567".
        assertEquals("tel: 0401234567", shadowOf(activity).getNextStartedActivity().getDataString());
        host.call("StandaloneCallModule.openDialer()");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Follows call-log rows to the backend. The observer work uploads a new row. After the service
     * is stopped, the background worker uploads only later rows on a tracked SIM.
     */
    @Test
    public void newCallIsUploadedByTheWorkerAndTheBackgroundWorkerSendsOnlyTheDelta() throws Exception {
        register();
        Device.waitFor("foreground service", () -> Device.runStartedServices() > 0 && StandaloneCallForegroundService.isRunning());

        // addCall answers the new row id. Its string form is what getLatestCloudCall answers once
        // the row is uploaded; for example, row 5 gives "5".
        long first = Device.addCall("+358401234567", CallLog.Calls.INCOMING_TYPE, 20, 1000, "sim1");
        Device.runWork("StandaloneCallObserver");
        // Waits for the CallIntegrated event to reach the host before checking the latest cloud
        // call.
        Device.waitFor("CallIntegrated", () -> host.events.stream().anyMatch(e -> e.name.equals("CallIntegrated")));
        assertEquals(String.valueOf(first), StandaloneCallUtil.getLatestCloudCall(Device.app(), clientId()));

        // Calls while the service was off: one on a SIM the user does not track
        host.call("StandaloneCallModule.updateSubscription(\"sim1\", true)");
        // onDestroy is called directly on the service instance Device holds, so the next two rows
        // are added after it.
        Device.service(StandaloneCallForegroundService.class).onDestroy();
        Device.addCall("+358407654321", CallLog.Calls.OUTGOING_TYPE, 5, 2000, "sim2");
        long third = Device.addCall("+358501112233", CallLog.Calls.OUTGOING_TYPE, 7, 3000, "sim1");
        // The worker is started the way the app starts it, then its work is run by its tag. The
        // wait ends when the latest cloud call is the third row.
        new StartStandaloneCallBackgroundWorker(Device.app()).execute();
        Device.runWork(StartStandaloneCallBackgroundWorker.TAG_STANDALONE_CALL_BACKGROUND_WORKER);
        Device.waitFor("delta upload", () -> String.valueOf(third).equals(StandaloneCallUtil.getLatestCloudCall(Device.app(), clientId())));
        // Two rows follow the first, but the delta from the first counts one: the "sim2" row is on
        // a SIM that was never marked tracked.
        assertEquals(1, StandaloneCallUtil.getDeltaCalls(Device.app(), String.valueOf(first), clientId()).size());
    }

    /**
     * Logs call "41" with the backend, uploads a local file for it and reads it back. isUploaded
     * turns from false to true, getRecording answers a blob URL with a signature query, and the
     * download yields the same bytes.
     */
    @Test
    public void recordingUploadIsFoundAgainAndDownloadsTheSameBytes() throws Exception {
        register();
        String callId = trackedCallId("41");
        // The file name carries the local id "41" used for the logged call.
        File recording = new File(Device.app().getFilesDir(), "call-41.3gp");
        byte[] bytes = "recorded audio bytes".getBytes();
        Files.write(recording.toPath(), bytes);

        assertEquals(false, host.call("CallRecordingModule.isUploaded(\"" + callId + "\")").value);
        assertEquals(true, host.call("CallRecordingModule.upload(\"" + callId + "\", \"" + recording + "\")").value);
        assertEquals(true, host.call("CallRecordingModule.isUploaded(\"" + callId + "\")").value);
        ReadableMap found = (ReadableMap) host.call("CallRecordingModule.getRecording(\"" + callId + "\", \"41\")").value;
        String url = found.getString("url");
        assertTrue(url.contains("/blob/recordings/") && url.contains("sig="));

        // A mutable holder is needed because the anonymous subclass below can capture only
        // effectively final locals; it stays null until downloadCompleted runs.
        AtomicReference<String> downloaded = new AtomicReference<>();
        // The task takes the URL without its query, the local id and the query as separate
        // arguments, split at the first '?'. For example, ".../blob/recordings/x?sig=abc" gives
        // ".../blob/recordings/x" and "sig=abc".
        new DownloadAzureBlobTask(Device.app(), url.substring(0, url.indexOf('?')), "41", url.substring(url.indexOf('?') + 1)) {
            @Override
            public void downloadCompleted(String uri) {
                downloaded.set(uri);
            }
        }.execute();
        Device.waitFor("download", () -> downloaded.get() != null);
        // downloadCompleted hands over a file path, which is read and compared byte for byte with
        // what was uploaded.
        assertArrayEquals(bytes, Files.readAllBytes(new File(downloaded.get()).toPath()));
    }

    /**
     * Neither an unknown id nor an empty id gives a successful upload; this test never writes the
     * file /tmp/x.3gp.
     */
    @Test
    public void uploadOfAnUnknownCallFails() {
        register();
        assertEquals(false, host.call("CallRecordingModule.upload(\"no-such-call\", \"/tmp/x.3gp\")").value);
        assertEquals(false, host.call("CallRecordingModule.upload(\"\", \"/tmp/x.3gp\")").value);
    }

    /**
     * A new call-log row with a local recording reaches the backend with only the workers run; no
     * upload call is made through the host.
     */
    @Test
    public void newCallsLocalRecordingIsUploadedWithoutJavaScript() throws Exception {
        register();
        host.call("StandaloneCallModule.updateSubscription(\"sim1\", true)");
        // The enabled-services setting is a colon-separated list of package/class entries. This
        // app's ".RecordingService" entry comes second, so the module's check has to look past the
        // first entry.
        Settings.Secure.putString(Device.app().getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
                "com.other/.Service:" + Device.app().getPackageName() + "/.RecordingService");
        assertEquals(true, host.call("CallRecordingModule.isAccessibilityServiceEnabled()").value);
        Device.waitFor("foreground service", () -> Device.runStartedServices() > 0 && StandaloneCallForegroundService.isRunning());

        // The row id both names the recording file and keys it in the local-record preference.
        String row = String.valueOf(Device.addCall("+358401234567", CallLog.Calls.OUTGOING_TYPE, 30, 1000, "sim1"));
        File recording = new File(Device.app().getFilesDir(), "call-" + row + ".3gp");
        Files.write(recording.toPath(), "audio".getBytes());
        StandaloneSharedPreferences.setCallRecordingLocalRecord(Device.app(), row, recording.getPath());
        Device.runWork("StandaloneCallObserver");
        Device.runWork("StandaloneCallRecordUploadWorker");
        // Logging the same source row and client again has to answer the id the worker's upload
        // used, since isUploaded is asked with this id.
        String callId = trackedCallId(row);
        Device.waitFor("uploaded", () -> Boolean.TRUE.equals(host.call("CallRecordingModule.isUploaded(\"" + callId + "\")").value));
    }

    /**
     * Runs with no registered account. It covers recording settings, playback, local-recording
     * events and a recording whose file is not readable media.
     */
    @Test
    public void recordingSettingsRoundTripAndLocalRecordingsReachJavaScript() throws Exception {
        assertEquals(false, host.call("CallRecordingModule.isAccessibilityServiceEnabled()").value);
        assertEquals("Voice Performance", ((ReadableArray) host.call("CallRecordingModule.getCallRecordingSources()").value).getMap(4).getString("label"));
        // An error flag set in preferences is seen by checkIfRecordingHasError; choosing a source
        // afterwards clears it.
        StandaloneSharedPreferences.setCallRecordingError(Device.app(), true);
        assertEquals(true, host.call("CallRecordingModule.checkIfRecordingHasError()").value);
        // The 4 given here and index 4 of the source list above carry different labels, so this
        // number is not a position in that list.
        host.call("CallRecordingModule.updateCallRecordingSource(\"caller\", 4)");
        assertEquals("Voice Call", ((ReadableMap) host.call("CallRecordingModule.getCallRecordingSource()").value).getString("label"));
        assertEquals(false, host.call("CallRecordingModule.checkIfRecordingHasError()").value);
        host.call("CallRecordingModule.toggleAutomaticRecording(true)");
        assertEquals(true, host.call("CallRecordingModule.isAutomaticRecording()").value);
        host.call("CallRecordingModule.toggleOrgSettingForManualStop(true)");
        // The manual-stop toggle is checked in preferences directly rather than through the
        // module.
        assertTrue(StandaloneSharedPreferences.canManuallyStopRecording(Device.app()));
        host.call("CallRecordingModule.openAccessibilitySettings()");
        // openAccessibilitySettings starts its intent on the application context, so the intent is
        // read from the application's shadow.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(Device.app()).getNextStartedActivity().getAction());

        // The phone's media player knows the recording's length; play starts it
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/data/rec.3gp"), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // MediaInfo(3000, 0) gives the file a 3000 ms length and no preparation delay, so play can
        // reach STARTED at once.
        host.call("CallRecordingModule.play(\"/data/rec.3gp\")");
        // The player is held in CallRecordPlayer's private static field "current". get(null) reads
        // it because the field is static; renaming that field makes this test fail with
        // NoSuchFieldException.
        java.lang.reflect.Field current = CallRecordPlayer.class.getDeclaredField("current");
        current.setAccessible(true);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf((MediaPlayer) current.get(null)).getState());

        // A local broadcast with a CallId extra is forwarded to the host as an event. Idling lets
        // the broadcast be delivered before the events list is read, and index 0 is correct
        // because this test raises no earlier event.
        LocalBroadcastManager.getInstance(Device.app()).sendBroadcast(
                new Intent(CallRecordingModule.ACTION_LOCAL_RECORDING_COMPLETED).putExtra("CallId", "c-9"));
        Device.idle();
        assertEquals("c-9", host.events.get(0).data);

        // A local recording the phone cannot read as media is still found, with no length
        File broken = new File(Device.app().getFilesDir(), "call-7.3gp");
        Files.write(broken.toPath(), "not audio".getBytes());
        StandaloneSharedPreferences.setCallRecordingLocalRecord(Device.app(), "7", broken.getPath());
        // Makes the shadow metadata retriever throw for this path, as setDataSource does on
        // unreadable media. getRecording still finds local record "7" and reports a length of 0.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken.getPath()), new IllegalArgumentException("setDataSource failed"));
        assertEquals(0, ((ReadableMap) host.call("CallRecordingModule.getRecording(\"c-7\", \"7\")").value).getInt("length"));
    }

    /**
     * Sets up the invite SDK with a dev key and an invite link id. share then starts a chooser
     * whose text begins with the registered display name. The two tracking calls at the end are
     * only made; no result is checked.
     */
    @Test
    public void shareOpensTheChooserWithTheInviteLink() {
        register();
        AppsFlyerLib.getInstance().init("example-dev-key", null, Device.app());
        AppsFlyerLib.getInstance().setAppInviteOneLink("EXMP");
        AppsFlyerLib.getInstance().start(Device.app());
        host.call("StandaloneTrackModule.share()");
        // The chooser may start after share returns, so the test polls with
        // peekNextStartedActivity, which leaves the intent in place, and then takes it with
        // getNextStartedActivity.
        Device.waitFor("chooser", () -> {
            Intent started = shadowOf(Device.app()).peekNextStartedActivity();
            return started != null && Intent.ACTION_CHOOSER.equals(started.getAction());
        });
        Intent chooser = shadowOf(Device.app()).getNextStartedActivity();
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).startsWith("Anna V would like to invite you"));
        host.call("StandaloneTrackModule.trackCall(true)");
        host.call("StandaloneTrackModule.trackClassification(false)");
    }
}
