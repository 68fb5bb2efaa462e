/*
 * Shows a draggable overlay popup with caller details for a phone number while the service runs in
 * the foreground. onStartCommand dispatches on the intent action: START checks the stored caller
 * id setting and the overlay permission, then start inflates the popup, adds it as a window at the
 * saved Y offset and fetches results asynchronously; HIDE and STOP call stop. The view and window
 * manager fields set in start are shared with the touch listener, the fetch callback and
 * onDestroy, which removes the window. A release after a drag stores the new offset, so the next
 * popup opens where the last one was left.
 */
package com.fennotra.react.android;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.fennotra.react.android.cloud.CallClient;
import com.fennotra.react.android.cloud.CallerIdFetchTask;

import java.util.List;

/**
 *
 * Service that will display the Caller Id popup that will display information about a lead
 * to the user happening a phone call.
 *
 */
public class CallerIdService extends Service {

    /* Fields */
    private static final String LOG_TAG = CallerIdService.class.getSimpleName();

    /* Actions */
    public static final String ACTION_START = "com.fennotra.react.android.CallerIdService.START";
    /**
     * onStartCommand handles HIDE and STOP the same way: both call stop.
     */
    public static final String ACTION_HIDE = "com.fennotra.react.android.CallerIdService.HIDE";
    public static final String ACTION_STOP = "com.fennotra.react.android.CallerIdService.STOP";

    /* Views */
    private View parent;
    /**
     * Set only by start and read later by the fetch callback, so they stay null until a START with
     * a phone has run.
     */
    private TextView name;
    private TextView company;
    private LinearLayout progressLayout;
    private LinearLayout resultLayout;

