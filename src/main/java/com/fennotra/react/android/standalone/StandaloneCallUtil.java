package com.fennotra.react.android.standalone;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.WorkerThread;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.fennotra.react.android.Call;
import com.fennotra.react.android.StandaloneSharedPreferences;
import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.call.CallUtil;
import com.fennotra.react.android.cloud.CloudClient;
import com.fennotra.react.android.handler.ContactManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Response;

/**
 * Standalone-mode helpers: the device's call log as StandaloneCall, and the standalone backend's
 * calls (standalone/CallClient, reached through CloudClient). Backend helpers return null or an
 * empty list when logged out or when the backend cannot be reached.
 */
public final class StandaloneCallUtil {

    private static final String LOG_TAG = StandaloneCallUtil.class.getSimpleName();

    private StandaloneCallUtil() {
        // Static helpers only
    }

    public static String getContact(Context context, String number) {
        if (context == null || !StringUtils.hasText(number)) {
            return null;
        }
        return ContactManager.findContact(context, number);
    }

    public static boolean isTelephonyEnabled(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return manager != null && TelephonyManager.SIM_STATE_READY == manager.getSimState();
    }

    /**
     * True when this app's accessibility service is among the enabled ones; they are listed as
     * "package/service" separated by ':'.
     */
    public static boolean isAccessibilityServiceEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (!StringUtils.hasText(enabled)) {
            return false;
        }
        for (String service : enabled.split(":")) {
            if (service.startsWith(context.getPackageName() + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The app's own folder for recordings, made when missing; null when it cannot be made.
     */
    public static File getDirectoryForRecording(Context context) {
        File directory = new File(context.getFilesDir(), "recordings");
        if (!directory.exists() && !directory.mkdirs()) {
            return null;
        }
        return directory;
    }

    @WorkerThread
    public static CallClient.StandaloneTrackedCallResponse getTrackedCall(Context context, String callId) {
        return execute(context, (calls, authorization) -> calls.getTrackedCall(authorization, callId));
    }

    @WorkerThread
    public static CallClient.StandaloneCallRecordingAuthorizationResponse getRecordingAuthorization(Context context, String callId, String sourceId, String number, String localUrl, int recordingSize, String clientUniqueId) {
        CallClient.StandaloneCallRecordingAuthorizationRequest body = new CallClient.StandaloneCallRecordingAuthorizationRequest(
                callId, localUrl, number, sourceId, recordingSize, clientUniqueId);
        return execute(context, (calls, authorization) -> calls.getRecordingAuthorization(authorization, body));
    }

    @WorkerThread
    public static CallClient.StandaloneCallRecording getCallRecording(Context context, String callId) {
        if (!StringUtils.hasText(callId)) {
            return null;
        }
        return execute(context, (calls, authorization) -> calls.getCallRecording(authorization, callId));
    }

    /**
     * The call-log id of the newest call the backend holds for this device, or null.
     */
    @WorkerThread
    public static String getLatestCloudCall(Context context, String clientUniqueId) {
        CallClient.StandaloneLatestCallResponse latest = execute(context, (calls, authorization) -> calls.getLatestCall(authorization, clientUniqueId));
        return latest == null ? null : latest.getLatestId();
    }

    /**
     * Runs one backend call with the stored authorization; the answer's body, or null when logged
     * out, refused or unreachable.
     */
    private static <T> T execute(Context context, BiFunction<CallClient, String, retrofit2.Call<T>> request) {
        String authorization = StandaloneCredentialsUtil.getAuthorization(context);
        if (!StringUtils.hasText(authorization)) {
            return null;
        }
        try {
            Response<T> response = request.apply(CloudClient.get().standaloneCalls(), authorization).execute();
            return response.isSuccessful() ? response.body() : null;
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * The tracked calls after the given call-log id, oldest first.
     */
    @WorkerThread
    public static List<StandaloneCall> getDeltaCalls(Context context, String latestSourceId, String clientId) {
        List<StandaloneCall> calls = readCalls(context, CallLog.Calls._ID + " > ?", new String[]{latestSourceId}, clientId);
        Collections.sort(calls);
        return calls;
    }

    /**
     * The newest call of the call log, or null when there is none or its SIM is not tracked.
     */
    @WorkerThread
    public static StandaloneCall getLatestChange(Context context, String clientId) {
        List<StandaloneCall> calls = readCalls(context, null, null, clientId);
        StandaloneCall latest = null;
        for (StandaloneCall call : calls) {
            if (latest == null || Long.parseLong(call.getSourceId()) > Long.parseLong(latest.getSourceId())) {
                latest = call;
            }
        }
        return latest;
    }

    /**
     * Sends the calls in one batch; returns the backend's ids of the calls it took.
     */
    @WorkerThread
    public static List<String> insertBatchCalls(Context context, List<StandaloneCall> calls) {
        List<String> integrated = new ArrayList<>();
        String authorization = StandaloneCredentialsUtil.getAuthorization(context);
        if (!StringUtils.hasText(authorization) || calls.isEmpty()) {
            return integrated;
        }
        String countryCode = StandaloneUtil.getCountryCode(context);
        List<CallClient.StandaloneCallRequest> body = new ArrayList<>();
        for (StandaloneCall call : calls) {
            body.add(new CallClient.StandaloneCallRequest(call.getAccount(), call.isAnswered(), call.getCountry(),
                    call.getDuration(), call.getFormatted(), call.getIdleToOffhook(), call.isInbound(), call.getNumber(),
                    call.getName(), ISODateTimeFormat.dateTime().print(call.getTimestamp()), call.getSource(),
                    call.getSourceDetail(), call.getSourceId(), call.getClientId(), countryCode));
        }
        try {
            Response<List<CallClient.StandaloneCallResponse>> response = CloudClient.get().standaloneCalls().callBatch(authorization, body).execute();
            if (response.isSuccessful() && response.body() != null) {
                // The answer lists the inserted calls in the order they were sent.
                for (int i = 0; i < response.body().size() && i < calls.size(); i++) {
                    if (StringUtils.hasText(response.body().get(i).getCallId())) {
                        integrated.add(response.body().get(i).getCallId());
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
        return integrated;
    }

    /**
     * Call-log rows as StandaloneCall, only those of SIMs StandaloneSharedPreferences tracks.
     */
    private static List<StandaloneCall> readCalls(Context context, String selection, String[] arguments, String clientId) {
        List<StandaloneCall> calls = new ArrayList<>();
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null, selection, arguments, null)) {
            while (cursor != null && cursor.moveToNext()) {
                String account = cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.PHONE_ACCOUNT_ID));
                if (!StandaloneSharedPreferences.isTracked(context, account)) {
                    continue;
                }
                Call call = CallUtil.toCall(cursor);
                String formatted = CallUtil.format(call.getOriginalPhone());
                String country = null;
                try {
                    country = util.getRegionCodeForNumber(util.parse(formatted, null));
                } catch (Exception ignore) {
                    // A number without a country code keeps a null country.
                }
                calls.add(new StandaloneCall(account, call.isAnswered(), country, call.getDuration(),
                        formatted, 0, call.isInbound(), getContact(context, call.getOriginalPhone()), call.getOriginalPhone(),
                        call.getTime().getMillis(), call.getSourceId(), null, clientId,
                        StringUtils.hasText(StandaloneSharedPreferences.getLocalRecordingBySource(context, call.getSourceId()))));
            }
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
        return calls;
    }
}
