/*
 * Talks to MultiProcessService the way client activities do, sending Bundles through the
 * IMultiProcessServer binder with an int FLAG, app id, activity class and id array. It then checks
 * the effects on the AppActivityMgr registry, the hub's classBinders map, its client callbacks and
 * the activities it starts. startHub and startActivity are public and static so
 * MultiProcessBaseActivityTest can use them too. startHub resets the registry singleton by
 * reflection and wires bindService to a newly created hub, so each test starts from an empty
 * registry and an empty hub.
 */
package io.dcloud.multiprocess.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import io.dcloud.appstream.OpenStreamAppActivity;
import io.dcloud.appstream.OpenStreamAppActivityTest;
import io.dcloud.appstream.StreamAppManager;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.activity.MultiProcessBaseActivity;
import io.dcloud.multiprocess.aidl.IMultiProcessClient;
import io.dcloud.multiprocess.aidl.IMultiProcessServer;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessServiceTest {
    /** a multi-process activity class that the manifest does not declare */
    public static class OtherActivity extends MultiProcessBaseActivity {
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MultiProcessService service;
    private IMultiProcessServer server;

    /** creates the hub as Android does and lets bindService from the app reach it; a new registry each test */
    public static MultiProcessService startHub() throws Exception {
        // sInstance is private, so reflection sets it to null; the next getInstance builds a new
        // registry with no running ids.
        Field instance = AppActivityMgr.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Application app = RuntimeEnvironment.getApplication();
        MultiProcessService service = Robolectric.buildService(MultiProcessService.class).create().get();
        // Makes the application's bindService for this component resolve to this hub's binder,
        // which is how activities reach it in the sandbox.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MultiProcessService.class),
                service.onBind(new Intent(app, MultiProcessService.class)));
        return service;
    }

    public static MultiProcessBaseActivity startActivity(Intent intent) {
        // setClass keeps the caller's extras and targets the activity; setup runs the lifecycle
        // through resume.
        return Robolectric.buildActivity(MultiProcessBaseActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), MultiProcessBaseActivity.class)).setup().get();
    }

    @Before
    public void setUp() throws Exception {
        service = startHub();
        // In the same process asInterface returns the hub's own stub, so the calls below run on
        // this thread.
        server = IMultiProcessServer.Stub.asInterface(service.onBind(new Intent(app, MultiProcessService.class)));
    }

    @After
    public void tearDown() {
        // activityNameSDK is static, so the value set in sdkShortcutNameMessage would otherwise
        // reach later tests.
        ShortCutUtil.activityNameSDK = null;
    }

    /**
     * Fills every key the messages here read; a null appId or class leaves that key null, and
     * APP_IDS is always a one-element array, possibly holding null.
     */
    private Bundle send(int flag, String appId, Class cls, IMultiProcessClient client) throws Exception {
        Bundle data = new Bundle();
        data.putInt("FLAG", flag);
        data.putString("appid", appId);
        data.putSerializable("APP_CLASS", cls);
        data.putStringArray("APP_IDS", new String[]{appId});
        return server.onClientSendData2Server(data, client);
    }

    private IMultiProcessClient client() {
        // The callback does nothing; only the binder identity matters to classBinders and
        // clientCallbacks.
        return new IMultiProcessClient.Stub() {
            @Override
            public int onServerSendData2Client(Bundle data) {
                return 0;
            }
        };
    }

    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void runAndStopClassMessages() throws Exception {
        AppActivityMgr mgr = AppActivityMgr.getInstance(app);
        // 10002 with id b and a class marks b running; 1003 with only the class clears it.
        send(10002, "b", OtherActivity.class, null);
        assertEquals(Collections.singleton("b"), mgr.getRunningAppId());
        send(1003, null, OtherActivity.class, null);
        assertTrue(mgr.getRunningAppId().isEmpty());

        send(10002, "b", OtherActivity.class, null);
        // 1004 with only the id clears it as well.
        send(1004, "b", null, null);
        assertTrue(mgr.getRunningAppId().isEmpty());
    }

    @Test
    public void sessionMessagesKeepAndDropTheClientAndClass() throws Exception {
        AppActivityMgr mgr = AppActivityMgr.getInstance(app);
        IMultiProcessClient c1 = client();
        // 1000 stores c1's binder under the class and registers one callback; 1001 from the same
        // client drops both and ends that class's running app.
        send(1000, null, OtherActivity.class, c1);
        send(10002, "b", OtherActivity.class, null);
        assertEquals(c1.asBinder(), service.classBinders.get(OtherActivity.class));
        assertEquals(1, service.clientCallbacks.getRegisteredCallbackCount());
        send(1001, null, OtherActivity.class, c1);
        assertFalse(service.classBinders.containsKey(OtherActivity.class));
        assertEquals(0, service.clientCallbacks.getRegisteredCallbackCount());
        assertTrue(mgr.getRunningAppId().isEmpty());

        IMultiProcessClient c2 = client();
        // 10005 registers the client and marks c running in one message; 1006 undoes all of it.
        send(10005, "c", OtherActivity.class, c2);
        assertEquals(Collections.singleton("c"), mgr.getRunningAppId());
        send(1006, null, OtherActivity.class, c2);
        assertEquals(0, service.clientCallbacks.getRegisteredCallbackCount());
        assertFalse(service.classBinders.containsKey(OtherActivity.class));
        assertTrue(mgr.getRunningAppId().isEmpty());

        // the hub goes while a client holds its session: no death callback of that client reaches it later
        send(1000, null, OtherActivity.class, client());
        // onDestroy unregisters the callback still held, leaving a count of zero.
        service.onDestroy();
        assertEquals(0, service.clientCallbacks.getRegisteredCallbackCount());
    }

    @Test
    public void availableClassIsAFreeOneElseTheBusyOneWhoseActivityCloses() throws Exception {
        // With no activity running, the reply's APP_CLASS for app a is MultiProcessBaseActivity.
        assertEquals(MultiProcessBaseActivity.class, send(1007, "a", null, null).getSerializable("APP_CLASS"));

        MultiProcessBaseActivity a = startActivity(new Intent().putExtra("appid", "a"));
        // The only class is busy with a, so starting b finishes a, drops its appid extra and ends
        // its session in registry and hub, then starts the same class again carrying b.
        a.startApp(new Intent().putExtra("appid", "b"));
        assertTrue(a.isFinishing());
        assertFalse(a.getIntent().hasExtra("appid"));
        assertTrue(AppActivityMgr.getInstance(app).getRunningAppId().isEmpty());
        assertTrue(service.classBinders.isEmpty());
        Intent started = nextStarted();
        assertEquals(MultiProcessBaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("b", started.getStringExtra("appid"));
    }

    @Test
    public void startByMainSavesTheIntentForTheClassAndMoveToTopReorders() throws Exception {
        Bundle data = new Bundle();
        data.putInt("FLAG", 1008);
        // 1008 carries a whole intent, and the hub starts it from a non-activity context, hence
        // FLAG_ACTIVITY_NEW_TASK.
        data.putParcelable("intent", new Intent().putExtra("appid", "b"));
        server.onClientSendData2Server(data, null);
        Intent started = nextStarted();
        assertEquals(MultiProcessBaseActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // the class is created from a stale intent: the saved one wins, once
        MultiProcessBaseActivity b = startActivity(new Intent().putExtra("appid", "old"));
        assertEquals("b", b.mCurrentAppId);
        assertNull(AppActivityMgr.readData4Disk(app, MultiProcessBaseActivity.class.getName()));

        // 1010 with id b restarts b's activity with FLAG_ACTIVITY_REORDER_TO_FRONT.
        send(1010, "b", null, null);
        Intent front = nextStarted();
        assertEquals("b", front.getStringExtra("appid"));
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
    }

    @Test
    public void sdkShortcutNameMessage() {
        MultiProcessBaseActivity a = startActivity(new Intent().putExtra("appid", "a"));
        // getSDKShortCurActivityName returns the static activityNameSDK set here.
        ShortCutUtil.activityNameSDK = "io.dcloud.Main";
        assertEquals("io.dcloud.Main", a.getSDKShortCurActivityName());
    }

    @Test
    public void closeSplashMessageFinishesTheLauncherShowingTheSplash() throws Exception {
        // Reuses OpenStreamAppActivityTest's setup and launch to get a launcher showing the splash
        // for M1; tearDown in finally runs even when an assertion fails.
        OpenStreamAppActivityTest launcher = new OpenStreamAppActivityTest();
        launcher.setUp();
        try {
            OpenStreamAppActivity splash = launcher.launch(launcher.appIntent("M1"));
            assertEquals("M1", StreamAppManager.getInstance().splashAppId);
            assertFalse(splash.isFinishing());
            // 1014 needs no id or class; it finishes the launcher recorded as showing the splash.
            send(1014, null, null, null);
            assertTrue(splash.isFinishing());
        } finally {
            launcher.tearDown();
        }
    }
}
