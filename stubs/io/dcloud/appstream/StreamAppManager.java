package io.dcloud.appstream;

import android.content.Context;

import java.io.File;
import java.util.HashMap;

import io.dcloud.common.util.BaseInfo;

/**
 * Stand-in for the hybrid-app runtime's StreamAppManager (the runtime is a whole engine and is not rebuilt):
 * keeps the apps it knows and "starts" one by recording it as running in BaseInfo; the runtime's web views,
 * splash screen and first web page are not part of it.
 */
public class StreamAppManager {
    public interface StreamAppManagerCallback {
        void onAppInstalled(StreamAppInfo appInfo);

        void onNotInstalledAppStart(String appID);

        void onInstalledAppStart(StreamAppInfo appInfo);
    }

    public static final String specialAppKey = "special_app";
    public static String currentAppId;
    private static StreamAppManager sInstance;

    private final HashMap<String, StreamAppInfo> mApps = new HashMap<String, StreamAppInfo>();
    private StreamAppManagerCallback mCallback;
    /** the app whose splash shows while it downloads */
    public String splashAppId;

    /** the apps are under the runtime's apps root (StreamAppHelper.getAppDir) */
    public StreamAppManager(Context context, String rootPath, boolean isStreamApp) {
        sInstance = this;
    }

    public static StreamAppManager getInstance() {
        return sInstance;
    }

    public void setCurrentContext(Context context) {
    }

    public void registerStreamAppManagerCallBack(StreamAppManagerCallback callback) {
        mCallback = callback;
    }

    /** the runtime's special apps are not part of this stand-in */
    public static void recordSpecialApp(String key, String appid) {
    }

    public static void removeAllRecordSpecialApp() {
    }

    public StreamAppInfo getAppAllByAppid(String appid) {
        return mApps.get(appid);
    }

    /** learns the apps installed under a folder */
    public void checkSDStreamapps(String path) {
        File[] dirs = new File(path).listFiles();
        for (int i = 0; dirs != null && i < dirs.length; i++) {
            if (dirs[i].isDirectory() && !mApps.containsKey(dirs[i].getName())) {
                mApps.put(dirs[i].getName(), new StreamAppInfo(dirs[i].getName(), 3));
            }
        }
    }

    /** the download service has put the app in place */
    public StreamAppInfo markInstalled(String appid) {
        StreamAppHelper.getAppDir(appid).mkdirs();
        StreamAppInfo app = mApps.get(appid);
        if (app == null) {
            app = new StreamAppInfo(appid, 3);
            mApps.put(appid, app);
        }
        app.state = 3;
        return app;
    }

    /** moves the installed app aside (to be deleted) and returns where it went */
    public String renameInstalledApplication(String appid) {
        File dir = StreamAppHelper.getAppDir(appid);
        File del = new File(dir.getPath() + ".del" + System.currentTimeMillis());
        dir.renameTo(del);
        return del.getPath();
    }

    private void recordRunning(String appid) {
        currentAppId = appid;
        BaseInfo.sLastRunApp = appid;
        if (!BaseInfo.sRunningApp.contains(appid)) {
            BaseInfo.sRunningApp.add(appid);
        }
    }

    public void startStreamApp(String appid, boolean fromList) {
        recordRunning(appid);
        if (mCallback != null) {
            mCallback.onInstalledAppStart(mApps.get(appid));
        }
    }

    public void startFirstWebappNoSplash(String appid, String url) {
        recordRunning(appid);
        if (mCallback != null) {
            mCallback.onNotInstalledAppStart(appid);
        }
    }

    public void startStreamappSplash(String appid, String appName, String iconPath, boolean isList) {
        splashAppId = appid;
        recordRunning(appid);
        if (mCallback != null) {
            mCallback.onNotInstalledAppStart(appid);
        }
    }
}
