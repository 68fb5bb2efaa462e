/*
 * Runs a one-shot caller ID lookup in the background. doInBackground requires a context, stored
 * credentials and a token with text, then reads the network country code and calls getResults,
 * which formats the phone and blocks on the CloudClient request. Any exception is logged and, like
 * a null result, becomes an empty list, so callerIdResultsCompleted on the main thread never
 * receives null.
 */
package com.fennotra.react.android.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fennotra.react.android.SalestrailCredentialsUtil;
import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.call.CallUtil;

import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public abstract class CallerIdTask extends AsyncTask<String, String, List<CallClient.CallerIdResponse>> {
    private static final String LOG_TAG = CallerIdTask.class.getName();
    private Context context;
    private String phone;

    protected CallerIdTask(Context context, String phone) {
        this.context = context;
        this.phone = phone;
    }

    @Override
    protected List<CallClient.CallerIdResponse> doInBackground(String... arguments) {

        if (this.context == null) return Collections.emptyList();

        // Checked before getValidToken, so no token lookup happens when no credentials are stored.
        if (!SalestrailCredentialsUtil.exists(this.context)) {
            return Collections.emptyList();
        }

        final String token = SalestrailCredentialsUtil.getValidToken(this.context);
        if (!StringUtils.hasText(token)) {
            return Collections.emptyList();
        }

        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (null == manager) return Collections.emptyList();

        String countryCode = manager.getNetworkCountryIso();

        List<CallClient.CallerIdResponse> results = null;
        try {
            results = getResults(token, countryCode);
        } catch (Exception ignore) {

            Log.e(LOG_TAG, ignore.getMessage(), ignore);
        }

        // getResults returns null when a 200 response carries no body, or stays null after an
        // exception; both cases map to an empty list here.
        if (results == null) {
            return Collections.emptyList();
        }

        return results;
    }

    @Override
    protected void onPostExecute(List<CallClient.CallerIdResponse> response) {
        callerIdResultsCompleted(response);
    }

    private List<CallClient.CallerIdResponse> getResults(final String salesTrailToken, final String countryCode) throws Exception {

        // The query uses the formatted phone, not the raw value given to the constructor.
        final String q = CallUtil.format(this.phone);

        Log.d(LOG_TAG, "Executing Caller Id with Country Code: " + countryCode);
        Log.d(LOG_TAG, "Executing Caller Id Query with Phone: " + q);

        final Response<List<CallClient.CallerIdResponse>> response = CloudClient.get().calls()
                .findCallerId("Bearer " + salesTrailToken, q, countryCode)
                .execute();

        // Only exactly 200 counts; any other status, including another 2xx code such as 204, gives
        // an empty list.
        if (200 == response.code()) {
            return response.body();
        }

        return Collections.emptyList();
    }

    public abstract void callerIdResultsCompleted(List<CallClient.CallerIdResponse> callers);

}
