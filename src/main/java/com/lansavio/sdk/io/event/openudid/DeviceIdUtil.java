package com.lansavio.sdk.io.event.openudid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;

class DeviceIdUtil {

    /**
     * The device's ANDROID_ID, null or empty when there is none.
     */
    @SuppressLint("HardwareIds")
    static String getUniqueDeviceId(final Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
