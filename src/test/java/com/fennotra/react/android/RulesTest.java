/*
 * Checks single rules of the app directly on its static helpers and plain classes, with a few
 * calls through ReactHost. Each test starts with Device.setUp and the default time zone set to
 * UTC, so ISO times ending in Z match local office-hour times. Settings are written straight into
 * the SharedPreferences files the code reads before each rule is checked. The licence test stops
 * Backend and restarts it in a finally block, so later tests find it running.
 */
package com.fennotra.react.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fennotra.react.android.camcard.CamCardResponseHandler;
import com.fennotra.react.android.camcard.GoogleFrameManager;
import com.fennotra.react.android.cloud.CallClient;
import com.fennotra.react.android.module.SmsModule;
import com.fennotra.react.android.standalone.StandaloneCall;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The rules the app rests on: office hours, call direction, token expiry, kept-call keys,
 * notification gating, card fields, SMS codes, call ordering, tracked SIMs, edge stability and
 * the licence answer.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        Device.setUp();
        // With UTC as the default zone, local 08:00 and 08:00:00Z are the same instant, which the
        // office-hour cases below rely on.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /**
     * commit() writes at once, so the next read sees the window. Days are stored as a set of
     * day-number strings.
     */
    private static void officeHours(String start, String end, String... days) {
        Device.app().getSharedPreferences("OfficeHourSettings", 0).edit()
                .putStringSet("days", new HashSet<>(List.of(days))).putString("localStartTime", start)
                .putString("localEndTime", end).commit();
    }

    @Test
    public void officeHoursTouchTheWindowAtEitherEndOnTheStartDay() {
        // 2026-12-14 is a Monday (day "1")
        assertTrue("no days: always", CallModule.callWithinOfficeHours(Device.app(), "2026-12-14T03:00:00.000Z", 0));
        // Sets a Monday-only window from 08:00 to 17:00.
        officeHours("08:00", "17:00", "1");
        assertTrue(CallModule.callWithinOfficeHours(Device.app(), "2026-12-14T08:00:00.000Z", 0));
        // Both ends of the window count as inside, and the end also parses without milliseconds.
        assertTrue(CallModule.callWithinOfficeHours(Device.app(), "2026-12-14T17:00:00Z", 0));
        // One minute past the end is outside.
        assertFalse(CallModule.callWithinOfficeHours(Device.app(), "2026-12-14T17:01:00.000Z", 0));
        // Starting at 07:50 with 900 seconds, the call ends at 08:05, inside the window, so it
        // counts.
        assertTrue("ends inside", CallModule.callWithinOfficeHours(Device.app(), "2026-12-14T07:50:00.000Z", 900));
        // Starting at 07:00 with 39,600 seconds (11 hours), the call ends at 18:00. It spans the
        // whole window and still counts as outside.
        assertFalse("spans it", CallModule.callWithinOfficeHours(Device.app(), "2026-12-14T07:00:00.000Z", 39600));
        assertFalse("other day", CallModule.callWithinOfficeHours(Device.app(), "2026-12-15T10:00:00.000Z", 0));
        officeHours("00:00", "00:30", "2");
        // Starting at 23:50 on day 1 with 1,200 seconds, the call ends at 00:10 inside the day "2"
        // window. It is still rejected, because the day is taken from the start.
        assertFalse("judged by its start day", CallModule.callWithinOfficeHours(Device.app(), "2026-12-14T23:50:00.000Z", 1200));
        // A time that cannot be parsed counts as inside, so the call is logged.
        assertTrue("unreadable time logs", CallModule.callWithinOfficeHours(Device.app(), "yesterday", 0));
        Device.app().getSharedPreferences("OfficeHourSettings", 0).edit().putBoolean("logCallsOutOfOfficeHours", true).commit();
        // With logCallsOutOfOfficeHours set, the call is allowed even though the window is still
        // day "2" only and the call starts on day 1.
        assertTrue(CallModule.allowCallLoggingWithOfficeHours(Device.app(), "2026-12-14T10:00:00.000Z", 0));
    }

    @Test
    public void callDirectionAndAnswer() {
        // The last argument is the call-log type. An outgoing call lasting 30 seconds counts as
        // answered and not inbound.
        Call outgoing = new Call(30, "1", 1, 0, CallLog.Calls.OUTGOING_TYPE);
        assertTrue(outgoing.isAnswered());
        assertFalse(outgoing.isInbound());
        Call missed = new Call(0, "1", 2, 0, CallLog.Calls.MISSED_TYPE);
        assertTrue(missed.isInbound());
        assertFalse(missed.isAnswered());
        // A rejected call counts as inbound and unanswered, even with 10 seconds of duration.
        Call rejected = new Call(10, "1", 3, 0, CallLog.Calls.REJECTED_TYPE);
        assertTrue(rejected.isInbound());
        assertFalse(rejected.isAnswered());
        assertTrue(new Call(5, "1", 4, 0, CallLog.Calls.INCOMING_TYPE).isAnswered());
    }

    /**
     * Builds a token of three dot-joined parts: the header and the payload in URL-safe Base64
     * without padding, then a fixed last part.
     */
    private static String jwt(String payload) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        return encoder.encodeToString("{\"alg\":\"HS256\"}".getBytes()) + "." + encoder.encodeToString(payload.getBytes()) + ".c2ln";
    }

    @Test
    public void tokensCountAsExpiredFiveMinutesEarly() throws Exception {
        // isExpired is private, so it is reached by reflection and invoked as a static method with
        // a null receiver.
        Method isExpired = SalestrailCredentialsUtil.class.getDeclaredMethod("isExpired", String.class);
        isExpired.setAccessible(true);
        // exp claims are in seconds, so the clock is divided down to match.
        long now = System.currentTimeMillis() / 1000;
        assertFalse((Boolean) isExpired.invoke(null, jwt("{\"exp\":" + (now + 310) + "}")));
        // 310 seconds ahead is valid and 290 is expired, so a token counts as expired when fewer
        // than 300 seconds (five minutes) remain.
        assertTrue((Boolean) isExpired.invoke(null, jwt("{\"exp\":" + (now + 290) + "}")));
        assertTrue("no exp claim", (Boolean) isExpired.invoke(null, jwt("{\"sub\":\"a\"}")));
        // A token with no exp claim and an empty string both count as expired.
        assertTrue((Boolean) isExpired.invoke(null, ""));
    }

    @Test
    public void keptCallsJoinTheirTargetAndAreRemovedByTheWholeKey() {
        // An id, target and type are stored as one key joined by "~~~", giving "57~~~9~~~contact".
        CallLogPreferences.addToCallSet(Device.app(), "57", "9", "contact");
        // With an empty target, only the bare id is stored.
        CallLogPreferences.addToCallSet(Device.app(), "58", "", "contact");
        assertEquals(Set.of("57~~~9~~~contact", "58"), CallLogPreferences.getCallSet(Device.app()));
        CallLogPreferences.removeFromCallSet(Device.app(), "57");
        // Removing by the bare id does not match the joined key, so both entries remain.
        assertEquals(2, CallLogPreferences.getCallSet(Device.app()).size());
        CallLogPreferences.removeFromCallSet(Device.app(), "57~~~9~~~contact");
        assertEquals(Set.of("58"), CallLogPreferences.getCallSet(Device.app()));
    }

    @Test
    public void notificationsFollowTheDirectionSettingAndOfficeHours() {
        NotificationManager manager = Device.app().getSystemService(NotificationManager.class);
        Gson gson = new Gson();
        String call = "{\"callId\":\"c1\",\"startTime\":\"2026-12-14T10:00:00.000Z\",\"duration\":60,\"inbound\":%s,"
                + "\"customer\":{\"id\":\"1\",\"type\":\"Contact\",\"name\":\"Mikko\"}}";
        CallModule.getCallNotificationSettings(Device.app());
        // Turning notificationInboundLogged off silences logged inbound calls, while outbound ones
        // still notify.
        Device.app().getSharedPreferences("CallNotificationSettings", 0).edit().putBoolean("notificationInboundLogged", false).commit();
        NotificationChannels.createLoggedCallNotification(Device.app(), gson.fromJson(String.format(call, "true"), CallClient.CallResult.class));
        assertEquals(0, shadowOf(manager).size());
        NotificationChannels.createLoggedCallNotification(Device.app(), gson.fromJson(String.format(call, "false"), CallClient.CallResult.class));
        assertEquals(1, shadowOf(manager).size());

        // The window covers day "2" only, while the unlogged call starts on day 1 at 10:00.
        officeHours("08:00", "17:00", "2");
        CallClient.UnprocessedCallDTO unlogged = gson.fromJson("{\"id\":\"u1\",\"startTime\":\"2026-12-14T10:00:00.000Z\","
                + "\"inbound\":false,\"customer\":[]}", CallClient.UnprocessedCallDTO.class);
        NotificationChannels.createUnloggedCallNotification(Device.app(), unlogged, "+358401234567");
        // The count stays at 1, so no notification is posted for an unlogged call outside office
        // hours.
        assertEquals("outside office hours", 1, shadowOf(manager).size());
    }

    @Test
    public void cardFieldsAreCasedAndNumbersFormattedForTheUsersCountry() {
        // A Finnish SIM country makes the numbers come out in international form with the +358
        // prefix.
        shadowOf(Device.app().getSystemService(TelephonyManager.class)).setSimCountryIso("fi");
        ReadableArray fields = CamCardResponseHandler.handleCamCardResult(Device.app(), CamCardTest.card());
        // The expected values, in the order the handler puts the fields.
        String[] expected = {"John Paul", "Smith", "Acme Oy", "Sales Director", "+358 9 1234567", "+358 40 1234567",
                "john.smith@acme.fi", "Main Street 1", "00100", "Helsinki", "Finland"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], fields.getMap(i).getString("fieldValue"));
        }
        // Index 11 holds an array of every word and phrase, used for matching rather than as one
        // field.
        ReadableArray all = fields.getMap(11).getArray("fieldValue");
        assertTrue(all.toArrayList().containsAll(List.of("Acme", "Oy", "Acme Oy", "John Paul")));
        // A card whose contact info was built from null yields null, not an empty array.
        assertNull(CamCardResponseHandler.handleCamCardResult(Device.app(), new com.intsig.sdk.ContactInfo(null)));
    }

    @Test
    public void smsWithoutASixDigitCodeStillReportsNoCode() {
        // A host with no activity is enough, because listen needs none.
        ReactHost host = new ReactHost();
        host.call("SmsModule.listen()");
        LocalBroadcastManager.getInstance(Device.app()).sendBroadcast(
                new Intent(SmsModule.FILTER_SMS_VERIFICATION).putExtra("Message", "Your code is 12345"));
        Device.idle();
        // A five-digit code still emits an event, with "code" present but null.
        assertTrue(((ReadableMap) host.events.get(0).data).isNull("code"));
    }

    @Test
    public void standaloneCallsSortByStartTime() {
        List<StandaloneCall> calls = new ArrayList<>();
        for (long time : new long[]{3000, 1000, 2000}) {
            // Each call differs only in its time, which is also its source id, so the sort order
            // can be read back from the ids.
            calls.add(new StandaloneCall("sim1", true, "FI", 1, "+1", 0, false, null, "+1", time, String.valueOf(time), null, "c", false));
        }
        // The natural order of StandaloneCall puts earlier start times first.
        Collections.sort(calls);
        assertEquals(List.of("1000", "2000", "3000"), List.of(calls.get(0).getSourceId(), calls.get(1).getSourceId(), calls.get(2).getSourceId()));
        // The source detail reads as an empty string for these calls.
        assertEquals("", calls.get(0).getSourceDetail());
    }

    @Test
    public void simsCountAsTrackedUntilTheUserChooses() {
        // With nothing saved, any non-empty SIM counts as tracked and the empty id never does.
        assertTrue(StandaloneSharedPreferences.isTracked(Device.app(), "sim1"));
        assertFalse(StandaloneSharedPreferences.isTracked(Device.app(), ""));
        StandaloneSharedPreferences.updateTrackedSim(Device.app(), "sim2", true);
        // Once one SIM is chosen, only the chosen ones count as tracked.
        assertFalse(StandaloneSharedPreferences.isTracked(Device.app(), "sim1"));
        assertTrue(StandaloneSharedPreferences.isTracked(Device.app(), "sim2"));
        StandaloneSharedPreferences.updateTrackedSim(Device.app(), "sim2", false);
        assertFalse(StandaloneSharedPreferences.isTracked(Device.app(), "sim2"));
        StandaloneSharedPreferences.deleteTracked(Device.app());
        // Deleting the saved choice restores the default of tracking every SIM.
        assertTrue(StandaloneSharedPreferences.isTracked(Device.app(), "sim1"));
    }

    @Test
    public void cardCountsAsStillAfterThreeSteadyFrames() {
        GoogleFrameManager frames = new GoogleFrameManager(640, 480, null);
        // Corners as x, y pairs, forming a 400 × 280 rectangle inside the 640 × 480 frame.
        int[] corners = {100, 100, 500, 100, 500, 380, 100, 380};
        assertEquals(GoogleFrameManager.STATUS_MOVING, frames.addFrame(corners));
        frames.addFrame(corners);
        frames.addFrame(corners);
        // The fourth identical frame reports stable: the first frame plus three steady ones.
        assertEquals(GoogleFrameManager.STATUS_STABLE, frames.addFrame(corners));
        int[] moved = corners.clone();
        moved[0] += 60;
        // Shifting one corner by 60 px puts the status back to moving.
        assertEquals(GoogleFrameManager.STATUS_MOVING, frames.addFrame(moved));
    }

    @Test
    public void licenceCheckRejectsWhenTheBackendCannotAnswer() {
        ReactHost host = new ReactHost();
        host.call("LoginModule.create(\"a@b.c\", \"A\", \"u-1\", \"B\", \"demo-pass\", \"p\", \"" + CrmModeTest.USER + "\")");
        // With the backend stopped, the licence call cannot get an answer.
        Backend.stop();
        try {
            ReactHost.Result result = host.call("LoginModule.expired()");
            assertTrue(result.rejected);
            // The rejection carries code "1".
            assertEquals("1", result.code);
        } finally {
            // The finally block restarts the backend even when an assertion fails.
            Backend.start();
        }
    }
}
