package com.fennotra.react.android.call;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Some makers stop apps from starting in the background unless the user allows it on their own
 * auto-start screen. These helpers find that screen on this phone and open it.
 */
public final class AutoStartUtil {

    private static final String LOG_TAG = AutoStartUtil.class.getSimpleName();

    /**
     * The makers' auto-start settings screens, as package and activity.
     */
    private static final String[][] AUTO_START_SCREENS = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"},
    };

    private AutoStartUtil() {
        // Static helpers only
    }

    /**
     * True when this phone has one of the makers' auto-start screens; false for a null context.
     */
    public static boolean showAutoStart(Context context) {
        return findAutoStartIntent(context) != null;
    }

    /**
     * Opens the auto-start screen, when the phone has one.
     */
    public static void openAutoStart(Context context) {
        Intent intent = findAutoStartIntent(context);
        if (intent == null) {
            return;
        }
        // The application context is not an activity, so the screen needs a task of its own.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private static Intent findAutoStartIntent(Context context) {
        if (context == null) {
            return null;
        }
        for (String[] screen : AUTO_START_SCREENS) {
            Intent intent = new Intent().setComponent(new ComponentName(screen[0], screen[1]));
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                return intent;
            }
        }
        return null;
    }
}
