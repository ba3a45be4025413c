/*
 * Drives MultiProcessBaseActivity under Robolectric against a new MultiProcessService hub that the
 * app binds to, checking the activity's effect on the hub and the shared AppActivityMgr registry.
 * The tests cover the app session from setup to destroy, the back-key guide dialog and its
 * shortcut checkbox, the app's shortcut quit setting, recorded dialogs and the side bar. The
 * __app_is_first_start__ extra set by firstStart is what makes a back press ask first. When
 * ShadowDialog.getLatestDialog stays the same object, that shows no new dialog appeared.
 */
package io.dcloud.multiprocess.activity;

import static io.dcloud.multiprocess.service.MultiProcessServiceTest.startActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import io.dcloud.EntryProxy;
import io.dcloud.H5E20CCC5.R;
import io.dcloud.common.util.ShortCutUtil;
import io.dcloud.multiprocess.AppActivityMgr;
import io.dcloud.multiprocess.service.MultiProcessService;
import io.dcloud.multiprocess.service.MultiProcessServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MultiProcessBaseActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MultiProcessService service;

    @Before
    public void setUp() throws Exception {
        // startHub clears the registry singleton and wires bindService to a new hub, so running
        // ids and classBinders do not carry between tests.
        service = MultiProcessServiceTest.startHub();
    }

    private Intent firstStart(String appId) {
        return new Intent().putExtra("appid", appId).putExtra("__app_is_first_start__", true);
    }

    @Test
    public void startsItsAppSessionIgnoresOtherAppsAndEndsTheSession() {
        ActivityController<MultiProcessBaseActivity> controller = Robolectric.buildActivity(
                MultiProcessBaseActivity.class, new Intent(app, MultiProcessBaseActivity.class).putExtra("appid", "a"))
                .setup();
        MultiProcessBaseActivity activity = controller.get();
        // mServer is set once setup has bound the activity to the hub.
        assertNotNull(activity.mServer);
        assertEquals("a", activity.mApp.obtainAppId());
        assertTrue(AppActivityMgr.getInstance(app).getRunningAppId().contains("a"));
        // Starting the app this activity already runs relaunches the same class, and extras of the
        // new intent such as k=v are carried over.
        activity.startApp(new Intent().putExtra("appid", "a").putExtra("k", "v"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MultiProcessBaseActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("v", started.getStringExtra("k"));

        // A new intent for app b leaves the activity on app a; neither its intent nor its app
        // changes.
        controller.newIntent(new Intent(app, MultiProcessBaseActivity.class).putExtra("appid", "b"));
        assertEquals("a", activity.getIntent().getStringExtra("appid"));
        assertEquals("a", activity.mApp.obtainAppId());

        // Destroy must end the session in the registry and in the hub's class-to-client map.
        controller.destroy();
        assertTrue(AppActivityMgr.getInstance(app).getRunningAppId().isEmpty());
        assertTrue(service.classBinders.isEmpty());
    }

    @Test
    public void backOnFirstStartAsksOnceThenQuits() {
        MultiProcessBaseActivity activity = startActivity(firstStart("a"));
        // On a first start, back shows the guide dialog titled with the app's name, which equals
        // the app id here, and does not finish.
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView title = dialog.findViewById(R.id.streamapp_back_guide_title);
        assertEquals("是否退出\"a\"", title.getText().toString());
        assertFalse(activity.isFinishing());

        // Cancel dismisses the guide, and the next back shows no new dialog and finishes, so it
        // asks only once.
        dialog.findViewById(R.id.streamapp_back_guide_cancel).performClick();
        assertFalse(dialog.isShowing());
        activity.onBackPressed();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guideSureWithShortcutCheckedPinsItAndQuits() {
        MultiProcessBaseActivity activity = startActivity(firstStart("a"));
        activity.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.streamapp_back_guide_checkbox)).setChecked(true);
        dialog.findViewById(R.id.streamapp_back_guide_sure).performClick();
        assertTrue(ShortCutUtil.hasShortcut(app, "a"));
        assertTrue(activity.isFinishing());

        // a shortcut is there: the next first start quits without asking
        MultiProcessBaseActivity again = startActivity(firstStart("a"));
        // A shortcut now exists for a, so on this first start back shows no dialog and finishes.
        again.onBackPressed();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(again.isFinishing());
    }

    @Test
    public void queryAsksOnAnyBackWhileNoneNeverAsks() {
        MultiProcessBaseActivity asks = startActivity(new Intent().putExtra("appid", "a"));
        ((EntryProxy.WebApp) asks.mApp).mShortcutQuit = "query";
        // With query the guide shows on a plain back, not only on a first start.
        asks.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(asks.isFinishing());

        MultiProcessBaseActivity none = startActivity(firstStart("b"));
        ((EntryProxy.WebApp) none.mApp).mShortcutQuit = "none";
        // With none, back finishes even on a first start.
        none.onBackPressed();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(none.isFinishing());

        // no app started yet: back quits
        MultiProcessBaseActivity noApp = startActivity(new Intent());
        // With no appid extra no app runs, so back finishes at once.
        noApp.onBackPressed();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(noApp.isFinishing());
    }

    @Test
    public void recordedDialogsCloseWithTheActivityUnlessRemoved() {
        ActivityController<MultiProcessBaseActivity> controller = Robolectric.buildActivity(
                MultiProcessBaseActivity.class, new Intent(app, MultiProcessBaseActivity.class).putExtra("appid", "a"))
                .setup();
        MultiProcessBaseActivity activity = controller.get();
        Dialog kept = new AlertDialog.Builder(activity).create();
        Dialog removed = new AlertDialog.Builder(activity).create();
        activity.recordDialog(kept);
        activity.recordDialog(removed);
        kept.show();
        removed.show();
        // Destroy dismisses only dialogs still recorded; the removed one stays showing.
        activity.removeFromRecord(removed);
        controller.destroy();
        assertFalse(kept.isShowing());
        assertTrue(removed.isShowing());
    }

    @Test
    public void sideBarComesWithTheFirstPageAndClosesAfterItsMenu() {
        MultiProcessBaseActivity activity = startActivity(new Intent().putExtra("appid", "a"));
        // The side bar already exists by the end of setup.
        assertNotNull(activity.mSideBar);
        // sideBarShowMenu opens it and closeSideBar shuts it again.
        activity.sideBarShowMenu("left", null, null, null);
        assertTrue(activity.mSideBar.isOpen());
        activity.closeSideBar();
        assertFalse(activity.mSideBar.isOpen());
    }
}
