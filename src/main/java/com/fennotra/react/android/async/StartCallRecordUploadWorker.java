/*
 * Queues a one-time upload of the given call entries, gated on whether the accessibility service
 * is enabled. doInBackground returns false for a null context or a null or empty list, and
 * otherwise reports the service state. onPostExecute packs the list into the work's input data and
 * enqueues the request.
 */
package com.fennotra.react.android.async;

import android.content.Context;
import android.os.AsyncTask;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fennotra.react.android.standalone.StandaloneCallRecordUploadWorker;
import com.fennotra.react.android.standalone.StandaloneCallUtil;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class StartCallRecordUploadWorker extends AsyncTask<Void, Void, Boolean> {
    private static final String UNIQUE_WORK_NAME = "StandaloneCallRecordUploadWorker";

    private Context context;
    /**
     * The same list reference is kept until onPostExecute reads it, so its contents at that moment
     * are what get uploaded.
     */
    private List<String> calls;

    public StartCallRecordUploadWorker(Context context, List<String> calls) {
        this.context = context;
        this.calls = calls;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if(this.context == null) return false;
        if(calls == null || calls.isEmpty()) return false;

        return StandaloneCallUtil.isAccessibilityServiceEnabled(context);
    }

    @Override
    protected void onPostExecute(Boolean serviceEnabled) {
        if(!serviceEnabled) return;
        WorkManager workManager = WorkManager.getInstance(context);
        if(workManager == null) return;
        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .build();

        Data.Builder builder = new Data.Builder();
        // Data holds arrays rather than Lists, so the list is converted and stored under the
        // "calls" key.
        builder.putStringArray("calls", calls.toArray(new String[0]));
        Data data = builder.build();

        // After a failed attempt, linear backoff waits 10 s, then 20 s, then 30 s, and so on.
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(StandaloneCallRecordUploadWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10000, TimeUnit.MILLISECONDS)
                .setInputData(data)
                .build();

        // REPLACE cancels any existing work under this name and enqueues this request in its
        // place, so the newest list wins.
        workManager.enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE, work);
    }
}
