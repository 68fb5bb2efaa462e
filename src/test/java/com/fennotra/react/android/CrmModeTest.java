/*
 * Robolectric tests of CRM mode, driven like the real app. Calls go through ReactHost into the
 * registered modules, system events are simulated through Device, and the test backend answers
 * over HTTP. Each test starts from a fresh device with a ready SIM. Most tests first log in
 * through LoginModule and then check the stored credentials, the events sent to JavaScript, the
 * posted notifications, or the preferences left behind. One test stops and restarts the backend,
 * and it restarts it in a finally block so that later tests reach the same URL.
 */
package com.fennotra.react.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.work.WorkInfo;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fennotra.react.android.async.StartCallLogDeltaWorker;
import com.fennotra.react.android.async.StartCallerIdWorker;
import com.fennotra.react.android.call.CallForegroundService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * CRM mode, run as the app joins it: modules from CustomReactPackage, components from the manifest,
 * the backend stand-in (stubs/backend, its CRM data in crm.json).
 */
@RunWith(RobolectricTestRunner.class)
public class CrmModeTest {

    /**
     * The username the backend accepts together with "demo-pass".
     */
    static final String USER = "anna.virtanen@example.com";
    /**
     * A number the test backend's CRM data knows as contact 003A1. The tests use it for matching
     * by number and for the caller ID popup.
     */
    static final String KNOWN = "+358401234567";   // Mikko Laine, Nordic Parts Oy, Contact 003A1
    /**
     * A number the CRM has no record for, so calls to or from it stay unlogged unless a target is
     * given.
     */
    static final String UNKNOWN = "+358409999999";

    private ReactHost host;

    @Before
    public void setUp() {
        Device.setUp();
        // Marks the SIM as ready, so code that checks the SIM state sees a usable phone.
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimState(TelephonyManager.SIM_STATE_READY);
        host = new ReactHost();
    }

    private void login() {
        // Seven arguments are passed. The login test below reads back id, lastname, password,
        // provider and username from this call.
        assertEquals(true, host.call("LoginModule.create(\"anna@example.com\", \"Anna\", \"u-1\", \"Virtanen\", \"demo-pass\", \"salesforce\", \"" + USER + "\")").value);
    }

