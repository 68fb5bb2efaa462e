package com.fennotra.react.android.standalone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CallLog;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.annotation.WorkerThread;
import androidx.core.app.ActivityCompat;

import com.fennotra.react.android.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over SIM subscriptions and the call log. Every method returns null or an empty list
 * rather than throwing when context, permission or data is missing.
 */
public class StandaloneAccountUtil {

    private static final String LOG_TAG = StandaloneAccountUtil.class.getSimpleName();

    /**
     * Maps an ICC ID to a one-based SIM slot string, matching case-insensitively; slot index 0
     * gives "1". Returns null when context is null, iccId is blank, permission is missing or no
     * active SIM matches.
     */
    @SuppressLint("MissingPermission")
    @WorkerThread
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP_MR1)
    public static String getSlotIndex(Context context, String iccId) {
        if (context != null && StringUtils.hasText(iccId)) {
            SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
            if (subscriptions == null) {
                return null;
            }

            // Lint is suppressed above, so this runtime check is what stands between the call
            // below and a permission failure.
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
            List<SubscriptionInfo> activeSubscriptionInfoList = subscriptions.getActiveSubscriptionInfoList();
            if (activeSubscriptionInfoList != null) {
                for (SubscriptionInfo subscriptionInfo : activeSubscriptionInfoList) {
                    String subscriptionIccId = subscriptionInfo.getIccId();
                    if (StringUtils.hasText(subscriptionIccId)) {
                        if (iccId.equalsIgnoreCase(subscriptionIccId)) {
                            return String.valueOf(subscriptionInfo.getSimSlotIndex() + 1);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns distinct non-blank PHONE_ACCOUNT_ID values in order of first appearance in the call
     * log. result.contains is a linear scan, so the cost grows with rows times accounts.
     */
    @SuppressLint("MissingPermission")
    @WorkerThread
    public static List<String> getDistinctAccounts(Context context) {
        List<String> result = new ArrayList<>();
        if (context == null) {
            return result;
        }

        Uri uri = CallLog.Calls.CONTENT_URI;

        String[] projection = new String[]{CallLog.Calls.PHONE_ACCOUNT_ID};
        try (Cursor c = context.getContentResolver().query(uri, projection, null, null, null)) {
            while ((c != null) && c.moveToNext()) {
                int index = c.getColumnIndex(CallLog.Calls.PHONE_ACCOUNT_ID);
                String subscription = c.getString(index);
                if (StringUtils.hasText(subscription) && !result.contains(subscription)) {
                    result.add(subscription);
                }
            }
        } catch (SecurityException s) {
            Log.e(LOG_TAG, s.getMessage(), s);
        }

        return result;
    }

    /**
     * Returns the newest call-log row for the account, or null. If that newest row has a blank
     * number, the result is null; older rows are not tried.
     */
    @SuppressLint("MissingPermission")
    @WorkerThread
    public static StandaloneAccountCall getLastCallForAccount(Context context, String account) {
        if (context != null && StringUtils.hasText(account)) {
            Uri uri = CallLog.Calls.CONTENT_URI;

            String[] projection = new String[]{CallLog.Calls._ID, CallLog.Calls.DATE, CallLog.Calls.NUMBER, CallLog.Calls.PHONE_ACCOUNT_ID};
            String selection = CallLog.Calls.PHONE_ACCOUNT_ID + " = ?";
            String[] selectionArgs = new String[]{account};
            // Ordered by _ID, i.e. insertion order, not by DATE. A row inserted late with an
            // earlier date still counts as the latest.
            String sortOrder = CallLog.Calls._ID + " DESC";

            try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int timestampIndex = cursor.getColumnIndex(CallLog.Calls.DATE);
                    final long timestamp = cursor.getLong(timestampIndex);
                    int numberIndex = cursor.getColumnIndex(CallLog.Calls.NUMBER);
                    final String number = cursor.getString(numberIndex);
                    if (StringUtils.hasText(number)) {
                        return new StandaloneAccountCall(account, number, timestamp);
                    }
                }
            } catch (SecurityException s) {
                Log.e(LOG_TAG, s.getMessage(), s);
            }
        }

        return null;
    }

    public static class StandaloneAccountCall {
        private String account;
        private String number;
        private long timestamp;

        public StandaloneAccountCall(String account, String number, long timestamp) {
            this.account = account;
            this.number = number;
            this.timestamp = timestamp;
        }

        public String getAccount() {
            return account;
        }

        public String getNumber() {
            return number;
        }

        public long getTimestamp() {
            return timestamp;
        }
    }

}
