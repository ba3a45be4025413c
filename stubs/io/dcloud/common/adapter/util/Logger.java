package io.dcloud.common.adapter.util;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the hybrid-app runtime's Logger (the runtime is a whole engine and is not rebuilt):
 * writes to the Android log; the runtime's log file on the SD card is not kept.
 */
public class Logger {
    public static void initLogger(Context context) {
    }

    public static void stopWriteLogToSdCardThread() {
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
