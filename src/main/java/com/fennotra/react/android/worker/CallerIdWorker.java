package com.fennotra.react.android.worker;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fennotra.react.android.CallerIdPreferences;
import com.fennotra.react.android.NotificationChannels;
import com.fennotra.react.android.SalestrailCredentialsUtil;
import com.fennotra.react.android.cloud.CallClient;
import com.fennotra.react.android.cloud.CallerIdTask;

import java.util.List;

/**
 * Keeps caller ID ready between calls: with caller ID on, it reminds the user when the popup may
 * not draw over other apps, and otherwise looks up the newest caller, which keeps the stored
 * token valid for the lookup at the next ring.
 */
public class CallerIdWorker extends Worker {

    private static final String LOG_TAG = CallerIdWorker.class.getSimpleName();

    public CallerIdWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (!CallerIdPreferences.isAllowed(context) || !SalestrailCredentialsUtil.exists(context)) {
            return Result.success();
        }
        if (!Settings.canDrawOverlays(context)) {
            NotificationChannels.createCallerIdNotification(context);
            return Result.success();
        }

        String phone = null;
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER}, null, null, CallLog.Calls._ID + " DESC")) {
            if (cursor != null && cursor.moveToFirst()) {
                phone = cursor.getString(0);
            }
        } catch (SecurityException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
        if (phone == null) {
            return Result.success();
        }

        try {
            List<CallClient.CallerIdResponse> callers = new CallerIdTask(context, phone) {
                @Override
                public void callerIdResultsCompleted(List<CallClient.CallerIdResponse> callers) {
                    // The result is read through get() below.
                }
            }.execute(phone).get();
            Log.d(LOG_TAG, "Caller Id Worker Found " + callers.size() + " Callers.");
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            return Result.retry();
        }
        return Result.success();
    }
}
