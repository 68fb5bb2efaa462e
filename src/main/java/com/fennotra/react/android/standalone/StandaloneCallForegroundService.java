package com.fennotra.react.android.standalone;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.CallLog;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.fennotra.react.android.NotificationChannels;
import com.fennotra.react.android.R;
import com.fennotra.react.android.StringUtils;

/**
 * Foreground service that keeps a persistent notification and hosts the call-log observer on its
 * own background thread.
 */
public class StandaloneCallForegroundService extends Service {

    private static final String LOG_TAG = StandaloneCallForegroundService.class.getSimpleName();

    private static final String ACTION_STANDALONE_HANDLE_TERMINATE = "com.fennotra.react.android.standalone.handlefgterminate";

    /**
     * Static and per process. It is set in onCreate and cleared in onDestroy, so it reads false
     * after the process is recreated until the service starts again.
     */
    private static boolean isRunning;

    private Handler handler;
    private HandlerThread handlerThread;
    private ContentObserver observer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        isRunning = true;

        // Runs first in onCreate. A service started with startForegroundService must call
        // startForeground within a few seconds or the system stops it with an error.
        startForegroundService();

        handlerThread = new HandlerThread("StandaloneCallThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.start();

        handler = new Handler(handlerThread.getLooper());
        // The observer gets this handler, so onChange and its content-provider queries run on
        // handlerThread instead of the main thread.
        observer = new StandaloneCallObserver(handler, this);

        // Without READ_CALL_LOG no observer is registered, and nothing registers one later. The
        // service then only shows its notification.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED) {
            // notifyForDescendants is false, so only notifications for CallLog.Calls.CONTENT_URI
            // itself reach the observer.
            getContentResolver().registerContentObserver(CallLog.Calls.CONTENT_URI, false, observer);
        }
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && StringUtils.hasText(intent.getAction())) {
            String action = intent.getAction();
            Log.d(LOG_TAG, "Call Foreground Service Received Action: " + action);

            // Sent by the notification's terminate button. It removes the notification and stops
            // the service.
            if (ACTION_STANDALONE_HANDLE_TERMINATE.equalsIgnoreCase(action)) {
                stopForegroundService();
            }
        }

        // START_STICKY lets the system recreate the service after a kill, redelivering a null
        // intent; the null check above handles that.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "Standalone Call Foreground Service On Destroy.");

        stopForegroundService();
        if (observer != null) {
            getContentResolver().unregisterContentObserver(observer);
            observer = null;
        }
        // handler being non-null marks that the thread was started. quitSafely lets already queued
        // messages run before the looper ends.
        if (handler != null) {
            handler = null;
            handlerThread.quitSafely();
            handlerThread = null;
        }
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
        Log.d(LOG_TAG, "Standalone Salestrail Removed from Recents.");
    }

    private void startForegroundService() {
        Intent intent = new Intent(this, StandaloneCallForegroundService.class);
        intent.setAction(ACTION_STANDALONE_HANDLE_TERMINATE);
        PendingIntent terminatePendingIntent =
                PendingIntent.getService(
                        this,
                        0,
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );
        NotificationCompat.Action terminate =
                new NotificationCompat.Action(
                        0,
                        getResources().getString(R.string.notification_call_foreground_action_terminate),
                        terminatePendingIntent
                );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.getCallIntegrationChannelId(this))
                .addAction(terminate)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getResources().getString(R.string.notification_call_foreground_title))
                .setPriority(NotificationCompat.PRIORITY_LOW);

        Notification notification = builder.build();
        // The id must be non-zero for startForeground. Reusing 1028 elsewhere would replace this
        // notification.
        startForeground(1028, notification);
    }

    private void stopForegroundService() {
        // true also removes the notification.
        stopForeground(true);
        stopSelf();
    }
}
