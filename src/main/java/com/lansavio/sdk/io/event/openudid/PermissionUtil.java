package com.lansavio.sdk.io.event.openudid;

import android.content.Context;
import android.content.pm.PackageManager;

class PermissionUtil {

    /**
     * True when every named permission is granted to the app.
     */
    static boolean hasPermissions(final Context context, final String... permissions) {
        for (String permission : permissions) {
            if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
