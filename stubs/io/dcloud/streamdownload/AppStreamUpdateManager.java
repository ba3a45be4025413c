package io.dcloud.streamdownload;

import java.io.File;

import io.dcloud.appstream.StreamAppHelper;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.streamdownload.utils.AppStreamUtils;

/**
 * Stand-in for the hybrid-app runtime's AppStreamUpdateManager (the runtime is a whole engine and is not rebuilt):
 * the update package that the download left in update/&lt;appid&gt;/ under the runtime's root replaces the app's files.
 */
public class AppStreamUpdateManager {
    public static void implementUpdate(String appid) {
        File update = new File(DeviceInfo.sBaseFsRootPath + "update/" + appid);
        File[] files = update.listFiles();
        File app = StreamAppHelper.getAppDir(appid);
        app.mkdirs();
        for (int i = 0; files != null && i < files.length; i++) {
            File to = new File(app, files[i].getName());
            AppStreamUtils.removeInstalledApplication(to.getPath());
            files[i].renameTo(to);
        }
        update.delete();
    }
}
