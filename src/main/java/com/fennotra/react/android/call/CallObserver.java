package com.fennotra.react.android.call;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.fennotra.react.android.CallService;

/**
 * Watches the call log for CallForegroundService and sets CallService to work on each change.
 */
public class CallObserver extends ContentObserver {

    private static final String LOG_TAG = CallObserver.class.getSimpleName();

    private final Context context;

    public CallObserver(Handler handler, Context context) {
        super(handler);
        this.context = context;
    }

    @Override
    public void onChange(boolean selfChange) {
        Log.d(LOG_TAG, "Call Observer Received Change: " + selfChange);
        Intent intent = new Intent(context, CallService.class);
        intent.setAction(CallService.ACTION_HANDLE_CALL);
        // CallService goes to the foreground as it starts, which a start from the background needs.
        ContextCompat.startForegroundService(context, intent);
    }
}
