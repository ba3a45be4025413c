/*
 * Launches OpenStreamAppActivity under Robolectric with different intents and checks what it does.
 * For an app not yet installed it downloads it behind a splash. It applies a ready update package
 * and asks through dialogs before switching between the formal and test versions. It also takes
 * the app id from a shortcut file or a data URI. Each test gets a local HTTP server that collects
 * startup reports, a bindable DownloadService, and fresh static state in StreamAppManager and
 * BaseInfo. Results are read back from started services, BaseInfo.sLastRunApp, the "pdr"
 * preferences and the app's files folder.
 */
package io.dcloud.appstream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import io.dcloud.common.util.BaseInfo;
import io.dcloud.streamdownload.DownloadService;

@RunWith(RobolectricTestRunner.class)
public class OpenStreamAppActivityTest {
    private Application app;
    private HttpServer stats;
    /**
     * The server fills this on its own thread while the test drains it, hence a blocking queue
     * with timed polls.
     */
    private final LinkedBlockingQueue<String> reports = new LinkedBlockingQueue<String>();

    @Before
    public void setUp() throws Exception {
        // the statistics service, on this machine
        stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Records each request's path and query, then answers 200 with no body (length -1).
        stats.createContext("/", exchange -> {
            reports.add(exchange.getRequestURI().toString());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        stats.start();
        // Port 0 above let the system pick a free port. It is read back here so the activity's
        // reports reach this server.
        System.setProperty("streamapp.service.url", "http://127.0.0.1:" + stats.getAddress().getPort() + "/");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Android hands the activity the download service's binder when it binds
        DownloadService downloads = Robolectric.setupService(DownloadService.class);
        // Binding to DownloadService now hands the activity this service's own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), downloads.onBind(null));
        // the stand-ins' statics outlive a test: a new app manager and no run or test marks
        Field manager = StreamAppManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        manager.set(null, null);
        BaseInfo.sLastRunApp = null;
        BaseInfo.sAppIsTests.clear();
    }

    @After
    public void tearDown() {
        // Removes the property and stops the server without delay, freeing its port.
        System.clearProperty("streamapp.service.url");
        stats.stop(0);
    }

    public OpenStreamAppActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume, so the launch logic has
        // already run when this returns.
        return Robolectric.buildActivity(OpenStreamAppActivity.class, intent).setup().get();
    }

    public Intent appIntent(String appid) {
        return new Intent(app, OpenStreamAppActivity.class).putExtra("appid", appid);
    }

    private File install(String appid) {
        // An empty folder under files/apps is what these tests create to have an app count as
        // installed.
        File dir = new File(app.getFilesDir(), "apps/" + appid);
        dir.mkdirs();
        return dir;
    }

    private SharedPreferences pdr() {
        // The activity keeps update flags and test marks in these preferences, and the tests read
        // and write them directly.
        return app.getSharedPreferences("pdr", Context.MODE_PRIVATE);
    }

    /** AlertDialog hands a button's click on through the main looper */
    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static CheckBox findCheckBox(View view) {
        // Depth-first search of the view tree. The first CheckBox found is returned, or null when
        // there is none.
        if (view instanceof CheckBox) {
            return (CheckBox) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            CheckBox box = findCheckBox(((ViewGroup) view).getChildAt(i));
            if (box != null) {
                return box;
            }
        }
        return null;
    }

    private String nextStartedService() {
        // Each call consumes one recorded service start, returning null once none is left.
        Intent service = shadowOf(app).getNextStartedService();
        return service == null ? null : service.getComponent().getClassName();
    }

    @Test
    public void notInstalledAppDownloadsWithSplashThenStartsInstalled() throws Exception {
        // A1 has no folder, so this launch must fetch it.
        launch(appIntent("A1").putExtra("__launcher__", "push"));
        assertEquals(DownloadService.class.getName(), nextStartedService());
        assertEquals("A1", StreamAppManager.getInstance().splashAppId);
        assertTrue(StreamAppHelper.isAppInstalled("A1"));
        // a report thread of an earlier test may reach this server too: wait for this app's
        String report = reports.poll(5, TimeUnit.SECONDS);
        while (report != null && !report.contains("&appid=A1&")) {
            report = reports.poll(5, TimeUnit.SECONDS);
        }
        // The report must be the startup path with s=0, this app id, and lt=push taken from the
        // __launcher__ extra.
        assertTrue(report, report.startsWith("/collect/startup?s=0&appid=A1&") && report.contains("&lt=push&"));

        // Clearing both lets the assertions below see only what the second launch did.
        shadowOf(app).clearStartedServices();
        BaseInfo.sLastRunApp = null;
        launch(appIntent("A1"));
        assertNull(nextStartedService());
        assertEquals("A1", BaseInfo.sLastRunApp);
        // After the second launch, now of an installed app, the start count reads 1.
        assertEquals(1, StreamAppManager.getInstance().getAppAllByAppid("A1").startCount);
    }

    @Test
    public void updatePackageReadyIsAppliedElseItsDownloadGoesOn() throws Exception {
        install("U1");
        File update = new File(app.getFilesDir(), "update/U1");
        update.mkdirs();
        new FileOutputStream(new File(update, "index.html")).close();
        // Together, the update folder with index.html, the need-update mark and the
        // package-success flag make a ready update.
        pdr().edit().putString("U1_smart_update_need_update", "1").putBoolean("U1_smart_update_packge_success", true).commit();
        OpenStreamAppActivity activity = launch(appIntent("U1"));
        // The package's file ends up in the installed folder, and both keys are removed.
        assertTrue(new File(app.getFilesDir(), "apps/U1/index.html").exists());
        assertFalse(pdr().contains("U1_smart_update_need_update") || pdr().contains("U1_smart_update_packge_success"));
        assertEquals("U1", BaseInfo.sLastRunApp);
        // Having run the app, the launcher finishes itself without starting a download.
        assertTrue(activity.isFinishing());
        assertNull(nextStartedService());

        install("U2");
        // With only the need-update mark and no success flag, the download service starts and the
        // splash shows.
        pdr().edit().putString("U2_smart_update_need_update", "1").commit();
        launch(appIntent("U2"));
        assertEquals(DownloadService.class.getName(), nextStartedService());
        assertEquals("U2", StreamAppManager.getInstance().splashAppId);
    }

    @Test
    public void testMarkSwitchDialogButtons() {
        install("S1");
        launch(appIntent("S1").putExtra("__am", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // On an installed app, __am first opens a dialog whose text begins with the phrase for the
        // formal version in use.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("当前使用正式版"));
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        // Declining stores popped as the S1 mark, keeps the formal version and runs it.
        assertEquals("popped", pdr().getString("test_runingS1", null));
        assertFalse(BaseInfo.checkAppIsTest("S1"));
        assertEquals("S1", BaseInfo.sLastRunApp);
        assertNull(nextStartedService());

        launch(appIntent("S1").putExtra("__am", true));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // the formal version is deleted and the test version fetched
        assertTrue(BaseInfo.checkAppIsTest("S1"));
        // BaseInfo keeps the mark in its query form.
        assertEquals("__am=t", BaseInfo.sAppIsTests.get("S1"));
        assertEquals(DownloadService.class.getName(), nextStartedService());
        assertEquals("S1", StreamAppManager.getInstance().splashAppId);
        ShadowAlertDialog.reset();
        launch(appIntent("S1").putExtra("__am", true));
        // Once the test version is in use, another __am launch asks nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // back to the formal version: the test mark goes with the test version
        launch(appIntent("S1"));
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A plain launch of an app on its test version asks about going back, with text that
        // begins with the test-version phrase.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("当前使用测试版"));
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertFalse(BaseInfo.checkAppIsTest("S1"));
        // S1 stays installed after switching back, and a later plain launch asks nothing.
        assertTrue(StreamAppHelper.isAppInstalled("S1"));
        ShadowAlertDialog.reset();
        launch(appIntent("S1"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(BaseInfo.checkAppIsTest("S1"));
    }

    @Test
    public void developerTestWarningKeepsTrustOrCancelLeaves() {
        launch(appIntent("T1").putExtra("__am", true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Ticking the box before accepting stores __am=t under test_runingT1.
        findCheckBox(dialog.getWindow().getDecorView()).setChecked(true);
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("__am=t", pdr().getString("test_runingT1", null));
        assertEquals(DownloadService.class.getName(), nextStartedService());
        assertEquals("T1", StreamAppManager.getInstance().splashAppId);

        OpenStreamAppActivity activity = launch(appIntent("T2").putExtra("__am", true));
        // Declining finishes the activity and stores no mark.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(pdr().getString("test_runingT2", null));
    }

    @Test
    public void appIdFromShortcutFileOrDataUri() throws Exception {
        install("F1");
        File shortcut = new File(Environment.getExternalStorageDirectory(),
                "Android/data/io.dcloud.streamapp/documents/.5eff3dce-a029-4174-95c7-c6be0ca600cb");
        shortcut.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(shortcut);
        // The hidden shortcut file carries the app id as JSON.
        out.write("{\"appid\":\"F1\",\"shortCut\":true}".getBytes("UTF-8"));
        out.close();
        // Given a bare intent without appid, the activity reads that file, deletes it, copies the
        // id into the intent as short_cut_appid and runs the app.
        OpenStreamAppActivity activity = launch(new Intent(app, OpenStreamAppActivity.class));
        assertFalse(shortcut.exists());
        assertEquals("F1", activity.getIntent().getStringExtra("short_cut_appid"));
        assertEquals("F1", BaseInfo.sLastRunApp);

        install("D1");
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("streamapp://start?appid=D1")).setClass(app, OpenStreamAppActivity.class));
        assertEquals("D1", BaseInfo.sLastRunApp);
    }
}
