/*
 * For each call id in the input, fetches the tracked call from the backend, finds the local
 * recording saved under its call-log source id, and passes it to upload. A call with no local file
 * is skipped and counts as done. A call that cannot be fetched or uploaded marks the whole run for
 * retry, while the other calls in the same run are still attempted. The retry gets the same input,
 * so it goes through every call again.
 */
package com.fennotra.react.android.standalone;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fennotra.react.android.StandaloneSharedPreferences;
import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.cloud.CloudClient;

import java.io.File;

/**
 * Uploads the local recordings of the tracked calls in the "calls" input (backend call ids):
 * authorise each with the backend, upload the file to blob storage, then mark it completed.
 * Any failure leaves the work to be retried.
 */
public class StandaloneCallRecordUploadWorker extends Worker {

    private static final String LOG_TAG = StandaloneCallRecordUploadWorker.class.getSimpleName();

    public StandaloneCallRecordUploadWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        String[] calls = getInputData().getStringArray("calls");
        // No input array means nothing to upload, so the work ends as a success rather than being
        // retried.
        if (calls == null) {
            return Result.success();
        }
        // The Android device id goes to the backend with each authorization request as the
        // client's unique id.
        String clientUniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        boolean failed = false;
        for (String callId : calls) {
            CallClient.StandaloneTrackedCallResponse trackedCall = StandaloneCallUtil.getTrackedCall(context, callId);
            if (trackedCall == null) {
                failed = true;
                continue;
            }
            String path = StandaloneSharedPreferences.getLocalRecordingBySource(context, trackedCall.getSourceId());
            // A missing path or a deleted file is not a failure: the call is skipped without
            // forcing a retry.
            if (!StringUtils.hasText(path) || !new File(path).exists()) {
                Log.d(LOG_TAG, "No Local Recording for Call: " + callId);
                continue;
            }
            if (!upload(context, callId, trackedCall, path, clientUniqueId)) {
                failed = true;
            }
        }
        return failed ? Result.retry() : Result.success();
    }

    /**
     * Three steps in order: ask the backend for an upload token and blob URL, put the file in blob
     * storage, then report completion by recording id. Returns false at the first step that fails;
     * an exception from the completion call is logged and also counts as a failure.
     */
    private boolean upload(Context context, String callId, CallClient.StandaloneTrackedCallResponse trackedCall, String path, String clientUniqueId) {
        CallClient.StandaloneCallRecordingAuthorizationResponse authorization = StandaloneCallUtil.getRecordingAuthorization(
                context, callId, trackedCall.getSourceId(), trackedCall.getNumber(), path, (int) new File(path).length(), clientUniqueId);
        if (authorization == null || !authorization.isSuccess()) {
            return false;
        }
        if (!AzureStorageManager.upload(authorization.getToken(), authorization.getBlobUrl(), path)) {
            return false;
        }
        try {
            return CloudClient.get().standaloneCalls()
                    .completeRecordingUpload(StandaloneCredentialsUtil.getAuthorization(context), authorization.getRecordingId())
                    .execute()
                    .isSuccessful();
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            return false;
        }
    }
}
