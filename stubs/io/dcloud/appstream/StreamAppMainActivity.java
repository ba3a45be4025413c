package io.dcloud.appstream;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;

import org.json.JSONArray;

/**
 * Stand-in for the hybrid-app runtime's StreamAppMainActivity (the runtime is a whole engine and is not rebuilt):
 * the launcher's base activity. Its lifecycle hands on to the _StreamApp hooks; the _Super hooks reach the
 * Activity's own methods, and the lifecycle calls none of them, since the launcher's _Super hooks call back here.
 */
public abstract class StreamAppMainActivity extends Activity {
    public Activity that = this;
    public StreamAppManager mStreamAppManager;
    public DownloadServiceOperator mServiceOperator;
    /** the runtime's app list shows (no app id given) */
    public boolean bHasAppList = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreate_StreamApp(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        onNewIntentImpl(intent);
    }

    public void onNewIntentImpl(Intent intent) {
        onNewIntent_StreamApp(intent);
    }

    public void onCreate_Super(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void onNewIntent_Super(Intent intent) {
        super.onNewIntent(intent);
    }

    public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    public void onDestroy_Super() {
        super.onDestroy();
    }

    /** the page that the aggregation rules' message names opens as the app's first web page */
    public boolean StartRulesUrlWebapp(String appid) {
        String rules = getIntent().getStringExtra("rules_msg");
        if (TextUtils.isEmpty(rules)) {
            return false;
        }
        mStreamAppManager.startFirstWebappNoSplash(appid, rules);
        return true;
    }

    /** MultiProcessService closes the splash through this name: hands on to the live launcher */
    public static void closeSplashPage(boolean isDownloadSuccess) {
        OpenStreamAppActivity.closeSplashPage(isDownloadSuccess);
    }

    public abstract void onCreate_StreamApp(Bundle savedInstanceState);

    public abstract void onNewIntent_StreamApp(Intent intent);

    public abstract void reportStartupStats(Context context, String appid);

    public abstract void initMainActivity(Intent intent, String nAppId, boolean usenewapk);

    public abstract void pointStreamApp(String nAppId);

    public abstract void removeDownloadAppTaskByID(String appid);

    public abstract boolean checkStreamApp(boolean sswitch, String nAppId, Intent I, boolean usenewapk);

    public abstract void showTestDialog(String nAppId, Intent I, boolean usenewapk);

    public abstract void startApplicationUnStoreup(String nAppId, boolean sswitch);

    public abstract void startApplicationUnStoreup(String nAppId);

    public abstract void startApplicationUnStoreup(String nAppId, Intent oldIntent);

    public abstract void installedFresh(JSONArray apps_data);

    public abstract void initDaemonService();
}
