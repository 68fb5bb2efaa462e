/*
 * Reads the newest call-log row of a tracked SIM, sends it alone to the backend, and on success
 * starts the recording upload for the ids the backend returned, then broadcasts
 * ACTION_CALL_WORKER_COMPLETED locally. Only the newest call is read on each run.
 */
package com.fennotra.react.android.standalone;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fennotra.react.android.async.StartCallRecordUploadWorker;
import com.fennotra.react.android.module.StandaloneCallModule;

import java.util.Collections;
import java.util.List;

/**
 * Queued by StandaloneCallObserver on a call-log change: uploads the newest call and tells
 * StandaloneCallModule, which emits "CallIntegrated", and hands the call on to the recording
 * upload. A failed upload is retried with the observer's backoff.
 */
public class StandaloneCallWorker extends Worker {

    private static final String LOG_TAG = StandaloneCallWorker.class.getSimpleName();

    public StandaloneCallWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // The device id is stamped on the call as its client id.
        String clientUniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StandaloneCall call = StandaloneCallUtil.getLatestChange(context, clientUniqueId);
        // Null only when no call-log row belongs to a tracked SIM or the log cannot be read; there
        // is nothing to send, so the work ends as a success.
        if (call == null) {
            return Result.success();
        }
        List<String> integrated = StandaloneCallUtil.insertBatchCalls(context, Collections.singletonList(call));
        // An empty list covers being logged out, an unreachable backend and a refused or empty
        // answer alike, so each of them leads to a retry.
        if (integrated.isEmpty()) {
            Log.d(LOG_TAG, "Standalone Call Worker Failed: " + call);
            return Result.retry();
        }
        Log.d(LOG_TAG, "Standalone Call Worker Integrated: " + call);
        // Only the ids the backend accepted are handed to the recording upload, and this happens
        // before the completion broadcast is sent.
        new StartCallRecordUploadWorker(context, integrated).execute();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(StandaloneCallModule.ACTION_CALL_WORKER_COMPLETED));
        return Result.success();
    }
}
