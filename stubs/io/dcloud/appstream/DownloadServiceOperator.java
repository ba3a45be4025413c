package io.dcloud.appstream;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.ArrayList;

import io.dcloud.streamdownload.DownloadService;

/**
 * Stand-in for the hybrid-app runtime's DownloadServiceOperator (the runtime is a whole engine and is not rebuilt):
 * the connection to the download service; the app it was made for is fetched once the service is bound.
 */
public class DownloadServiceOperator implements ServiceConnection {
    public String appid;
    public boolean useNewApk;
    private DownloadService mService;
    private final ArrayList<StreamAppManager.StreamAppManagerCallback> mListeners = new ArrayList<StreamAppManager.StreamAppManagerCallback>();

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        if (service instanceof DownloadService.DownloadBinder) {
            mService = ((DownloadService.DownloadBinder) service).getService();
            if (appid != null) {
                mService.startDownload(appid, this);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        mService = null;
    }

    public void addListener(StreamAppManager.StreamAppManagerCallback listener) {
        mListeners.add(listener);
    }

    /** asks the service to fetch the app, now or once it is bound */
    public void startDownload(String appid) {
        this.appid = appid;
        if (mService != null) {
            mService.startDownload(appid, this);
        }
    }

    public void removeDownloadTask(String appid) {
        if (mService != null) {
            mService.removeDownloadTask(appid);
        }
    }

    /** the service has installed the app */
    public void onDownloaded(StreamAppInfo app) {
        for (StreamAppManager.StreamAppManagerCallback listener : mListeners) {
            listener.onAppInstalled(app);
        }
    }

    /** the activity goes: it hears of no more downloads */
    public void unbind() {
        mService = null;
        mListeners.clear();
    }
}
