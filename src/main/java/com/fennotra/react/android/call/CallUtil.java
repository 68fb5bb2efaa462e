package com.fennotra.react.android.call;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.fennotra.react.android.Call;
import com.fennotra.react.android.CallModule;
import com.fennotra.react.android.CallReceiverPreferences;
import com.fennotra.react.android.Constants;
import com.fennotra.react.android.SalestrailCredentialsUtil;
import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.cloud.CallClient;
import com.fennotra.react.android.cloud.CloudClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import org.joda.time.format.ISODateTimeFormat;

import retrofit2.Response;

/**
 * CRM-mode call helpers: reading new calls from the call log, logging them to the cloud backend
 * and handing a call placed from the app to CallForegroundService.
 */
public final class CallUtil {

    private static final String LOG_TAG = CallUtil.class.getSimpleName();
    /**
     * The call-log id of the newest row already handed out by getCallChanges.
     */
    private static final String PREFERENCES_NAME = "CallUtilPreferences";
    private static final String PREFERENCES_KEY_LAST_SOURCE_ID = "LastSourceId";

    private CallUtil() {
        // Static helpers only
    }

    /**
     * E.164 form ("+358401234567") for the device locale's country, so the call log's and the
     * app's numbers compare alike. A number that cannot be parsed is returned as given.
     */
    public static String format(String phone) {
        if (!StringUtils.hasText(phone)) {
            return phone;
        }
        try {
            PhoneNumberUtil util = PhoneNumberUtil.getInstance();
            Phonenumber.PhoneNumber number = util.parse(phone, Locale.getDefault().getCountry());
            return util.format(number, PhoneNumberUtil.PhoneNumberFormat.E164);
        } catch (Exception ex) {
            Log.d(LOG_TAG, "Unable to Format Phone: " + phone);
            return phone;
        }
    }

    /**
     * The call-log rows not handed out before, oldest first. Calls placed from the app count from
     * the start time CallReceiverPreferences holds. On the first run only the newest row counts,
     * so an old call log is not logged again.
     */
    public static List<Call> getCallChanges(Context context) {
        List<Call> calls = new ArrayList<>();
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        long lastSourceId = preferences.getLong(PREFERENCES_KEY_LAST_SOURCE_ID, -1);
        Long startedAt = CallReceiverPreferences.get(context);

        String selection = CallLog.Calls._ID + " > ?";
        List<String> arguments = new ArrayList<>();
        arguments.add(String.valueOf(lastSourceId));
        if (startedAt != null) {
            selection += " AND " + CallLog.Calls.DATE + " >= ?";
            arguments.add(String.valueOf(startedAt));
        }

        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                selection, arguments.toArray(new String[0]), CallLog.Calls._ID + " ASC")) {
            while (cursor != null && cursor.moveToNext()) {
                calls.add(toCall(cursor));
            }
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }

        if (calls.isEmpty()) {
            return calls;
        }
        Call newest = calls.get(calls.size() - 1);
        preferences.edit().putLong(PREFERENCES_KEY_LAST_SOURCE_ID, Long.parseLong(newest.getSourceId())).apply();
        if (lastSourceId == -1) {
            List<Call> first = new ArrayList<>();
            first.add(newest);
            return first;
        }
        return calls;
    }

    /**
     * The call-log row with this id, or null when it is gone.
     */
    public static Call getCall(Context context, String sourceId) {
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, null,
                CallLog.Calls._ID + " = ?", new String[]{sourceId}, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return toCall(cursor);
            }
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
        return null;
    }

    /**
     * The call-log row under the cursor; its type gives the call's direction and answer.
     */
    public static Call toCall(Cursor cursor) {
        return new Call(
                cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.DURATION)),
                cursor.getString(cursor.getColumnIndexOrThrow(CallLog.Calls.NUMBER)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls._ID)),
                cursor.getLong(cursor.getColumnIndexOrThrow(CallLog.Calls.DATE)),
                cursor.getInt(cursor.getColumnIndexOrThrow(CallLog.Calls.TYPE)));
    }

    /**
     * Logs the call to the cloud. Returns null when it could not be logged (no token, an error
     * answer or no network), so the caller keeps it for CallLogDeltaWorker. A network failure of
     * a call placed for a CRM target is also broadcast, for CallModule to tell JavaScript.
     */
    public static CallClient.UnprocessedCallInsertResult logCall(Context context, Call call, String formattedPhone, List<CallClient.UnprocessedCallCustomer> customers) {
        String token = SalestrailCredentialsUtil.getValidToken(context);
        if (!StringUtils.hasText(token)) {
            Log.d(LOG_TAG, "Unable to Log Call. No Token.");
            return null;
        }
        CallClient.UnprocessedCallDTO body = new CallClient.UnprocessedCallDTO(
                call.getSourceId(),
                formattedPhone,
                ISODateTimeFormat.dateTime().print(call.getTime()),
                call.getDuration(),
                call.isAnswered(),
                call.isInbound(),
                customers);
        try {
            Response<CallClient.UnprocessedCallInsertResult> response = CloudClient.get().calls()
                    .insertUnprocessedCall("Bearer " + token, body)
                    .execute();
            if (response.isSuccessful()) {
                return response.body();
            }
            Log.d(LOG_TAG, "Insert Call Returned: " + response.code());
        } catch (IOException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            if (!customers.isEmpty()) {
                SharedPreferences callInfo = context.getSharedPreferences(Constants.ST_CALL_PREFERENCES, Context.MODE_PRIVATE);
                Intent intent = new Intent(CallModule.FILTER_NETWORK_EXCEPTION_CALL);
                intent.putExtra("TargetExternalId", callInfo.getString(Constants.EXTRA_KEY_EXTERNAL_ID, null));
                intent.putExtra("TargetExternalType", callInfo.getString(Constants.EXTRA_KEY_EXTERNAL_TYPE, null));
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
        return null;
    }

    public static CallClient.CallResult getLoggedCall(Context context, String callId) {
        return fetch(context, callId, (calls, bearer) -> calls.getLoggedCall(bearer, callId));
    }

    public static CallClient.UnprocessedCallDTO getUnloggedCall(Context context, String callId) {
        return fetch(context, callId, (calls, bearer) -> calls.getUnloggedCall(bearer, callId));
    }

    /**
     * Fetches one call with the valid token; null without a token or call id, or on a failure.
     */
    private static <T> T fetch(Context context, String callId, BiFunction<CallClient, String, retrofit2.Call<T>> request) {
        String token = SalestrailCredentialsUtil.getValidToken(context);
        if (!StringUtils.hasText(token) || !StringUtils.hasText(callId)) {
            return null;
        }
        try {
            Response<T> response = request.apply(CloudClient.get().calls(), "Bearer " + token).execute();
            return response.isSuccessful() ? response.body() : null;
        } catch (IOException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            return null;
        }
    }

    /**
     * A call placed from the app: the calls from now on are read for it, and the CRM target
     * (type and id) and number go to CallForegroundService, where CallService matches them.
     */
    public static void startApplicationCall(Context context, String sourceId, String id, String number) {
        CallReceiverPreferences.add(context, System.currentTimeMillis());

        Intent intent = new Intent(context, CallForegroundService.class);
        intent.setAction(CallForegroundService.ACTION_HANDLE_CALL_START);
        intent.putExtra(Constants.EXTRA_KEY_EXTERNAL_ID, id);
        intent.putExtra(Constants.EXTRA_KEY_EXTERNAL_TYPE, sourceId);
        intent.putExtra(Constants.EXTRA_KEY_PHONE, number);
        ContextCompat.startForegroundService(context, intent);
    }
}
