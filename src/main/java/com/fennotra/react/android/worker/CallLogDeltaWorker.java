/*
 * Retries the calls that earlier logging attempts failed to deliver. For each stored entry it
 * looks the call up in the phone's call log, sends it with its optional CRM target, and drops the
 * entry once the backend answered or the call is gone. It counts the calls logged and not logged
 * to the CRM, and posts one summary notification per non-zero count. Entries whose request fails
 * again stay stored for a later run.
 */
package com.fennotra.react.android.worker;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fennotra.react.android.Call;
import com.fennotra.react.android.CallLogPreferences;
import com.fennotra.react.android.NotificationChannels;
import com.fennotra.react.android.call.CallUtil;
import com.fennotra.react.android.cloud.CallClient;

import java.util.ArrayList;
import java.util.List;

/**
 * Retries the calls CallService could not log, kept in CallLogPreferences as "id" or
 * "id~~~targetId~~~targetType", and posts how many were logged and how many were not.
 */
public class CallLogDeltaWorker extends Worker {

    private static final String LOG_TAG = CallLogDeltaWorker.class.getSimpleName();
    private static final String SEPARATOR = "~~~";

    public CallLogDeltaWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        int logged = 0;
        int unlogged = 0;
        // Iterates over a copy, because entries are removed inside the loop and the walk must not
        // depend on those removals.
        for (String entry : new ArrayList<>(CallLogPreferences.getCallSet(context))) {
            // "~~~" has no special meaning as a pattern. For example, "42~~~00QB7~~~Lead" gives
            // three parts. "42" alone, or "42~~~x", gives fewer parts and so no customer.
            String[] parts = entry.split(SEPARATOR);
            Call call = CallUtil.getCall(context, parts[0]);
            // A call no longer in the call log cannot be logged any more.
            if (call == null) {
                CallLogPreferences.removeFromCallSet(context, entry);
                continue;
            }
            List<CallClient.UnprocessedCallCustomer> customers = new ArrayList<>();
            if (parts.length == 3) {
                customers.add(new CallClient.UnprocessedCallCustomer(parts[1], parts[2]));
            }
            CallClient.UnprocessedCallInsertResult result = CallUtil.logCall(context, call, CallUtil.format(call.getOriginalPhone()), customers);
            // A null result means the request failed again. The entry stays for the next run and
            // counts towards neither total.
            if (result == null) {
                Log.d(LOG_TAG, "Call Still Not Logged: " + entry);
                continue;
            }
            // Removed even when the CRM did not take the call: the backend answered, so retrying
            // would not help.
            CallLogPreferences.removeFromCallSet(context, entry);
            if (result.isLoggedToCrm()) {
                logged++;
            } else {
                unlogged++;
            }
        }

        if (logged > 0) {
            NotificationChannels.createLoggedCallWorkerNotification(context, String.valueOf(logged));
        }
        if (unlogged > 0) {
            NotificationChannels.createUnloggedCallWorkerNotification(context, String.valueOf(unlogged));
        }
        // Always reports success. Unsent entries wait in the set for the next time this work runs,
        // not for a WorkManager retry.
        return Result.success();
    }
}
