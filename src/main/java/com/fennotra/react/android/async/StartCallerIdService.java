/*
 * Starts CallerIdService for a phone number when stored credentials exist and caller ID is allowed
 * in preferences. Both checks run in doInBackground. onPostExecute sends the number in a START
 * intent under the "Phone" extra.
 */
package com.fennotra.react.android.async;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.fennotra.react.android.CallerIdPreferences;
import com.fennotra.react.android.CallerIdService;
import com.fennotra.react.android.SalestrailCredentialsUtil;
import com.fennotra.react.android.StringUtils;

public class StartCallerIdService extends AsyncTask<String, Void, Boolean> {
    private Context context;
    private String number;

    public StartCallerIdService(Context context, String number) {
        this.context = context;
        this.number = number;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // A null context or a number without text yields false, so onPostExecute never starts the
        // service for them.
        if (context == null) return false;
        if (!StringUtils.hasText(this.number)) return false;

        boolean credentialExists = SalestrailCredentialsUtil.exists(context);
        boolean isCallerIdAllowed = CallerIdPreferences.isAllowed(context);

        return credentialExists && isCallerIdAllowed;
    }

    @Override
    protected void onPostExecute(Boolean canStart) {
        if (!canStart) return;

        Intent startIntent = new Intent(context, CallerIdService.class);
        startIntent.setAction("com.fennotra.react.android.CallerIdService.START");
        startIntent.putExtra("Phone", this.number);
        // From Android O onward the service is started with startForegroundService, and it then
        // has to call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, startIntent);
        } else {
            context.startService(startIntent);
        }
    }
}
