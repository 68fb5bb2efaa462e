/*
 * Reports whether the app's own process has one of three importance levels. It asks the
 * ActivityManager for the running app processes and checks the one whose process name equals the
 * package name.
 */
package com.fennotra.react.android;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import java.util.List;

public class ApplicationStatus {

    private static final String LOG_TAG = ApplicationStatus.class.getName();

    @SuppressWarnings("deprecation")
    public static boolean isAppOnForeground(Context context) {
        Log.d(LOG_TAG, "Is App On Foreground");
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A missing ActivityManager, or a null or empty process list, gives false rather than an
        // exception.
        if (null == activityManager) {
            return false;
        }
        Log.d(LOG_TAG, "We have Activity Manager");
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (null == appProcesses || appProcesses.isEmpty()) {
            return false;
        }
        Log.d(LOG_TAG, "We have Application Processes");
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // Only a process named exactly as the package counts, so a process of the same app
            // named with a ':' suffix is ignored.
            if (packageName.equals(appProcess.processName)) {
                Log.d(LOG_TAG, "Application Process: " + appProcess.importance);
                // Foreground, service and gone importance all return true. Any other level, such
                // as visible or cached, falls through and the loop keeps looking; if no match is
                // found, the result is false.
                switch (appProcess.importance) {
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND:
                        Log.d(LOG_TAG, "Application Status - Importance Foreground");
                        return true;
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_GONE:
                        Log.d(LOG_TAG, "Application Status - Importance Gone");
                        return true;
                    case ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE:
                        Log.d(LOG_TAG, "Application Status - Running Service");
                        return true;
                }
            }
        }
        Log.d(LOG_TAG, "Returning Application Status False");
        return false;
    }
}
