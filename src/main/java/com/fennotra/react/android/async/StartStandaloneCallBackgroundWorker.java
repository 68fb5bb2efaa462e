/*
 * Schedules StandaloneCallBackgroundWorker as periodic work when standalone credentials are
 * present. doInBackground counts any non-null credentials object as present. onPostExecute
 * enqueues a 15-minute request, first delayed by 15 minutes, under the public unique name.
 */
package com.fennotra.react.android.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.fennotra.react.android.standalone.StandaloneCallBackgroundWorker;
import com.fennotra.react.android.standalone.StandaloneCredentialsUtil;

import java.util.concurrent.TimeUnit;

public class StartStandaloneCallBackgroundWorker extends AsyncTask<Void, Void, Boolean> {
    private static final String LOG_TAG = StartStandaloneCallBackgroundWorker.class.getSimpleName();
    /**
     * This one string serves as both the unique work name and the tag.
     */
    public static final String TAG_STANDALONE_CALL_BACKGROUND_WORKER = "StandaloneCallBackgroundWorker";

    private Context context;

    public StartStandaloneCallBackgroundWorker(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if(this.context == null) return false;
        return StandaloneCredentialsUtil.getCredentials(context) != null;
    }

    @Override
    protected void onPostExecute(Boolean credentialExists) {
        // There is no null-context check here, because doInBackground already returned false for a
        // null context.
        if(!credentialExists) return;

        Log.d(LOG_TAG, "Start Standalone Call Background Worker");

        WorkManager workManager = WorkManager.getInstance(this.context);
        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(false)
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .setRequiresCharging(false)
                .build();

        // 15 minutes is the shortest periodic interval WorkManager allows. With the initial delay,
        // the first run comes about 15 minutes after enqueueing and then roughly every 15 minutes
        // after that.
        PeriodicWorkRequest work = new PeriodicWorkRequest.Builder(StandaloneCallBackgroundWorker.class, 15, TimeUnit.MINUTES)
                .addTag(TAG_STANDALONE_CALL_BACKGROUND_WORKER)
                .setInitialDelay(15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();

        // With KEEP, an existing schedule and its delay stand, so running this task again does not
        // push the first run back.
        workManager.enqueueUniquePeriodicWork(TAG_STANDALONE_CALL_BACKGROUND_WORKER, ExistingPeriodicWorkPolicy.KEEP, work);
    }
}
