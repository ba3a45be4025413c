package io.dcloud;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.core.ui.DHAppRootView;

/**
 * Stand-in for the hybrid-app runtime's EntryProxy (the runtime is a whole engine and is not rebuilt):
 * the runtime's entry, which runs web apps in WebAppActivity without a web engine (an app's first page
 * counts as shown once the main looper runs), and its core, which takes the managers' events.
 */
public class EntryProxy {
    /** the window manager's event that quits an app (args: its app id) */
    static final int WINDOW_EVENT_QUIT_APP = 20;

    private static EntryProxy sInstance;
    private final HashMap<String, WebApp> mApps = new HashMap<String, WebApp>();

    private final IMgr mCoreHandler = new IMgr() {
        @Override
        public Object dispatchEvent(MgrType type, int event, Object args) {
            WebApp app = mApps.get(args);
            if (type == MgrType.WindowMgr && event == WINDOW_EVENT_QUIT_APP && app != null) {
                app.mActivity.finish();
            }
            return null;
        }
    };

    public static synchronized EntryProxy getInstnace() {
        if (sInstance == null) {
            sInstance = new EntryProxy();
        }
        return sInstance;
    }

    public IMgr getCoreHandler() {
        return mCoreHandler;
    }

    /** starts the app in the activity, which shows its splash until the app's first page shows */
    WebApp startApp(final WebAppActivity activity, final String appId) {
        final WebApp app = new WebApp(activity, appId);
        mApps.put(appId, app);
        activity.mSplashShowing = true;
        activity.onAppStart(appId);
        activity.onAppStart(app);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mApps.get(appId) == app) {
                    app.mRootView.mWebViewLaunched = true;
                    activity.closeAppStreamSplash(appId);
                }
            }
        });
        return app;
    }

    void stopApp(WebApp app) {
        if (mApps.get(app.mAppId) == app) {
            mApps.remove(app.mAppId);
        }
    }

    /**
     * A running web app. Its name and shortcut setting come from its manifest in the runtime;
     * this stand-in reads none: the name is the app id and the setting is unset until one is given.
     */
    public static class WebApp implements IApp {
        final WebAppActivity mActivity;
        final String mAppId;
        final DHAppRootView mRootView = new DHAppRootView();
        public String mName;
        public String mShortcutQuit;

        WebApp(WebAppActivity activity, String appId) {
            mActivity = activity;
            mAppId = appId;
            mName = appId;
        }

        @Override
        public String obtainAppId() {
            return mAppId;
        }

        @Override
        public String obtainAppName() {
            return mName;
        }

        @Override
        public String shortcutQuit() {
            return mShortcutQuit;
        }

        @Override
        public Activity getActivity() {
            return mActivity;
        }

        @Override
        public IWebAppRootView obtainWebAppRootView() {
            return mRootView;
        }

        /** the stand-in app registers no receivers */
        @Override
        public void unRegisterReceiver() {
        }
    }
}
