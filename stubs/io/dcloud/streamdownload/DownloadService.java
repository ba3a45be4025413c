package io.dcloud.streamdownload;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashSet;

import io.dcloud.appstream.DownloadServiceOperator;
import io.dcloud.appstream.StreamAppInfo;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.util.TestUtil;

/**
 * Stand-in for the hybrid-app runtime's stream-app download service (the runtime is a whole engine and is not
 * rebuilt): the fetch itself is the runtime's and stays plain; a task puts the app in place, marks it
 * installed and tells the operator's listeners, unless it was removed first.
 */
public class DownloadService extends Service {
    private final HashSet<String> mTasks = new HashSet<String>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public class DownloadBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadBinder();
    }

    public void startDownload(final String appid, final DownloadServiceOperator operator) {
        mTasks.add(appid);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mTasks.remove(appid)) {
                    StreamAppInfo app = StreamAppManager.getInstance().markInstalled(appid);
                    TestUtil.PointTime.saveData(DownloadService.this, appid, "download_completed", "1");
                    operator.onDownloaded(app);
                }
            }
        });
    }

    public void removeDownloadTask(String appid) {
        mTasks.remove(appid);
    }
}
