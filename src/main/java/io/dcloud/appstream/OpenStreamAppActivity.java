/*
 * Works out which stream app to open from an incoming launch and starts it: the app id comes from
 * intent extras, a one-time shortcut marker file or the data URI. Each launch then takes one of
 * three routes: start an installed app (applying a finished pending update first), ask about test
 * versus release mode, or bind a download service and show a splash screen while the app
 * downloads. The main path is onCreate_StreamApp → applyShortcutAppId → initAppId →
 * initMainActivity or checkStreamApp → startApplicationUnStoreup / startAppWithUpdateCheck. The
 * methods share mStreamAppManager, mServiceOperator and bHasAppList, the static currentActivity,
 * and per-app keys in the "pdr" preference bundle (test_runing+appid and the smart_update flags).
 */
package io.dcloud.appstream;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.CheckBox;

import com.nostra13.dcloudimageloader.core.ImageLoader;

import io.dcloud.common.adapter.util.AndroidResources;
import io.dcloud.common.adapter.util.DeviceInfo;
import io.dcloud.common.adapter.util.InvokeExecutorHelper;
import io.dcloud.common.adapter.util.Logger;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.adapter.util.SP;
import io.dcloud.common.constant.AbsoluteConst;
import io.dcloud.common.constant.DataInterface;
import io.dcloud.common.constant.StringConst;
import io.dcloud.common.util.BaseInfo;
import io.dcloud.common.util.DialogUtil;
import io.dcloud.common.util.ImageLoaderUtil;
import io.dcloud.common.util.NetTool;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.streamdownload.AppStreamUpdateManager;
import io.dcloud.streamdownload.utils.AppStreamUtils;
import io.src.dcloud.adapter.DCloudAdapterUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpenStreamAppActivity extends StreamAppMainActivity implements StreamAppManager.StreamAppManagerCallback {
    /**
     * Built from StreamAppMainActivity's simple name, so log lines carry the parent class name
     * rather than this subclass's.
     */
    public static final String TAG = StreamAppMainActivity.class.getSimpleName();
    /**
     * Set in onCreate_StreamApp before initAppId runs, so the test-switch dialog and
     * closeSplashPage can reach this activity through the static field.
     */
    public static StreamAppMainActivity currentActivity = null;
    public static boolean isMyListRuning = false;

    public static StreamAppMainActivity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate_Super(Bundle savedInstanceState) {
        // Delegates straight to the parent onCreate with none of the stream-app setup done in
        // onCreate_StreamApp.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreate_StreamApp(Bundle savedInstanceState) {
        Log.i("Main_Tag", "onCreate_StreamApp");
        // The grant callback repeats DeviceInfo.initPath and Logger.initLogger, which are also
        // called unconditionally further down; a denial finishes the activity.
        PermissionUtil.usePermission(this, false, "STORAGE", new PermissionUtil.Request() {
            @Override
            public void onGranted(String permissionID) {
                DeviceInfo.initPath(OpenStreamAppActivity.this.that);
                Logger.initLogger(OpenStreamAppActivity.this.that);
            }

            @Override
            public void onDenied(String permissionID) {
                OpenStreamAppActivity.this.finish();
            }
        });
        StreamAppHelper.log("OnCreate");
        AndroidResources.initAndroidResources(this.that);
        BaseInfo.parseControl(null, null);
        Log.i("version", BaseInfo.sBaseVersion);
        DeviceInfo.initPath(this.that);
        Logger.initLogger(this.that);
        // Assigned before initAppId because the dialogs and callbacks it can trigger read the
        // activity back through getCurrentActivity.
        currentActivity = this;
        Intent intent = this.that.getIntent();
        this.that.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        InvokeExecutorHelper.QHPushHelper.invoke("create", new Class[]{Context.class}, this.that);
        this.that.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Order matters: applyShortcutAppId writes the appid and shortcut extras into the launch
        // intent, which initAppId reads next.
        initImageLoaders();
        applyShortcutAppId();
        initAppId(intent, true);

    }

    /**
     * Resolves a shortcut launch. The Subentry_appid meta-data value is the default. A fixed
     * hidden file under external storage overrides it: the file is read whole as UTF-8 JSON, and
     * its "appid" replaces the default, with optional "shortCut" defaulting to false. A non-empty
     * id deletes the file so it is consumed once and is put into the intent extras. Example:
     * {"appid":"A","shortCut":true} sets appid, from_short_cut_start and short_cut_appid to A. A
     * missing "appid" key makes getString throw, and the catch leaves the intent untouched.
     */
    private void applyShortcutAppId() {
        try {
            String appid = AndroidResources.getMetaValue("Subentry_appid");
            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb";
            File file = new File(path);
            if (file.exists()) {
                FileInputStream fis = new FileInputStream(file);
                byte[] buffer = new byte[fis.available()];
                fis.read(buffer);
                String content = new String(buffer, "UTF-8");
                fis.close();
                JSONObject json = new JSONObject(content);
                appid = json.getString("appid");
                boolean isShortCut = json.optBoolean("shortCut", false);
                if (!TextUtils.isEmpty(appid)) {
                    file.delete();
                    this.that.getIntent().putExtra("appid", appid);
                    if (isShortCut) {
                        this.that.getIntent().putExtra("from_short_cut_start", true);
                        this.that.getIntent().putExtra("short_cut_appid", appid);
                    }
                }
            }
            // Launching through the <package>.Subentry component counts as a shortcut start
            // whenever an id is known, even one that came only from meta-data.
            if (!TextUtils.isEmpty(appid) && this.that.getComponentName().getClassName().equals(getPackageName() + ".Subentry")) {
                this.that.getIntent().putExtra("from_short_cut_start", true);
                this.that.getIntent().putExtra("short_cut_appid", appid);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works out the app id and dispatches the launch. createInit is true from onCreate and false
     * from onNewIntent. Resolution order is: the appid extra, then short_cut_appid for shortcut
     * starts (which also tags __start_from__ as 2), then the data URI when the id is still null.
     * On creation it reuses the StreamAppManager singleton or builds one and registers this
     * activity for callbacks. Shortcut or id-less launches go to initMainActivity; all others go
     * through checkStreamApp.
     */
    public void initAppId(Intent intent, boolean createInit) {

        boolean isShortCutStart = intent.getBooleanExtra("from_short_cut_start", false);
        String nAppId = intent.getStringExtra("appid");//appid
        if (isShortCutStart) {
            nAppId = intent.getStringExtra("short_cut_appid");
            intent.putExtra("__start_from__", 2);
        }
        if (nAppId == null && intent.getData() != null) {
            nAppId = StreamAppHelper.getAppIdFromData(intent);
            // Only on a new intent is a URI-derived id recorded as the special app; the first
            // launch does not record it.
            if (!createInit) {
                if (!TextUtils.isEmpty(nAppId)) {
                    StreamAppManager.recordSpecialApp(StreamAppManager.specialAppKey, nAppId);
                }
            }

        }
        if (createInit) {
            if (StreamAppManager.getInstance() == null) {
                mStreamAppManager = new StreamAppManager(this, AbsoluteConst.STREAMAPP_KEY_ROOTPATH, BaseInfo.isStreamApp(that));
            } else {
                mStreamAppManager = StreamAppManager.getInstance();
                mStreamAppManager.setCurrentContext(this);
            }
            mStreamAppManager.registerStreamAppManagerCallBack(this);

        }
        // A known id on first creation means no app list is involved, which later makes
        // initMainActivity bind a fresh download operator and show the splash.
        if (createInit && !TextUtils.isEmpty(nAppId)) {
            bHasAppList = false;
        }
        if (!TextUtils.isEmpty(nAppId)) {
            reportStartupStats(that, nAppId);
        }
        if (isShortCutStart || TextUtils.isEmpty(nAppId)) {
            // Both branches call initMainActivity the same way; the shortcut branch only adds the
            // test marker when BaseInfo already treats the app as a test build.
            if (isShortCutStart && !TextUtils.isEmpty(nAppId)) {// appid不为null则为直接启动，或从通知中的 appid启动
                if (BaseInfo.checkAppIsTest(nAppId)) {
                    BaseInfo.sAppIsTests.put(nAppId, "__am=t");
                }
                initMainActivity(intent, nAppId, false);
            } else {
                initMainActivity(intent, nAppId, false);
            }
        } else {
            // The test-mode request comes from the __am extra, and falls back to
            // BaseInfo.checkTestOpenFile() when the extra is absent.
            boolean sswitch = intent.getBooleanExtra("__am", BaseInfo.checkTestOpenFile());
            checkStreamApp(sswitch, nAppId, intent, true);
        }
    }

    private void initImageLoaders() {//初始化ImageLoaders
        // Both loader variants are initialised before the shared ImageLoader singleton is fetched
        // into imageLoader.
        ImageLoaderUtil.initImageLoader(this.that);
        ImageLoaderUtil.initImageLoaderL(this.that);
        this.imageLoader = ImageLoader.getInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 每次创建时重置从scheme启动的状态标记
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void reportStartupStats(final Context context, final String appid) {
        // Runs on a new thread so the network call stays off the UI thread. It reads getIntent()
        // when the thread runs, not when it is created. Failures are only printed and the response
        // is ignored.
        Thread reportThread = new Thread() {
            @Override
            public void run() {
                Intent intent = OpenStreamAppActivity.this.getIntent();
                String streamappFrom = DataInterface.getStreamappFrom(intent);
                // The query is s=0 followed by the base data built from context, appid, launch
                // type and the streamapp-from value of the current intent.
                String url = StringConst.STREAMAPP_KEY_BASESERVICEURL() + "collect/startup?s=0&" + DataInterface.getUrlBaseData(context, appid, BaseInfo.getLaunchType(intent), streamappFrom);
                try {
                    NetTool.httpGet(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        reportThread.start();
    }

    @Override
    public void initMainActivity(Intent intent, String nAppId, boolean usenewapk) {
        boolean hasFirstWeb = intent
                .getBooleanExtra("__start_first_web__", false);
        String url = intent.getStringExtra("__first_web_url__");
        if (!PdrUtil.isEmpty(nAppId)) {
            pointStreamApp(nAppId);
            if (StreamAppHelper.isAppInstalled(nAppId)) {
                if (getIntent().hasExtra("rules_msg")) {//聚合规则
                    StartRulesUrlWebapp(nAppId);
                } else {
                    boolean ret = startAppWithUpdateCheck(nAppId, hasFirstWeb, url);
                    StreamAppHelper.log("no applist StartApp By ID:" + nAppId);
                    if (!ret) {
                        finish();
                    } else if (6 == intent.getIntExtra("__start_from__", -1)) {
                        moveTaskToBack(false);
                        this.overridePendingTransition(0, 0);
                    }
                }
                return;
            }
            InvokeExecutorHelper.QHPushHelper.invoke("statisticStreamApp", nAppId);
            if (bHasAppList) {
                if (this.mServiceOperator == null) {
                    this.mServiceOperator = new DownloadServiceOperator();
                    if (nAppId != null) {
                        StreamAppManager.currentAppId = nAppId;
                        mServiceOperator.appid = nAppId;
                        mServiceOperator.useNewApk = usenewapk;
                    }
                    Intent in = new Intent(this.that, DCloudAdapterUtil.getDownloadServiceClass());
                    // startService runs before bindService with flags 0. Without BIND_AUTO_CREATE
                    // the bind does not create the service, so the explicit start is what brings
                    // it up and keeps it running past unbinding.
                    startService(in);
                    bindService(in, this.mServiceOperator, 0);
                    this.mServiceOperator.addListener(this);//添加到监听队列
                }
                startApplicationUnStoreup(nAppId);
                return;
            }
        }
        // Without an app list a new operator is always created, replacing any earlier one. With a
        // list, one is created only when none exists.
        if (!bHasAppList) {//不是从Tab启动的
            this.mServiceOperator = new DownloadServiceOperator();
            if (nAppId != null) {
                StreamAppManager.currentAppId = nAppId;
                mServiceOperator.appid = nAppId;
                mServiceOperator.useNewApk = usenewapk;
            }
            Intent in = new Intent(this.that, DCloudAdapterUtil.getDownloadServiceClass());
            startService(in);
            bindService(in, this.mServiceOperator, 0);
            this.mServiceOperator.addListener(this);//添加到监听队列
        } else if (this.mServiceOperator == null) {
            this.mServiceOperator = new DownloadServiceOperator();
            Intent in = new Intent(this.that, DCloudAdapterUtil.getDownloadServiceClass());
            startService(in);
            bindService(in, this.mServiceOperator, 0);
            this.mServiceOperator.addListener(this);//添加到监听队列
        }

        if (!bHasAppList) {
            // The rules page ends the launch only if StartRulesUrlWebapp reports success;
            // otherwise the launch falls through to the normal first-web or splash start.
            if (getIntent().hasExtra("rules_msg") && StartRulesUrlWebapp(nAppId)) {
                return;
            }
            if (hasFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(nAppId, url);
            } else {
                showSplashPage(nAppId);
            }
        }
    }

    @Override
    public void pointStreamApp(String nAppId) {
        if (BaseInfo.useStreamAppStatistic(that)) {
            if (!TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
            if (!TestUtil.PointTime.hasStreamAppStatus(that, nAppId, "download_completed")) {//第一次启动的流应用，将配置信息及启动时间记录统计
                if (!TestUtil.PointTime.hasPointTime("stream_app_cache_pages")) {
                    TestUtil.PointTime.createPointTime("stream_app_cache_pages", 3);
                }
                TestUtil.PointTime.getPointTime("stream_app_cache_pages").point(0, System.currentTimeMillis());
                if (!TestUtil.PointTime.hasPointTime("stream_app_start_times_activate")) {
                    TestUtil.PointTime.createPointTime("stream_app_start_times_activate", 1);
                }
                TestUtil.PointTime.getPointTime("stream_app_start_times_activate").point(0, System.currentTimeMillis());// 用户激活
                if (!TestUtil.PointTime.hasPointTime("stream_app_completed")) {
                    TestUtil.PointTime.createPointTime("stream_app_completed", 3);
                }
                TestUtil.PointTime.getPointTime("stream_app_completed").point(0, System.currentTimeMillis());// 应用下载完成
                String timesData = TestUtil.PointTime.getData(that, nAppId, "stream_app_start_times");
                int times = 1;
                if (!TextUtils.isEmpty(timesData)) {
                    try {
                        times = Integer.parseInt(timesData);
                        ++times;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
                // On the first-visit branch the count is saved even with no earlier value, so a
                // new app starts at "1".
                TestUtil.PointTime.saveData(that, nAppId, "stream_app_start_times", times + "");//保存启动次数
            } else {
                String timesData = TestUtil.PointTime.getData(that, nAppId, "stream_app_start_times");
                int times = 1;
                if (!TextUtils.isEmpty(timesData)) {
                    try {
                        times = Integer.parseInt(timesData);
                        ++times;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                    // Here the save sits inside the non-empty check, so an app with no stored
                    // count keeps none.
                    TestUtil.PointTime.saveData(that, nAppId, "stream_app_start_times", times + "");//保存启动次数
                }
            }
        }
    }

    /**
     * 启动应用的时候检测是否更新流应用
     *
     * @param nAppId
     * @param hasFirstWeb
     * @param firstUrl
     * @return true 需要下载
     * false 不需要下载
     */
    private boolean startAppWithUpdateCheck(final String nAppId, boolean hasFirstWeb, String firstUrl) {
        // Starts an installed app while honouring the smart-update flags in "pdr". A flagged,
        // fully downloaded package is applied, both flags are cleared and the app starts. A
        // flagged but incomplete package either binds a new operator (return true) or, with an
        // operator already present, clears the download task and removes and re-downloads the app
        // unless checkAppStatus reports 1. An unflagged app simply starts.
        boolean ret = false;
        // t selects the start path when the app is not opened straight to a first web page: 0
        // starts the app directly and 1 shows the splash while downloading.
        int t = 0;
        StreamAppInfo app = mStreamAppManager.getAppAllByAppid(nAppId);
        SharedPreferences sp = SP.getOrCreateBundle("pdr");

        //流应用更新逻辑
        String update = sp.getString(nAppId + "_smart_update_need_update", null);
        if (!TextUtils.isEmpty(update)) {
            boolean isSuccess = sp.getBoolean(nAppId + "_smart_update_packge_success", false);
            if (isSuccess) {
                t = 0;
                Logger.i("update", "存在需要更新状态标记 更新包下载完成");
                //应用以及增量更新下载完成 实施更新并重载程序
                AppStreamUpdateManager.implementUpdate(nAppId);//实施更新

                // The flags are removed only after the update has been applied, so a later launch
                // does not apply it again; on the incomplete branch they stay set.
                SP.removeBundleData("pdr", nAppId + "_smart_update_need_update");
                SP.removeBundleData("pdr", nAppId + "_smart_update_packge_success");
                if (hasFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(nAppId, firstUrl);
                } else {
                    mStreamAppManager.startStreamApp(nAppId, false);
                }
                if (app != null) {
                    app.startCount += 1;
                }
            } else {
                t = 1;
                Logger.i("update", "存在需要更新状态标记 更新包没有下载完成");
                //流应用没有下载完成
                if (mServiceOperator == null) {
                    ret = true;
                    this.mServiceOperator = new DownloadServiceOperator();
                    if (nAppId != null) {
                        StreamAppManager.currentAppId = nAppId;
                        mServiceOperator.appid = nAppId;
                        mServiceOperator.useNewApk = true;
                    }
                    Intent in = new Intent(this.that, DCloudAdapterUtil.getDownloadServiceClass());
                    startService(in);
                    bindService(in, this.mServiceOperator, 0);
                    this.mServiceOperator.addListener(this);//添加到监听队列

                } else {
                    if (AppStreamUtils.checkAppStatus(nAppId) != 1) {
                        Logger.i("update", "流应用没有下载完成，需删除之前的应用，重新下载");
                        mServiceOperator.removeDownloadTask(nAppId);//下载标记的去除
                        if (app != null) {
                            // State 2 is the value this class sets whenever it starts a download;
                            // 3 is set when an installed app is launched.
                            app.state = 2;
                        }
                        // The installed directory is renamed first and the renamed path is then
                        // removed, before the download restarts.
                        String delDir = mStreamAppManager.renameInstalledApplication(nAppId);
                        AppStreamUtils.removeInstalledApplication(delDir);
                        mServiceOperator.startDownload(nAppId);

                    } else {
                        // checkAppStatus returning 1 makes this launch start the app directly
                        // instead of showing the splash.
                        t = 0;
                    }
                }
                if (hasFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(nAppId, firstUrl);
                } else {
                    if (t != 0) {
                        showSplashPage(nAppId);
                    } else {
                        mStreamAppManager.startStreamApp(nAppId, false);
                    }
                }
            }
        } else {
            if (hasFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(nAppId, firstUrl);
            } else {
                mStreamAppManager.startStreamApp(nAppId, false);
            }
            if (app != null) {
                app.startCount += 1;
            }
        }
        return ret;
    }

    @Override
    public void removeDownloadAppTaskByID(String appid) {
        // Does nothing when no download operator has been bound yet.
        if (mServiceOperator != null) {
            mServiceOperator.removeDownloadTask(appid);
        }

    }

    /**
     * 流应用启动前的准备工作
     *
     * @param sswitch       是否以测试版启动
     * @param nAppId
     * @param I
     * @param usenewapk
     * @return
     */
    @Override
    public boolean checkStreamApp(boolean sswitch, final String nAppId, final Intent I, final boolean usenewapk) {
        // Returns true when the caller may carry on with the launch, and false when a dialog has
        // taken over. For an installed app whose stored test status differs from sswitch, it asks
        // whether to switch. Confirming deletes the installed app, re-marks test mode if requested
        // and relaunches; cancelling keeps the current mode. Example: sswitch true for an app
        // installed as a release build shows the switch-to-test prompt.
        boolean isStreamapp = StreamAppHelper.isAppInstalled(nAppId);
        if (isStreamapp) {
            StreamAppInfo appinfo = mStreamAppManager.getAppAllByAppid(nAppId);
            final String name = appinfo != null ? appinfo.name : "";
            boolean islib = BaseInfo.checkAppIsTest(nAppId);
            if ((islib && !sswitch) || (!islib && sswitch)) {//测试版状态与本地记录不一致
                // Cleared before the prompt; both buttons write it back as "popped".
                SP.removeBundleData("pdr", "test_runing" + nAppId);
                AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
                builder.setMessage(islib ? "当前使用测试版，是否切换到正式版？" : "当前使用正式版，是否切换到测试版（应用未经审核，可能存在安全隐患）？")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Reaches the activity through the static currentActivity rather
                                // than this, so it acts on whichever instance was created last.
                                AppStreamUtils.deleteAppStream(OpenStreamAppActivity.getCurrentActivity(),
                                        OpenStreamAppActivity.getCurrentActivity().that, mStreamAppManager, nAppId, name, true);
                                BaseInfo.sAppIsTests.remove(nAppId);
                                SP.setBundleData("pdr", "test_runing" + nAppId, "popped");
                                if (sswitch) {
                                    BaseInfo.createAppTestFile(nAppId);
                                    BaseInfo.sAppIsTests.put(nAppId, "__am=t");
                                }
                                // Confirming relaunches with usenewapk true, so the download
                                // operator is told to fetch a fresh package.
                                if (usenewapk && I != null) {
                                    initMainActivity(I, nAppId, true);
                                } else {
                                    startApplicationUnStoreup(nAppId, I);
                                }
                            }
                        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SP.setBundleData("pdr", "test_runing" + nAppId, "popped");
                        // Cancelling keeps test mode only for an app that was already a test
                        // build.
                        if (islib) {
                            BaseInfo.createAppTestFile(nAppId);
                            BaseInfo.sAppIsTests.put(nAppId, "__am=t");
                        }
                        if (usenewapk && I != null) {
                            initMainActivity(I, nAppId, false);
                        } else {
                            startApplicationUnStoreup(nAppId, I);
                        }

                    }
                });
                Dialog dia = builder.create();
                dia.setCanceledOnTouchOutside(false);
                dia.show();
                return false;
            }

        }
        if (sswitch) {
            BaseInfo.createAppTestFile(nAppId);
            BaseInfo.sAppIsTests.put(nAppId, "__am=t");
            String happen = SP.getBundleData("pdr", "test_runing" + nAppId);
            // Any non-empty test_runing value counts as already warned. The warning therefore
            // appears only for a test launch of an app that is not installed and has never had the
            // dialog answered.
            if (TextUtils.isEmpty(happen) && !isStreamapp) {
                showTestDialog(nAppId, I, usenewapk);
                return false;
            }
        }
        // With no intent, the caller is left to start the app itself after a true result;
        // startApplicationUnStoreup(String, boolean) relies on this.
        if (usenewapk && I != null) {
            initMainActivity(I, nAppId, false);
        }
        return true;

    }

    @Override
    public void showTestDialog(final String nAppId, final Intent I, final boolean usenewapk) {
        AlertDialog.Builder builder = DialogUtil.initDialogTheme(that);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        final CheckBox trustCheckBox = new CheckBox(this.that);
        trustCheckBox.setText("信任此应用，不再提示");
        trustCheckBox.setTextColor(0xffff0000);
        dialog.setMessage("当前应用为开发者测试版本，未经审核，可能存在安全隐患");
        // The checkbox is inset 20dp from the left, converted to pixels for the current screen.
        dialog.setView(trustCheckBox, StreamAppHelper.dip2px(that, 20),
                0, 0, 0);

        android.content.DialogInterface.OnClickListener listener = new android.content.DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface v, int which) {
                if (which == AlertDialog.BUTTON_NEGATIVE) {
                    // Cancel is called before dismiss so any cancel listener on the dialog also
                    // fires.
                    dialog.cancel();
                    dialog.dismiss();
                    StreamAppManager.removeAllRecordSpecialApp();
                    if (isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
                        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                        removeFirstStartFromSchemeUnInitedCommonData();
                    }
                    if (isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
                        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                        removeNotFirstStartFromSchemeUnInitedCommonData(nAppId);
                    }
                    isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                    if (I != null) {
                        finish();
                    }
                } else if (which == AlertDialog.BUTTON_POSITIVE) {
                    if (isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme) {
                        handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(nAppId);
                        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
                    }
                    if (isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme) {
                        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
                        handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(nAppId);
                    }
                    if (isCommonDataIsInitStreamBaseNotStartStartAppFromScheme) {
                        handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(nAppId);
                        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
                    }
                    // "popped" is written first and then replaced by "__am=t" when trusted. Both
                    // are non-empty, so either answer stops checkStreamApp from showing this
                    // dialog again.
                    SP.setBundleData("pdr", "test_runing" + nAppId, "popped");
                    if (trustCheckBox.isChecked()) {
                        SP.setBundleData("pdr", "test_runing" + nAppId, "__am=t");
                    }

                    if (usenewapk && I != null) {
                        initMainActivity(I, nAppId, false);
                    } else {
                        startApplicationUnStoreup(nAppId, I);
                    }
                    dialog.dismiss();
                }
            }

        };
        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
                .getString(android.R.string.cancel), listener);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
                .getString(android.R.string.ok), listener);
        dialog.show();
    }

    @Override
    public void startApplicationUnStoreup(String nAppId, boolean sswitch) {
        // A null intent keeps checkStreamApp from calling initMainActivity itself; the launch goes
        // on here only when no dialog took over.
        if (checkStreamApp(sswitch, nAppId, null, true)) {
            startApplicationUnStoreup(nAppId);
        }
    }

    @Override
    public void startApplicationUnStoreup(String nAppId) {
        reportStartupStats(that, nAppId);
        if (BaseInfo.checkAppIsTest(nAppId)) {
            BaseInfo.sAppIsTests.put(nAppId, "__am=t");
        }
        boolean isStreamApp = StreamAppHelper.isAppInstalled(nAppId);
        StreamAppManager.currentAppId = nAppId;
        StreamAppInfo app = mStreamAppManager.getAppAllByAppid(nAppId);
        if (isStreamApp && app == null) {
            // 加载SD卡路径上的应用
            String wwwpath = DeviceInfo.sBaseFsRootPath + "apps/";
            mStreamAppManager.checkSDStreamapps(wwwpath);
            mStreamAppManager.startStreamApp(nAppId, false);
        } else {
            if (app == null) {
                showSplashPage(nAppId);
                if (mServiceOperator != null) {
                    mServiceOperator.startDownload(nAppId);
                }
            } else {
                app.lastStartTime = System.currentTimeMillis();
                pointStreamApp(nAppId);
                if (!isStreamApp) {
                    Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppId);
                    TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppId);
                    showSplashPage(nAppId);
                    app.state = 2;
                    mServiceOperator.startDownload(nAppId);
                } else {
                    app.state = 3;
                    startAppWithUpdateCheck(nAppId, false, null);
                }
            }
        }
    }

    @Override
    public void startApplicationUnStoreup(String nAppId, Intent oldIntent) {
        if (BaseInfo.checkAppIsTest(nAppId)) {
            BaseInfo.sAppIsTests.put(nAppId, "__am=t");
        }
        boolean hasFirstWeb = false;
        String url = null;
        if (oldIntent != null) {
            hasFirstWeb = oldIntent
                    .getBooleanExtra("__start_first_web__", false);
            url = oldIntent.getStringExtra("__first_web_url__");
        }
        StreamAppManager.currentAppId = nAppId;
        boolean isStreamApp = StreamAppHelper.isAppInstalled(nAppId);
        StreamAppInfo app = mStreamAppManager.getAppAllByAppid(nAppId);
        if (app == null) {
            if (hasFirstWeb) {
                mStreamAppManager.startFirstWebappNoSplash(nAppId, url);
            } else {
                showSplashPage(nAppId);
            }
            mServiceOperator.startDownload(nAppId);
        } else {
            app.lastStartTime = System.currentTimeMillis();
            pointStreamApp(nAppId);
            if (app.state == 3
                    && isStreamApp) {
                startAppWithUpdateCheck(nAppId, hasFirstWeb, url);
            } else {
                Log.d("download_manager", "stream_act startApplicationUnStoreup nAppid=" + nAppId);
                TestUtil.record(TestUtil.START_STREAM_APP, "stream_act startApplicationUnStoreup " + nAppId);
                if (hasFirstWeb) {
                    mStreamAppManager.startFirstWebappNoSplash(nAppId, url);
                } else {
                    showSplashPage(nAppId);
                }
                app.state = 2;
                mServiceOperator.startDownload(nAppId);
            }
        }
    }

    @Override
    public void onNewIntent_Super(Intent intent) {
    }

    @Override
    public void onNewIntent_StreamApp(Intent intent) {
        StreamAppHelper.log("onNewIntent-- ");
        // setIntent must come first because initMainActivity and the startup report read
        // getIntent() rather than the argument. createInit false keeps the existing manager and
        // records data-URI ids as special apps.
        this.setIntent(intent);
        initAppId(intent, false);
    }

    @Override
    public void onNewIntentImpl(Intent intent) {
        super.onNewIntentImpl(intent);
    }


    private void showSplashPage(String nAppId) {
        // bHasAppList is passed on so the splash knows whether the launch came from the app list.
        mStreamAppManager.startStreamappSplash(nAppId, null, null, bHasAppList);
        StreamAppHelper.log("showSplashPage By Appid" + nAppId);
    }

    public static void closeSplashPage(boolean isDownloadSuccess) {
        // Only an activity that was not opened from the app list is finished; the argument does
        // not affect the result.
        if (currentActivity != null && !currentActivity.bHasAppList) {
            currentActivity.finish();
        }

    }

    @Override
    public boolean onKeyDown_Super(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    private boolean handleKeyDown(int keyCode, KeyEvent event) {
        // Back is routed to onBackPressed and reported as handled; every other key goes to the
        // parent.
        boolean ret = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.onBackPressed();
            ret = true;
        } else {
            ret = super.onKeyDown(keyCode, event);
        }
        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return handleKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Flags are reset and unbind failures are swallowed so that super.onDestroy always runs.
        isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;
        isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;
        isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;
        try {
            if (mServiceOperator != null) {
                mServiceOperator.unbind();
            }
        } catch (Exception e) {
        }
        super.onDestroy();

    }

    @Override
    public void onDestroy_Super() {
        // Reaches the parent onDestroy directly, without resetting flags or unbinding the download
        // operator.
        super.onDestroy();
    }

    /**
     * 尝试下载应用
     *
     * @param nAppid
     */
    public void tryDownloadApp(String nAppid) {
        // Retries a failed download: dismisses the error alert, stamps the retry timer and
        // refreshes or creates the 7-slot point timer when statistics are on, then restarts the
        // download. mServiceOperator must already be bound.
        if (mErrorAlert != null) {
            mErrorAlert.dismiss();
            mErrorAlert = null;
        }
        if (BaseInfo.useStreamAppStatistic(that)) {
            if (TestUtil.PointTime.hasPointTime(TestUtil.START_STREAM_APP_RETRY)) {
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.START_STREAM_APP_RETRY, 1);
                TestUtil.PointTime.getPointTime(TestUtil.START_STREAM_APP_RETRY).point(0);
            }
            if (TestUtil.PointTime.hasPointTime(TestUtil.STREAM_APP_POINT)) {
                TestUtil.PointTime.updatePointTime(TestUtil.STREAM_APP_POINT);
            } else {
                TestUtil.PointTime.createPointTime(TestUtil.STREAM_APP_POINT, 7);
            }
        }
        mServiceOperator.startDownload(nAppid);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Looks the id up in order: the appid extra, then short_cut_appid when from_short_cut_start is
     * true, then the data URI through getAppIdFromUri. Empty strings count as absent, and a null
     * intent or no match returns null.
     */
    public String getAppId4IntentF(Intent intent) {
        String nAppId = null;
        if (intent != null) {
            if (intent.hasExtra("appid")) {
                nAppId = intent.getStringExtra("appid");//appid
            }

            if (!TextUtils
                    .isEmpty(nAppId)) {
                return nAppId;
            }
            if (intent.hasExtra("from_short_cut_start") && intent.getBooleanExtra("from_short_cut_start", false)) {
                if (intent.hasExtra("short_cut_appid"))
                    nAppId = intent.getStringExtra("short_cut_appid");
                if (!TextUtils.isEmpty(nAppId)) {
                    return nAppId;
                }
            }
            if (intent.getData() != null) {
                nAppId = StreamAppHelper.getAppIdFromUri(intent);
            }

            if (!TextUtils
                    .isEmpty(nAppId)) {
                return nAppId;
            }
        }
        return null;
    }

    @Override
    public void installedFresh(JSONArray apps_data) {
    }

    @Override
    public void initDaemonService() {
    }

    public void applist_fresh() {
    }

    /**
     * These scheme hooks are empty here, so the test dialog's buttons only reset the flags in this
     * class; a subclass can override them.
     */
    public void removeFirstStartFromSchemeUnInitedCommonData() {

    }

    public void removeNotFirstStartFromSchemeUnInitedCommonData(String appid) {

    }

    public void handleCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme(String appid) {

    }

    public void handleCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme(String appid) {
    }

    public void handleCommonDataIsInitStreamBaseNotStartStartAppFromScheme(String appid) {

    }



    /**
     * Overridden as no-ops, so these notifications cause no action in this activity.
     */
    @Override
    public void onAppInstalled(StreamAppInfo appInfo) {
    }

    @Override
    public void onNotInstalledAppStart(String appID) {
    }

    @Override
    public void onInstalledAppStart(StreamAppInfo appInfo) {
    }

    /**
     * Scheme-start state flags read by showTestDialog. This class only clears them: on create, on
     * destroy and after the matching hook has run.
     */
    public boolean isCommonDataNotInitStreamBaseNotStartFirstStartAppFromScheme = false;

    public boolean isCommonDataNotInitStreamBaseNotStartNotFirstStartAppFromScheme = false;

    public boolean isCommonDataIsInitStreamBaseNotStartStartAppFromScheme = false;

    public ArrayList<String> mDwIconUrl = null;

    /**
     * Dismissed and set to null by tryDownloadApp before a retry starts.
     */
    public AlertDialog mErrorAlert = null;

    public void requestDiscoveryDataFail() {
    }

    public void showDiscoveryRequestWaiting() {
    }


    public boolean isStarting = false;


    /**
     * Holds the ImageLoader singleton fetched after both loader setups in initImageLoaders.
     */
    public ImageLoader imageLoader;

    public HashMap<String, Integer> appIndexMap = new HashMap<String, Integer>();
    //发现页当前页
    public int mDiscoveryDataCurrentPage = -1;
    //发现页最大页
    public int mDiscoveryDataLastPage = -1;




    /**
     * Defers every message to the base Handler, so posted messages cause no action here.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

}
