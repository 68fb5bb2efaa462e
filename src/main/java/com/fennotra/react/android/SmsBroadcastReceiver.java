/*
 * Filters incoming broadcasts down to the SMS Retriever's result and checks its status. Only on
 * success does it re-send the message text in-process through LocalBroadcastManager; failures and
 * time-outs end with a debug log and no broadcast.
 */
package com.fennotra.react.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.fennotra.react.android.module.SmsModule;

/**
 * Receives the SMS Retriever's result after SmsModule.listen and hands the message text to
 * SmsModule as the "FilterSMSVerification" local broadcast.
 */
public class SmsBroadcastReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = SmsBroadcastReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null context or intent, or any other action, is dropped without a log.
        if (context == null || intent == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        // Missing extras give a null status, which takes the failure path below.
        Status status = extras == null ? null : (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        // A time-out (no SMS within five minutes) carries no message.
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS) {
            Log.d(LOG_TAG, "SMS Retriever Ended Without Message.");
            return;
        }
        Intent message = new Intent(SmsModule.FILTER_SMS_VERIFICATION);
        // The text goes under the "Message" extra; it is null when the retriever put none in.
        message.putExtra("Message", extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE));
        LocalBroadcastManager.getInstance(context).sendBroadcast(message);
    }
}
