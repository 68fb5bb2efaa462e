/*
 * Keeps the app running in the foreground while a call-log observer watches for call changes on a
 * background thread. onCreate shows the foreground notification, starts a handler thread and
 * registers a CallObserver on the calls URI with that thread's handler. onStartCommand routes each
 * action. A call-start intent stores its extras in a private preferences file, a clear wipes that
 * file, and terminate stops the service. onDestroy undoes the setup and resets the static flag
 * that isRunning reports.
 */
package com.fennotra.react.android.call;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.provider.CallLog;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.fennotra.react.android.NotificationChannels;
import com.fennotra.react.android.R;
import com.fennotra.react.android.StringUtils;

public class CallForegroundService extends Service {

    public static final String ACTION_HANDLE_CALL_START = "com.fennotra.react.android.handlecallstart";
    public static final String ACTION_HANDLE_CALL_CLEAR = "com.fennotra.react.android.handlecallclear";
    public static final String ACTION_HANDLE_TERMINATE = "com.fennotra.react.android.handlefgterminate";

    /**
     * Static, so it is shared by every instance in the process. It is true from onCreate until the
     * end of onDestroy.
     */
    private static boolean isRunning = false;

    private static final String LOG_TAG = "CallForegroundService";

    private HandlerThread handlerThread;
    private Handler handler;

    private ContentObserver observer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        CallForegroundService.isRunning = true;

        Log.d(LOG_TAG, "Call Foreground Service On Create.");

        startForegroundService();

        // Observer callbacks run on this thread's looper instead of the main thread. The thread
        // must be started before getLooper is called for the Handler below.
        handlerThread = new HandlerThread("CallThread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        observer = new CallObserver(handler, this);
        // Passing false for notifyForDescendants means only changes reported for the calls URI
        // itself or its ancestors reach the observer, not changes reported for child URIs.
        this.getContentResolver().registerContentObserver(
            CallLog.Calls.CONTENT_URI, false, observer);
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Call Foreground Service On Destroy.");

        stopForegroundService();

        if (observer != null) {
            this.getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }

        // quitSafely lets observer messages already queued on the looper finish before the thread
        // exits.
        if (handler != null) {
            handler = null;

            handlerThread.quitSafely();
            handlerThread = null;
        }

        CallForegroundService.isRunning = false;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        Log.d(LOG_TAG, "Acmeapp Removed from Recents.");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system can pass a null intent when it recreates a sticky service, so the null check
        // is needed. Actions are matched case-insensitively in separate checks, and each constant
        // can match at most one of them.
        if (intent != null && StringUtils.hasText(intent.getAction())) {
            String action = intent.getAction();

            Log.d(LOG_TAG, "Call Foreground Service Received Action: " + action);

            if (ACTION_HANDLE_CALL_CLEAR.equalsIgnoreCase(action)) {
                onCallClear();
            }

            if (ACTION_HANDLE_CALL_START.equalsIgnoreCase(action)) {
                onCallStart(intent);
            }

            if (ACTION_HANDLE_TERMINATE.equalsIgnoreCase(action)) {
                this.stopForegroundService();
            }
        }

        // START_STICKY asks the system to recreate the service after it is killed. The recreated
        // service then receives the null intent handled above.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public static boolean isRunning() {
        return CallForegroundService.isRunning;
    }

    private void startForegroundService() {
        // Tapping the notification action stops the service
        Intent terminateIntent = new Intent(this, CallForegroundService.class);
        terminateIntent.setAction(ACTION_HANDLE_TERMINATE);

        // FLAG_UPDATE_CURRENT makes repeated calls reuse one PendingIntent and replace its extras.
        // From Android 12 a mutability flag is required.
        PendingIntent pendingIntent = PendingIntent.getService(
            this, 0, terminateIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Action terminateAction =
            new NotificationCompat.Action(0,
                this.getResources().getString(R.string.notification_call_foreground_action_terminate), pendingIntent);

        Notification notification = new NotificationCompat.Builder(this,
            NotificationChannels.getCallIntegrationChannelId(this))
            .addAction(terminateAction)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(this.getResources().getString(R.string.notification_call_foreground_title))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build();

        // The notification's id must be non-zero for startForeground, and reusing the same id
        // replaces the notification.
        this.startForeground(992, notification);
    }

    private void stopForegroundService() {
        // Passing true also removes the notification. stopSelf then ends the service, which leads
        // to onDestroy and unregisters the observer.
        stopForeground(true);
        stopSelf();
    }

    /**
     * Removes every stored key, so readers of this preferences file find no current call.
     */
    private void onCallClear() {
        SharedPreferences prefs = this.getSharedPreferences("SalesTrailCallInfo", Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        editor.clear();
        editor.apply();
    }

    private void onCallStart(Intent intent) {
        Log.d(LOG_TAG, "Call Service Received Call Started.");

        if (intent == null) {
            return;
        }

        String externalID = intent.getStringExtra("ExternalId");
        String externalType = intent.getStringExtra("ExternalType");
        String callNumber = intent.getStringExtra("Number");

        SharedPreferences prefs = this.getSharedPreferences("SalesTrailCallInfo", Context.MODE_PRIVATE);

        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();

        // Wiping first ensures that no key from an earlier call survives when this call lacks that
        // extra.
        editor.clear();
        editor.apply();

        // Passing null to putString removes the key, so a missing or blank extra ends up absent
        // rather than stored as empty text.
        editor.putString(
            "ExternalId",
            StringUtils.hasText(externalID) ? externalID : null);

        editor.putString(
            "ExternalType",
            StringUtils.hasText(externalType) ? externalType : null);

        editor.putString(
            "Number",
            StringUtils.hasText(callNumber) ? callNumber : null);

        // apply writes to memory at once and to disk asynchronously, so other readers in the
        // process see the new values immediately.
        editor.apply();

        Log.d(LOG_TAG, "On Call Started to Preferences: " + externalID);
        Log.d(LOG_TAG, "On Call Started to Preferences: " + externalType);
        Log.d(LOG_TAG, "On Call Started to Preferences: " + callNumber);
    }
}
