package io.dcloud.streamdownload.utils;

import android.app.Activity;

import java.io.File;

import io.dcloud.appstream.StreamAppHelper;
import io.dcloud.appstream.StreamAppMainActivity;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.util.BaseInfo;

/**
 * Stand-in for the hybrid-app runtime's AppStreamUtils (the runtime is a whole engine and is not rebuilt):
 * an installed app's status and its removal, its test mark with it.
 */
public class AppStreamUtils {
    /** 1: the app is complete in place, 0: it is not */
    public static int checkAppStatus(String appid) {
        return StreamAppHelper.isAppInstalled(appid) ? 1 : 0;
    }

    public static void removeInstalledApplication(String path) {
        File file = new File(path);
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            removeInstalledApplication(files[i].getPath());
        }
        file.delete();
    }

    public static void deleteAppStream(StreamAppMainActivity activity, Activity that, StreamAppManager manager,
                                       String appid, String name, boolean keepRecord) {
        removeInstalledApplication(manager.renameInstalledApplication(appid));
        BaseInfo.testMark(appid).delete();
    }
}