    /**
     * Collects the titles of every posted notification. A missing title shows up as "null", not as
     * an exception.
     */
    private List<String> notificationTitles() {
        return shadowOf(Device.app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))).collect(Collectors.toList());
    }

    private void startTracking() {
        // The boot broadcast is addressed to the app's own package, so only its receiver starts
        // tracking. The wait ends once a service has been run and CallForegroundService reports
        // itself running.
        Device.app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(Device.app().getPackageName()));
        Device.waitFor("call tracking service", () -> Device.runStartedServices() > 0 && CallForegroundService.isRunning());
    }

    /** Makes a call on the phone and runs what its broadcasts and call-log row set to work. */
    private void endCall(String number, int type) {
        // Every simulated call lasts 45 seconds on "sim1". Only the number and the direction vary
        // between tests.
        Device.call(number, type, 45, "sim1");
    }

    @Test
    public void loginStoresEachValueInItsOwnFieldAndTheLicenceStaysExpired() {
        // All seven values go through the bridge, and each must come back in its own field.
        login();
        ReadableMap credentials = (ReadableMap) host.call("LoginModule.getCredentials()").value;
        assertEquals("u-1", credentials.getString("id"));
        assertEquals("Virtanen", credentials.getString("lastname"));
        assertEquals("demo-pass", credentials.getString("password"));
        assertEquals("salesforce", credentials.getString("provider"));
        assertEquals(USER, credentials.getString("username"));
        // Three parts separated by dots, the shape of a JSON Web Token.
        assertEquals(3, ((String) host.call("LoginModule.getValidToken()").value).split("\\.").length);
        assertEquals(true, host.call("LoginModule.exists()").value);
        // Reports expired right after a successful login, as the test name expects.
        assertEquals(true, host.call("LoginModule.expired()").value);
        // logout() clears the stored login, so exists() turns false.
        assertEquals(true, host.call("LoginModule.logout()").value);
        assertEquals(false, host.call("LoginModule.exists()").value);
    }

    @Test
    public void loginWithAWrongPasswordStoresNothing() {
        // The backend refuses "wrong", create returns false, and nothing is stored.
        assertEquals(false, host.call("LoginModule.create(\"a@b.c\", \"A\", \"u-1\", \"B\", \"wrong\", \"p\", \"" + USER + "\")").value);
        assertNull(host.call("LoginModule.getCredentials()").value);
        assertEquals(true, host.call("LoginModule.expired()").value);
    }

    @Test
    public void officeHourAndNotificationSettingsRoundTrip() {
        // Day "2" is given twice and collapses, so three entries become two days.
        host.call("CallModule.setOfficeHourSettings([\"1\",\"2\",\"2\"], \"09:00\", \"16:30\")");
        ReadableMap hours = (ReadableMap) host.call("CallModule.getOfficeHourSettings()").value;
        assertEquals(2, hours.getArray("days").size());
        assertEquals("09:00", hours.getString("localStartTime"));
        assertEquals("16:30", hours.getString("localEndTime"));

        // The four flags, in order, are inbound logged, inbound unlogged, outbound logged and
        // outbound unlogged, as the assertions below read them.
        host.call("CallModule.setCallNotificationSettings(false, true, true, false)");
        host.call("CallModule.allowCalls(true)");
        CallModule.CallNotificationSettings settings = CallModule.getCallNotificationSettings(Device.app());
        assertFalse(settings.isNotificationInboundLogged());
        assertTrue(settings.isNotificationInboundUnlogged());
        assertTrue(settings.isNotificationOutboundLogged());
        assertFalse(settings.isNotificationOutboundUnlogged());
        // allowCalls writes its flag to CallModule's own preference file under
        // SHARED_PREFERENCES_KEY.
        assertTrue(Device.app().getSharedPreferences(CallModule.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(CallModule.SHARED_PREFERENCES_KEY, false));
    }

    @Test
    public void subscriptionsListTheCallLogsSimsAndKeepTheTrackedFlag() {
        // The contact gives the number a name, and the first subscription is expected to carry it.
        Device.addContact("Mikko Laine", KNOWN);
        Device.addCall(KNOWN, CallLog.Calls.OUTGOING_TYPE, 10, 1000, "sim1");
        Device.addCall(UNKNOWN, CallLog.Calls.INCOMING_TYPE, 10, 2000, "sim2");
        // One entry per SIM found in the call log, with two calls on two different SIMs.
        ReadableArray first = (ReadableArray) host.call("CallModule.getSubscriptions()").value;
        assertEquals(2, first.size());
        assertEquals("Mikko Laine", first.getMap(0).getString("name"));
        assertFalse(first.getMap(0).getBoolean("tracked"));

        // Only "sim1" is marked as tracked. The second read shows that the other entry keeps
        // false.
        assertEquals(true, host.call("CallModule.updateSubscription(\"sim1\", true)").value);
        ReadableArray second = (ReadableArray) host.call("CallModule.getSubscriptions()").value;
        assertTrue(second.getMap(0).getBoolean("tracked"));
        assertFalse(second.getMap(1).getBoolean("tracked"));
    }

    @Test
    public void autoStartScreenIsOfferedOnlyWhereThePhoneHasOne() {
        // No auto-start screen is installed yet, so nothing is offered.
        assertEquals(false, host.call("CallModule.showAutoStart()").value);
        ComponentName screen = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // Registers the vendor activity the module looks for. After that, showAutoStart reports it
        // and openAutoStart launches exactly that component.
        shadowOf(Device.app().getPackageManager()).addActivityIfNotPresent(screen);
        assertEquals(true, host.call("StandaloneCallModule.showAutoStart()").value);
        host.call("StandaloneCallModule.openAutoStart()");
        assertEquals(screen, shadowOf(Device.app()).getNextStartedActivity().getComponent());
    }

    /** Places a call from the app for a CRM target, through the phone's dialer. */
    private void placeCall(String number, String targetId, String targetType) {
        // The app starts the call itself. The first started activity must be an ACTION_CALL intent
        // to the dialer.
        host.call("CallModule.initializeCall(\"" + number + "\", \"" + targetId + "\", \"" + targetType + "\")");
        assertEquals(Intent.ACTION_CALL, shadowOf(Device.app()).getNextStartedActivity().getAction());
        // Runs the services that starting the call queued, so they are already listening when the
        // call ends.
        Device.runStartedServices();
    }

    @Test
    public void callPlacedFromTheAppIsLoggedToItsTargetAndReachesJavaScript() {
        // A language without a country: the number cannot be formatted and is dialed as given
        Locale.setDefault(new Locale("fi"));
        // Logging in after setting the locale keeps "fi" as the default for everything the call
        // goes through.
        login();
        placeCall("040 1234567", "003A2", "Contact");
        // The call-log row holds the number without a space, while it was dialed with one. The
        // event must still carry the target the app gave.
        endCall("0401234567", CallLog.Calls.OUTGOING_TYPE);

        Device.waitFor("Call event", () -> host.events.stream().anyMatch(e -> e.name.equals("Call")));
        ReadableMap call = (ReadableMap) host.events.stream().filter(e -> e.name.equals("Call")).findFirst().get().data;
        assertTrue(call.getBoolean("applicationCall"));
        assertEquals("003A2", call.getString("targetExternalId"));
        assertEquals("Contact", call.getString("targetExternalType"));
        assertFalse(call.getBoolean("inbound"));
    }

    @Test
    public void callsNotFromTheAppAreMatchedByNumberOrNotifiedAsUnlogged() {
        // Unlike the app-call test, tracking must be running here, because these calls were not
        // started through initializeCall.
        login();
        startTracking();
        endCall(KNOWN, CallLog.Calls.INCOMING_TYPE);
        Device.waitFor("logged notification", () -> notificationTitles().contains("Call from Mikko Laine logged"));
        // The first event belongs to the incoming call, which was matched to contact 003A1 by its
        // number.
        ReadableMap call = (ReadableMap) host.events.get(0).data;
        assertFalse(call.getBoolean("applicationCall"));
        assertEquals("003A1", call.getString("targetExternalId"));

        endCall(UNKNOWN, CallLog.Calls.OUTGOING_TYPE);
        Device.waitFor("unlogged notification", () -> notificationTitles().contains("Call to " + UNKNOWN + " not logged"));
        Notification unlogged = shadowOf(Device.app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().contains("not logged")).findFirst().get();
        // The unlogged notification goes to its own channel, and that channel must already be
        // registered with the system.
        assertEquals(NotificationChannels.getUnloggedCallChannelId(Device.app()), unlogged.getChannelId());
        assertNotNull(Device.app().getSystemService(NotificationManager.class).getNotificationChannel(unlogged.getChannelId()));
    }

    @Test
    public void callsTheBackendMissedAreKeptAndLoggedByTheWorkerOnceItIsBack() throws Exception {
        login();
        placeCall(UNKNOWN, "00QB7", "Lead");
        // Stops the backend before the call ends, so the logging request fails and the call is
        // kept for the worker.
        Backend.stop();
        try {
            endCall(UNKNOWN, CallLog.Calls.OUTGOING_TYPE);
            Device.waitFor("kept call", () -> CallLogPreferences.getCallSet(Device.app()).size() == 1);
        } finally {
            // Restarted in a finally block so that a failed wait does not leave the backend down
            // for later tests.
            Backend.start();
        }
        // The kept entry uses the worker's "id~~~targetId~~~targetType" form, carrying the target
        // given when the call was placed.
        assertTrue(CallLogPreferences.getCallSet(Device.app()).iterator().next().endsWith("~~~00QB7~~~Lead"));
        ReadableMap failure = (ReadableMap) host.events.stream().filter(e -> e.name.equals("insert_call_network_failure")).findFirst().get().data;
        assertEquals("00QB7", failure.getString("targetExternalId"));

        // Schedules CallLogDeltaWorker. Device.runWork then runs it by name against the restarted
        // backend.
        new StartCallLogDeltaWorker(Device.app()).execute();
        Device.runWork("CallLogDeltaWorker");
        Device.waitFor("worker summary", () -> notificationTitles().contains("Calls synced"));
        // The backend answered, so the worker removed the entry. The notification text shows a
        // logged count of 1.
        assertTrue(CallLogPreferences.getCallSet(Device.app()).isEmpty());
        // Logged to the call's target although the CRM does not know the number
        assertTrue(shadowOf(Device.app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .anyMatch(n -> "1 call was logged".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
    }

    @Test
    public void ringingCallShowsTheCallerIdPopupWithTheCrmRecord() throws Exception {
        login();
        // Turns caller ID on with the popup at the top. Overlays are then allowed, and a stored y
        // of 200 sets where the popup starts.
        host.call("CallerIdModule.updateCallerIdPreferences(true, \"Top\")");
        assertEquals("Top", CallerIdPreferences.getPosition(Device.app()));
        ShadowSettings.setCanDrawOverlays(true);
        CallerIdPreferences.updateYPosition(Device.app(), 200);

        // Ringing from the known number starts CallerIdService, which adds the popup and looks the
        // caller up asynchronously.
        Device.phoneState(TelephonyManager.EXTRA_STATE_RINGING, KNOWN);

        // The popup the service added to the window manager
        java.lang.reflect.Field parent = CallerIdService.class.getDeclaredField("parent");
        parent.setAccessible(true);
        View popup = (View) parent.get(Device.service(CallerIdService.class));
        TextView name = popup.findViewById(R.id.callerIdNameTextView);
        // The name is filled in only when the lookup returns, so the test waits for it.
        Device.waitFor("caller id result", () -> "Mikko Laine".contentEquals(name.getText()));
        assertEquals("Nordic Parts Oy", ((TextView) popup.findViewById(R.id.callerIdCompanyTextView)).getText().toString());

        // The drag goes from y 500 to y 560. The 60-pixel move is added to the stored 200, giving
        // 260.
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 500, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 560, 0));
        assertEquals(260, CallerIdPreferences.getYPosition(Device.app()));

        // The call ends: the popup goes with it
        assertTrue(popup.isAttachedToWindow());
        // An idle phone state ends the call. The service stops and takes its popup off the window.
        Device.phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertNull(Device.service(CallerIdService.class));
        assertFalse(popup.isAttachedToWindow());
    }

    @Test
    public void callerIdTurnedOffShowsNoPopup() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // There is no login and caller ID was never turned on. The service creates no popup and
        // stops itself.
        CallerIdService service = Robolectric.buildService(CallerIdService.class,
                new Intent(CallerIdService.ACTION_START).putExtra("Phone", KNOWN)).create().startCommand(0, 1).get();
        java.lang.reflect.Field parent = CallerIdService.class.getDeclaredField("parent");
        parent.setAccessible(true);
        assertNull(parent.get(service));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void callerIdWorkerRunsEveryHalfHourAndAsksForTheOverlayPermission() throws Exception {
        login();
        host.call("CallerIdModule.updateCallerIdPreferences(true, \"Top\")");
        ShadowSettings.setCanDrawOverlays(false);
        // Runs CallerIdWorker with caller ID on but overlays denied, so its run posts the
        // permission notification.
        new StartCallerIdWorker(Device.app()).execute();
        WorkInfo work = Device.runWork("CallerIdWorker");
        // The work is periodic, repeating every 30 minutes.
        assertEquals(TimeUnit.MINUTES.toMillis(30), work.getPeriodicityInfo().getRepeatIntervalMillis());
        Device.waitFor("overlay notification", () -> notificationTitles().contains("Caller ID needs a permission"));
    }
}
