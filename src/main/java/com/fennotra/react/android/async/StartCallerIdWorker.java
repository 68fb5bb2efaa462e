/*
 * Schedules CallerIdWorker every 30 minutes once stored credentials are confirmed. doInBackground
 * does the credential lookup. onPostExecute builds a network-constrained periodic request and
 * enqueues it under the unique name "CallerIdWorker".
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
import com.fennotra.react.android.worker.CallerIdWorker;

import java.util.concurrent.TimeUnit;

public class StartCallerIdWorker extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG_CALLER_ID_WORKER = "CallerIdWorker";

    private Context context;

    public StartCallerIdWorker(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if (this.context == null) return false;
        return SalestrailCredentialsUtil.exists(context);
    }

    @Override
    protected void onPostExecute(Boolean credentialsExists) {
        if (!credentialsExists) return;

        if (context == null) return;

        WorkManager workManager = WorkManager.getInstance(context);
        // Only a connected network is required; the device does not need to be idle or charging.
        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .build();

        // The tag equals the unique work name, so either can be used to find or cancel this work.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(CallerIdWorker.class, 30, TimeUnit.MINUTES)
                .addTag(TAG_CALLER_ID_WORKER)
                .setConstraints(constraints)
                .build();

        // KEEP makes repeated calls harmless: an existing schedule with this name stays, and the
        // new request is dropped.
        workManager.enqueueUniquePeriodicWork(TAG_CALLER_ID_WORKER, ExistingPeriodicWorkPolicy.KEEP, work);
    }
}
