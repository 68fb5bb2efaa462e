/*
 * Schedules CallLogDeltaWorker as periodic work, but only after stored credentials are found. The
 * credential check runs in doInBackground. onPostExecute then builds the request and hands it to
 * WorkManager under a fixed unique name.
 */
package com.fennotra.react.android.async;

import android.content.Context;
import android.os.AsyncTask;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.fennotra.react.android.SalestrailCredentialsUtil;
import com.fennotra.react.android.worker.CallLogDeltaWorker;

import java.util.concurrent.TimeUnit;

public class StartCallLogDeltaWorker extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG_CALL_LOG_DELTA_WORKER = "CallLogDeltaWorker";

    private Context context;

    public StartCallLogDeltaWorker(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if(this.context == null) return false;
        return SalestrailCredentialsUtil.exists(context);
    }

    @Override
    protected void onPostExecute(Boolean credentialExists) {
        // A false result covers both a null context and missing credentials, so nothing is
        // scheduled in either case.
        if(context == null || !credentialExists) return;

        WorkManager workManager = WorkManager.getInstance(context);
        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .build();

        // Runs every 30 minutes while a network connection is available; the device does not need
        // to be idle or charging.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(CallLogDeltaWorker.class, 30, TimeUnit.MINUTES)
                .addTag(TAG_CALL_LOG_DELTA_WORKER)
                .setConstraints(constraints)
                .build();

        // KEEP leaves an already enqueued request with this name untouched, so running this task
        // again does not reset the 30-minute schedule.
        workManager.enqueueUniquePeriodicWork(TAG_CALL_LOG_DELTA_WORKER, ExistingPeriodicWorkPolicy.KEEP, work);
    }
}
