package com.lansavio.sdk.io.event.openudid;

import android.util.Log;

class Logger {
    private static final String TAG = "OpenUDID";
    private static final Logger sLogger = new Logger();

    static Logger getLogger() {
        return sLogger;
    }

    void d(String msg) {
        Log.d(TAG, msg);
    }

    void i(String msg) {
        Log.i(TAG, msg);
    }

    void w(String msg) {
        Log.w(TAG, msg);
    }

    void e(String msg) {
        Log.e(TAG, msg);
    }
}
