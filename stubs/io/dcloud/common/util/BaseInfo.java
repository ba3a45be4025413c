package io.dcloud.common.util;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import io.dcloud.common.adapter.util.DeviceInfo;

/**
 * Stand-in for the hybrid-app runtime's BaseInfo (the runtime is a whole engine and is not rebuilt):
 * the runtime's global state, with only the members this project's code calls.
 */
public class BaseInfo {
    public static String sBaseVersion = "1.0.0";
    /** the app started last, and every app started since the runtime came up */
    public static String sLastRunApp;
    public static ArrayList<String> sRunningApp = new ArrayList<String>();
    /** app id -> "__am=t" for apps that run their test version */
    public static HashMap<String, String> sAppIsTests = new HashMap<String, String>();
    public static boolean injectionGeolocationJS = false;

    /** this runtime is the stream-app runtime */
    public static boolean isStreamApp(Context context) {
        return true;
    }

    public static boolean isStreamAppFrameworkVoice(Context context) {
        return false;
    }

    public static boolean isForQihooHelper(Context context) {
        return false;
    }

    public static boolean useStreamAppStatistic(Context context) {
        return true;
    }

    /** the runtime's control file is not part of this stand-in */
    public static void parseControl(Object app, Object control) {
    }

    public static String getLaunchType(Intent intent) {
        String type = intent == null ? null : intent.getStringExtra("__launcher__");
        return type == null ? "default" : type;
    }

    /** the mark of an app that runs its test version; removing the app removes it */
    public static File testMark(String name) {
        return new File(DeviceInfo.sBaseFsRootPath + "test/" + name);
    }

    /** an app runs its test version while its test mark exists */
    public static boolean checkAppIsTest(String appId) {
        return testMark(appId).exists();
    }

    public static void createAppTestFile(String appId) {
        File mark = testMark(appId);
        mark.getParentFile().mkdirs();
        try {
            mark.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** the test version is the default for every app while this mark exists */
    public static boolean checkTestOpenFile() {
        return testMark("__am").exists();
    }
}
