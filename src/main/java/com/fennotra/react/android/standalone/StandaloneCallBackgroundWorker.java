package com.fennotra.react.android.standalone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.async.StartCallRecordUploadWorker;

import java.util.List;

/**
 * WorkManager job that sends call-log entries newer than the backend's latest known call for this
 * device. It then notifies in-process listeners.
 */
public class StandaloneCallBackgroundWorker extends Worker {

    private final static String LOG_TAG = StandaloneCallBackgroundWorker.class.getSimpleName();

    public StandaloneCallBackgroundWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Log.d(LOG_TAG, "Standalone Call Background Worker Execute");
        // Skips the sync while a call is in progress. It still reports success, so WorkManager
        // schedules no retry for this request.
        if (isCallActive(getApplicationContext())) {
            return Result.success();
        }

        // ANDROID_ID identifies this device to the backend for both the latest-call lookup and the
        // delta.
        String clientUniqueId = Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        String latestCloudCallSourceId = StandaloneCallUtil.getLatestCloudCall(getApplicationContext(), clientUniqueId);
        // Without a latest id there is no reference point, so nothing is uploaded.
        if (StringUtils.hasText(latestCloudCallSourceId)) {
            List<StandaloneCall> delta = StandaloneCallUtil.getDeltaCalls(getApplicationContext(), latestCloudCallSourceId, clientUniqueId);
            if (!delta.isEmpty()) {
                List<String> integrated = StandaloneCallUtil.insertBatchCalls(getApplicationContext(), delta);
                if (!integrated.isEmpty()) {
                    for (String sourceId : integrated) {
                        Log.d(LOG_TAG, "Standalone Call Background Worker Integrated: " + sourceId);
                    }
                    // Broadcast only when at least one call was integrated. LocalBroadcastManager
                    // delivers within this process only.
                    broadcastWorkCompleted();
                    new StartCallRecordUploadWorker(getApplicationContext(), integrated).execute();
                }
            } else {
                Log.d(LOG_TAG, "Terminate Standalone Call Background Worker. No Calls.");
            }
        } else {
            Log.d(LOG_TAG, "Terminate Standalone Call Background Worker. No Source Id.");
        }

        // Every path returns success, so failed uploads are never retried by WorkManager for this
        // request.
        return Result.success();
    }

    private void broadcastWorkCompleted() {
        Intent intent = new Intent();
        intent.setAction("CallWorkerCompleted");
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @SuppressLint("WrongConstant")
    @WorkerThread
    private boolean isCallActive(@NonNull final Context context) {

        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) {
            return false;
        }

        // Only MODE_IN_CALL counts as active; ringing or MODE_IN_COMMUNICATION do not block the
        // sync.
        return manager.getMode() == AudioManager.MODE_IN_CALL;
    }

}
