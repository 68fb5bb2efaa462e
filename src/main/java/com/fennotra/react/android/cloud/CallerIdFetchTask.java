/*
 * Looks up caller ID records for one phone number on a background thread and hands them to a
 * subclass on the main thread. The phone is fixed in the constructor. doInBackground checks the
 * context and its first execute argument. getData gets a token and the network country code, then
 * runs a blocking Retrofit call through the shared CloudClient, and onPostExecute passes the list
 * to onResults. Every failure path yields an empty list rather than null.
 */
package com.fennotra.react.android.cloud;

import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.fennotra.react.android.SalestrailCredentialsUtil;
import com.fennotra.react.android.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Response;

public abstract class CallerIdFetchTask extends AsyncTask<String, String, List<CallClient.CallerIdResponse>> {

    private String LOG_TAG = CallerIdFetchTask.class.getSimpleName();
    private String phone;
    private Context context;

    protected CallerIdFetchTask(Context context, String phone) {
        this.context = context;
        this.phone = phone;
    }

    @Override
    protected List<CallClient.CallerIdResponse> doInBackground(String... strings) {
        if (context == null) return Collections.emptyList();
        // Only the first execute argument is tested for text; the query itself uses the phone
        // given to the constructor.
        if (!StringUtils.hasText(strings[0])) return Collections.emptyList();

        return getData(context);
    }

    @Override
    protected void onPostExecute(List<CallClient.CallerIdResponse> callerIdResponses) {
        onResults(callerIdResponses);
    }

    /**
     * Send the caller ID query to salestrail cloud
     */
    private List<CallClient.CallerIdResponse> getData(Context context) {

        if (context == null) return Collections.emptyList();

        Log.d(LOG_TAG, "Find Caller Id for Phone: " + phone);

        final List<CallClient.CallerIdResponse> callerIdResponses = new ArrayList<>();
        final String token = SalestrailCredentialsUtil.getValidToken(context);

        // Without a token no request is sent and the still empty list is returned.
        if (!StringUtils.hasText(token)) return callerIdResponses;
        final TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null) return Collections.emptyList();

        // Taken from the network the device is registered on, not the SIM, and sent alongside the
        // phone.
        final String countryCode = manager.getNetworkCountryIso();

        Log.d(LOG_TAG, "Caller Id Worker Country Code: " + countryCode);

        final String bearer = String.format("Bearer %s", token);
        try {
            // execute() blocks the calling thread, which is why this runs inside doInBackground; a
            // non-successful response or a null body leaves the list empty.
            final Response<List<CallClient.CallerIdResponse>> response = CloudClient.get().calls()
                    .findCallerId(bearer, phone, countryCode)
                    .execute();
            if (response.isSuccessful() && (response.body() != null)) {
                Log.d(LOG_TAG, "Caller Id Worker Received " + response.body().size() + " Results.");
                callerIdResponses.addAll(response.body());
            }
        } catch (Exception ignore) {
            Log.e(LOG_TAG, ignore.getMessage(), ignore);
        }

        return callerIdResponses;
    }


    /**
     * Executed when caller ID query returns results
     */
    public abstract void onResults(List<CallClient.CallerIdResponse> callerIdResponses);

}
