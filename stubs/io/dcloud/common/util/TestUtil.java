package io.dcloud.common.util;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

/**
 * Stand-in for the hybrid-app runtime's TestUtil (the runtime is a whole engine and is not rebuilt):
 * named time points kept in memory, and per-app statistics data kept in the app's SharedPreferences.
 */
public class TestUtil {
    public static final String STREAM_APP_POINT = "stream_app_point";
    public static final String START_STREAM_APP = "start_stream_app";
    public static final String START_STREAM_APP_RETRY = "start_stream_app_retry";

    public static void record(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static class PointTime {
        private static final HashMap<String, PointTime> sPoints = new HashMap<String, PointTime>();
        private final long[] mTimes;

        private PointTime(int count) {
            mTimes = new long[count];
        }

        public static boolean hasPointTime(String name) {
            return sPoints.containsKey(name);
        }

        public static void createPointTime(String name, int count) {
            sPoints.put(name, new PointTime(count));
        }

        public static PointTime getPointTime(String name) {
            return sPoints.get(name);
        }

        /** starts the points of that name again */
        public static void updatePointTime(String name) {
            createPointTime(name, sPoints.get(name).mTimes.length);
        }

        public void point(int index) {
            point(index, System.currentTimeMillis());
        }

        public void point(int index, long time) {
            mTimes[index] = time;
        }

        public static boolean hasStreamAppStatus(Context context, String appid, String status) {
            return getData(context, appid, status) != null;
        }

        public static String getData(Context context, String appid, String key) {
            return context.getSharedPreferences("streamapp_point", Context.MODE_PRIVATE).getString(appid + "_" + key, null);
        }

        public static void saveData(Context context, String appid, String key, String value) {
            context.getSharedPreferences("streamapp_point", Context.MODE_PRIVATE).edit().putString(appid + "_" + key, value).apply();
        }
    }
}
