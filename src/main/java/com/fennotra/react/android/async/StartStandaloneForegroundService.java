/*
 * Starts StandaloneCallForegroundService when standalone credentials exist and the service reports
 * it is not running. The credential lookup runs in doInBackground, and onPostExecute makes the
 * start call on the UI thread.
 */
package com.fennotra.react.android.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import com.fennotra.react.android.standalone.StandaloneCallForegroundService;
import com.fennotra.react.android.standalone.StandaloneCredentialsUtil;

public class StartStandaloneForegroundService extends AsyncTask<Void, Void, Boolean> {
    private static final String LOG_TAG = StartStandaloneForegroundService.class.getSimpleName();

    private Context context;

    public StartStandaloneForegroundService(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if(this.context == null) return false;
        return StandaloneCredentialsUtil.getCredentials(context) != null;
    }

    @Override
    protected void onPostExecute(Boolean credentialExists) {
        if(context == null) return;
        // isRunning() is checked so that a start intent is only sent to a service that is not
        // already running.
        if(credentialExists && !StandaloneCallForegroundService.isRunning()) {
            Intent startIntent = new Intent(context, StandaloneCallForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // This calls Context.startForegroundService directly rather than through
                // ContextCompat. The version branch keeps the call off older releases, which lack
                // that method.
                context.startForegroundService(startIntent);
            } else {
                context.startService(startIntent);
            }
        }
    }
}
