package com.fennotra.react.android.standalone;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Reacts to call-log changes by enqueuing a StandaloneCallWorker run for the newest call.
 */
public class StandaloneCallObserver extends ContentObserver {

    private static final String LOG_TAG = StandaloneCallObserver.class.getSimpleName();
    private final static String TAG_STANDALONE_CALL_OBSERVER = "StandaloneCallObserver";

    private final Context context;

    /**
     * Static and per process: shared by all observer instances, never pruned, and lost when the
     * process dies, after which a call may be enqueued again.
     */
    private static final Set<String> INTEGRATED = new HashSet<>();

    StandaloneCallObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d(LOG_TAG, "Standalone Call Observer Received Change: " + selfChange);

        WorkManager workManager = WorkManager.getInstance(context);
        // Cancels work tagged with StandaloneCallBackgroundWorker's simple name. This matches only
        // work enqueued with exactly that tag.
        workManager.cancelAllWorkByTag(StandaloneCallBackgroundWorker.class.getSimpleName());

        String clientUniqueId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        StandaloneCall call = StandaloneCallUtil.getLatestChange(context, clientUniqueId);
        Log.d(LOG_TAG, "Standalone Call Observer Latest Call: " + call);
        if (call == null) {
            return;
        }

        String sourceId = call.getSourceId();
        Log.d(LOG_TAG, "Standalone Call Observer Latest Source Id: " + sourceId);

        // A single call can trigger several change notifications. Only the first one for a given
        // sourceId enqueues work. The id is recorded before the worker runs, so later
        // notifications for the same call never re-enqueue it, even if that work fails.
        if (INTEGRATED.contains(sourceId)) {
            return;
        } else {
            INTEGRATED.add(sourceId);
            Log.d(LOG_TAG, "Standalone Call Observer Integrated: " + INTEGRATED.size());
        }

        Constraints constraints =
                new Constraints.Builder()
                        .setRequiresDeviceIdle(false)
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .setRequiresCharging(false)
                        .build();

        // Runs only with a network connection. On retry the delay grows linearly: 10 s, 20 s, 30 s
        // and so on.
        OneTimeWorkRequest request =
                new OneTimeWorkRequest
                        .Builder(StandaloneCallWorker.class)
                        .setConstraints(constraints)
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                        .build();
        // KEEP: while work under this name is pending or running, the new request is dropped
        // rather than queued behind it.
        workManager.enqueueUniqueWork(TAG_STANDALONE_CALL_OBSERVER, ExistingWorkPolicy.KEEP, request);
    }
}
