/*
 * Tells whether a runtime permission is granted to this app right now, by comparing the Context's
 * self-check result with PERMISSION_GRANTED.
 */
package com.valmeza.core.permission;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionUtil {

    public static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
