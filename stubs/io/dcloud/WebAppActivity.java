package io.dcloud;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IWebview;

/**
 * Stand-in for the hybrid-app runtime's WebAppActivity (the runtime is a whole engine and is not rebuilt):
 * the activity that runs the web app its intent names (extra "appid") through EntryProxy, and calls the
 * hooks below as the app starts, shows its first page (closeAppStreamSplash), comes back and stops.
 * The hooks that the runtime's pages call (side bar, dialogs) do nothing here.
 */
public class WebAppActivity extends Activity {
    public Activity that = this;
    /** the app's splash shows until its first page does */
    public boolean mSplashShowing = false;
    private EntryProxy.WebApp mWebApp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new FrameLayout(this));
        ImageLoader.getInstance().init(this);
        startWebApp(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onNewIntentImpl(intent);
    }

    /** the app of the intent comes back, or starts in place of the running one */
    public void onNewIntentImpl(Intent intent) {
        setIntent(intent);
        String appId = intent.getStringExtra("appid");
        if (mWebApp != null && mWebApp.mAppId.equals(appId)) {
            onAppActive(appId);
            onAppActive(mWebApp);
        } else {
            startWebApp(intent);
        }
    }

    private void startWebApp(Intent intent) {
        String appId = intent == null ? null : intent.getStringExtra("appid");
        if (!TextUtils.isEmpty(appId)) {
            stopWebApp();
            mWebApp = EntryProxy.getInstnace().startApp(this, appId);
        }
    }

    private void stopWebApp() {
        if (mWebApp != null) {
            EntryProxy.getInstnace().stopApp(mWebApp);
            String appId = mWebApp.mAppId;
            mWebApp = null;
            onAppStop(appId);
        }
    }

    @Override
    public void onDestroy() {
        stopWebApp();
        super.onDestroy();
    }

    public void onAppStart(String appid) {
    }

    public void onAppStart(IApp app) {
    }

    public void onAppStop(String appid) {
    }

    public void onAppActive(String appid) {
    }

    public void onAppActive(IApp app) {
    }

    public void closeAppStreamSplash(String appid) {
        mSplashShowing = false;
    }

    public void setSideBarVisibility(int visibility) {
    }

    public void closeSideBar() {
    }

    public void sideBarShowMenu(String position, String bgImgUrl, IWebview pWebView, String viewUUID) {
    }

    public void sideBarHideMenu() {
    }

    public void recordDialog(Dialog dialog) {
    }

    public void removeFromRecord(Dialog dialog) {
    }

    /**
     * The runtime's own handling of the back key: 1 when a page took it, 2 when the stream app is to close,
     * 0 when it is left to the activity. This stand-in has no page history, so it leaves it: 0.
     */
    public int backPressed() {
        return 0;
    }

    public String getSDKShortCurActivityName() {
        return "";
    }

    public boolean isMultiProcessMode() {
        return false;
    }
}
