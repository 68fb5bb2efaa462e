/*
 * Starts or stops CallForegroundService depending on office hours. After doInBackground confirms
 * credentials, onPostExecute checks call permissions and asks CallModule whether logging is
 * allowed at the current time. It then starts the service if it is not running and logging is
 * allowed. It sends the terminate action if the service is running and logging is not.
 */
package com.fennotra.react.android.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fennotra.react.android.CallModule;
import com.fennotra.react.android.PermissionUtil;
import com.fennotra.react.android.SalestrailCredentialsUtil;
import com.fennotra.react.android.call.CallForegroundService;

import org.joda.time.format.ISODateTimeFormat;

public class StartForegroundService extends AsyncTask<Void, Void, Boolean> {
    private static final String LOG_TAG = StartForegroundService.class.getSimpleName();

    private Context context;

    public StartForegroundService(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        if(this.context == null) return false;
        return SalestrailCredentialsUtil.exists(context);
    }

    @Override
    protected void onPostExecute(Boolean credentialExists) {
        if(!credentialExists) return;

        if(context == null) return;
        if(!PermissionUtil.hasCallPermissions(context)){
            Log.d(LOG_TAG, "Terminate Call State Receiver. No Call Log Permission.");
            return;
        }

        // The current time is formatted as an ISO 8601 date-time string in the default time zone,
        // which is the form passed to allowCallLoggingWithOfficeHours here.
        String serverTimestamp = ISODateTimeFormat.dateTime().print(System.currentTimeMillis());
        boolean beforeEndOfDayTime = CallModule.allowCallLoggingWithOfficeHours(context, serverTimestamp, 0);

        // When neither branch applies (already running inside hours, or stopped outside them), no
        // intent is sent.
        if(!CallForegroundService.isRunning() && beforeEndOfDayTime) {
            Intent startIntent = new Intent(context, CallForegroundService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, startIntent);
            } else {
                context.startService(startIntent);
            }
        }

        if(CallForegroundService.isRunning() && !beforeEndOfDayTime) {
            Intent startIntent = new Intent(context, CallForegroundService.class);
            // The terminate request also goes through startForegroundService on O and above, so
            // the service receives it as a start command carrying this action.
            startIntent.setAction("com.fennotra.react.android.handlefgterminate");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ContextCompat.startForegroundService(context, startIntent);
            } else {
                context.startService(startIntent);
            }
        }
    }
}