    /* Window Fields */
    private WindowManager manager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Entering the foreground here as well as on START promotes the service as soon as it is
        // created, whichever action arrives first.
        createForegroundNotification();
    }

    @Override
    public void onDestroy() {
        // parent is non-null only after start inflated the popup, so a service stopped before that
        // removes no window.
        if (parent != null) {
            manager.removeView(parent);
        }

        // The foreground state is only entered on O and above, so only there is it left; below O
        // stopSelf is called instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        } else {
            stopSelf();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (!StringUtils.hasText(action)) {
            return START_NOT_STICKY;
        }

        // The three action constants differ, so at most one of these branches runs for an intent.
        if (ACTION_HIDE.equalsIgnoreCase(action)) {
            stop();
        }

        if (ACTION_START.equalsIgnoreCase(action)) {
            createForegroundNotification();

            // When caller id is not allowed, the service stops. When it is allowed but drawing
            // overlays is not granted, a notification is posted and the service stops instead of
            // adding a window.
            if (!CallerIdPreferences.isAllowed(this)) {
                stop();
            } else if (!hasOverlayPermission()) {
                NotificationChannels.createCallerIdNotification(this);
                stop();
            } else {
                // start returns without a window or fetch when this extra is empty, and nothing
                // stops the service in that case.
                String phone = intent.getStringExtra("Phone");
                Log.d(LOG_TAG, "Caller Id Service Start: " + phone);
                start(phone);
            }
        }

        if (ACTION_STOP.equalsIgnoreCase(action)) {
            stop();
        }

        // The system does not recreate the service after killing it; a new popup needs a new
        // START.
        return START_NOT_STICKY;
    }

    /**
     *
     * Method that will move the Service to the Foreground
     *
     */
    private void createForegroundNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationChannels.getCallerIdServiceChannel(this))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(getResources().getString(R.string.notification_caller_id_service_title))
                    .setContentText(getResources().getString(R.string.notification_caller_id_service_body))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT);
            // Every call uses the same id, so a repeated START updates the one notification
            // instead of posting another.
            startForeground(827162, builder.build());
        }
    }

    /**
     *
     * Method that will return a boolean value for whether we have the overlay permissions to render
     * the Caller Id as an overlay.
     *
     * @return true if permissions exist, false if not
     */
    private boolean hasOverlayPermission() {
        return Settings.canDrawOverlays(this);
    }

    /**
     *
     * Method that will create the popup to display the caller id.
     *
     * @param phone - the phone number to use to search
     */
    private void start(String phone) {
        // No popup is built for a blank number, so parent keeps whatever value it had before.
        if (!StringUtils.hasText(phone)) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated without a parent because the window manager sizes and places the view from the
        // layout parameters below.
        parent = inflater.inflate(R.layout.activity_caller_id, null);

        progressLayout = parent.findViewById(R.id.callerIdProgressLayout);
        resultLayout = parent.findViewById(R.id.callerIdResultLayout);
        name = parent.findViewById(R.id.callerIdNameTextView);
        company = parent.findViewById(R.id.callerIdCompanyTextView);
        TextView progressText = parent.findViewById(R.id.callerIdProgressTextView);

        name.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Light.ttf"));
        company.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Light.ttf"));
        progressText.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/Raleway-Light.ttf"));

        final WindowManager.LayoutParams params = generateLayoutParameters();

        // getYPosition returns -1 when no drag has ever been saved, and the window then opens at y
        // = 0.
        final int initialCoordinate = CallerIdPreferences.getYPosition(this);
        params.y = (initialCoordinate == -1) ? 0 : initialCoordinate;

        if (parent != null) {
            parent.setOnTouchListener(new View.OnTouchListener() {
                // startY is the raw Y of the last press; currentYPosition is the window offset
                // kept between drags.
                private int startY = 0, currentYPosition = initialCoordinate;

                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent != null) {
                        switch (motionEvent.getAction()) {
                            case MotionEvent.ACTION_DOWN: {
                                startY = (int) motionEvent.getRawY();
                                break;
                            } case MotionEvent.ACTION_MOVE: {
                                int newY = (int) motionEvent.getRawY();
                                // The position is recomputed from the fixed base plus the total
                                // finger movement, e.g. base 120, press at 500, move to 560 gives
                                // y = 180, so skipped move events add no error.
                                params.y = currentYPosition + (newY - startY);
                                // The view is only updated while it is shown, because
                                // updateViewLayout works only on a view attached to the window
                                // manager.
                                if (manager != null && parent != null && parent.isShown()) {
                                    manager.updateViewLayout(parent, params);
                                }

                                break;
                            } case MotionEvent.ACTION_UP: {
                                // The drag is committed on release (120 + 60 = 180 in the example)
                                // and stored, so later drags and the next popup start from it.
                                currentYPosition += (int) motionEvent.getRawY() - startY;

                                CallerIdPreferences.updateYPosition(CallerIdService.this, currentYPosition);

                                break;
                            } case MotionEvent.ACTION_OUTSIDE: {
                                // stopSelf leads to onDestroy, which removes the window and leaves
                                // the foreground state.
                                stopSelf();
                                break;
                            } default: {
                                break;
                            }
                        }
                    }

                    return false;
                }
            });
        }

        // Assigned after the listener is built; the listener reads the field at touch time, which
        // is why it checks it for null.
        manager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (parent != null && manager != null) {
            manager.addView(parent, params);
        }

        new CallerIdFetchTask(this, phone) {
            @Override
            public void onResults(List<CallClient.CallerIdResponse> results) {
                Log.d(LOG_TAG, "Received Caller Id Results: " + results.size());

                // Zero results show the not-found text and one result shows its name and company;
                // more show a multiple-results text, and company is hidden whenever no single
                // match exists.
                switch (results.size()) {
                    case 0: {
                        name.setText(R.string.caller_id_not_found);
                        company.setVisibility(View.GONE);
                        break;
                    }
                    case 1: {
                        CallClient.CallerIdResponse response = results.get(0);
                        name.setText(response.getName());
                        company.setText(response.getCompany());
                        break;
                    }
                    default: {
                        name.setText(R.string.caller_id_multiple_results);
                        company.setVisibility(View.GONE);
                        break;
                    }
                }

                // The progress layout is swapped for the result layout once results arrive,
                // whatever their count.
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.GONE);
                }

                if (resultLayout != null) {
                    resultLayout.setVisibility(View.VISIBLE);
                }
            }
        }.execute(phone);
    }

    /**
     *
     * Method to move out of the Foreground and Stop.
     *
     */
    private void stop() {
        // The service leaves the foreground before stopping, and the popup window is removed later
        // in onDestroy.
        stopForeground(true);
        stopSelf();
    }

    /**
     *
     * Method that will return the specified Layout Parameters.
     *
     * @return the Layout Parameters to use
     */
    private WindowManager.LayoutParams generateLayoutParameters() {
        // From O onward overlays must use TYPE_APPLICATION_OVERLAY; older versions use
        // TYPE_SYSTEM_ALERT with the same size, flags and pixel format.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // FLAG_NOT_FOCUSABLE leaves key input to the window beneath, and
            // FLAG_WATCH_OUTSIDE_TOUCH delivers the ACTION_OUTSIDE that closes the popup.
            return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        } else {
            return new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }
    }
}
