/*
 * Reports whether the app currently holds the READ_CALL_LOG runtime permission, the only
 * permission this check looks at.
 */
package com.fennotra.react.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

public class PermissionUtil {

    public static boolean hasCallPermissions(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALL_LOG) == PackageManager.PERMISSION_GRANTED;
    }

}
