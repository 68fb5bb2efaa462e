/*
 * Checks what the app sets up at start and how phone-state broadcasts drive call tracking. The
 * first test asserts three things: the application is a MainApplication, each listed notification
 * channel exists, and each notification_ and caller_id_ string has text. The second test walks one
 * sequence in which each step depends on the state the previous step left. It checks that there is
 * no tracking before login, tracking after LoginModule.create and a new off-hook, clearing of the
 * stored call target, and the service stopping itself once office hours exclude today.
 */
package com.fennotra.react.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.fennotra.react.android.call.CallForegroundService;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * The start: Robolectric creates MainApplication from the manifest; its channels and every string
 * the code uses exist; CallStateReceiver starts and ends call tracking by its rules.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() {
        Device.setUp();
    }

    @Test
    public void applicationCreatesTheChannelsAndEveryStringHasText() throws Exception {
        assertTrue(Device.app() instanceof MainApplication);
        NotificationManager notifications = Device.app().getSystemService(NotificationManager.class);
        for (String id : new String[]{NotificationChannels.getCallIntegrationChannelId(Device.app()),
                NotificationChannels.getLoggedCallChannelId(Device.app()), NotificationChannels.getUnloggedCallChannelId(Device.app()),
                NotificationChannels.getForegroundChannelId(Device.app()), NotificationChannels.getCallerIdServiceChannel(Device.app()),
                NotificationChannels.getCallerIdChannelId(Device.app())}) {
            assertNotNull("channel " + id, notifications.getNotificationChannel(id));
        }
        // Every string resource is reached by reflection on R.string. getInt(null) reads the
        // static field's resource id, and only names with the two prefixes are checked.
        for (Field field : R.string.class.getFields()) {
            if (field.getName().startsWith("notification_") || field.getName().startsWith("caller_id_")) {
                assertFalse(field.getName(), Device.app().getString(field.getInt(null)).isBlank());
            }
        }
    }

    /**
     * Sends the phone-state change as a broadcast limited to this app's package, carrying the
     * given state extra.
     */
    private static void phoneState(String state) {
        Device.app().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .setPackage(Device.app().getPackageName()).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void callStateStartsTrackingOnlyWhenLoggedInAndEndsItAfterOfficeHours() {
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // Gives any started service a chance to run before asserting that nothing tracks the call,
        // since no user is logged in yet; the await's result is not checked.
        Device.await(() -> Device.runStartedServices() > 0, 500);
        assertFalse(CallForegroundService.isRunning());

        ReactHost host = new ReactHost();
        host.call("LoginModule.create(\"a@b.c\", \"A\", \"u-1\", \"B\", \"demo-pass\", \"p\", \"" + CrmModeTest.USER + "\")");
        // IDLE is sent first, so the OFFHOOK that follows login is a new change of state.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        Device.waitFor("tracking", () -> Device.runStartedServices() > 0 && CallForegroundService.isRunning());
        assertEquals(992, shadowOf(Device.service(CallForegroundService.class)).getLastForegroundNotificationId());
        // Android 12 and later refuse a PendingIntent without a mutability flag
        Notification tracking = shadowOf(Device.service(CallForegroundService.class)).getLastForegroundNotification();
        assertTrue(shadowOf(tracking.actions[0].actionIntent).isImmutable());

        // A call's target is dropped by the clear action
        Device.app().getSharedPreferences(Constants.ST_CALL_PREFERENCES, 0).edit().putString(Constants.EXTRA_KEY_EXTERNAL_ID, "003A1").commit();
        Device.app().startService(new Intent(Device.app(), CallForegroundService.class).setAction(CallForegroundService.ACTION_HANDLE_CALL_CLEAR));
        Device.runStartedServices();
        // The clear action empties the whole call preferences file, not only the key written
        // above.
        assertTrue(Device.app().getSharedPreferences(Constants.ST_CALL_PREFERENCES, 0).getAll().isEmpty());

        // Office hours on another weekday only: the running service is told to end
        String otherDay = String.valueOf(DateTime.now().plusDays(1).getDayOfWeek());
        host.call("CallModule.setOfficeHourSettings([\"" + otherDay + "\"], \"00:00\", \"23:59\")");
        phoneState(TelephonyManager.EXTRA_STATE_IDLE);
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK);
        // After the next off-hook, the service counts as ended once it has stopped itself.
        Device.waitFor("terminate", () -> Device.runStartedServices() > 0
                && shadowOf(Device.service(CallForegroundService.class)).isStoppedBySelf());
    }
}
