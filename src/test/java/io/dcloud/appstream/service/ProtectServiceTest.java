/*
 * Tests the service's binder in a Robolectric sandbox, both directly and through a Proxy that
 * marshals each call over the binder. It puts apps into the static BaseInfo running list and
 * last-run app, then reads getInfo as JSON. It also calls startStreamApp and checks which activity
 * starts and which extras come out of its query-style argument.
 */
package io.dcloud.appstream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.common.util.BaseInfo;

@RunWith(RobolectricTestRunner.class)
public class ProtectServiceTest {
    @Test
    public void binderAnswersLocallyAndThroughProxy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent(app, ProtectService.class);
        IBinder binder = Robolectric.buildService(ProtectService.class, bind).create().get().onBind(bind);
        IService local = IService.Stub.asInterface(binder);
        // asInterface hands back the binder itself when it lives in this process, so the explicit
        // Proxy on the next line is what exercises the parcel path.
        assertSame(binder, local);
        IService proxy = new IService.Stub.Proxy(binder);

        BaseInfo.sRunningApp.add("P0");
        BaseInfo.sRunningApp.add("P1");
        // The static running list holds P0 and P1, with P1 as last run, so P1 must be the active
        // entry and only P0 unactive.
        BaseInfo.sLastRunApp = "P1";
        JSONObject info = new JSONObject(proxy.getInfo());
        // Proxy and local calls must yield the same JSON text.
        assertEquals(info.toString(), local.getInfo());
        assertEquals(app.getPackageName(), info.getString("pname"));
        assertEquals("P1", info.getJSONObject("active").getString("appid"));
        assertTrue(info.getJSONArray("unactive").toString().contains("\"P0\""));
        assertFalse(info.getJSONArray("unactive").toString().contains("\"P1\""));

        // The last argument is split on ampersands: extras=x becomes __extras__, __am=t becomes
        // boolean true, __adurl is percent-decoded into __first_web_url__, and launcher=push
        // becomes __launcher__.
        proxy.startStreamApp("P2", "Two", "extras=x&__sc=auto&__am=t&__adurl=http%3A%2F%2F127.0.0.1%2Fa&launcher=push");
        Intent start = shadowOf(app).getNextStartedActivity();
        assertEquals("io.dcloud.appstream.StreamAppMainActivity", start.getComponent().getClassName());
        assertEquals("P2", start.getStringExtra("appid"));
        assertEquals("Two", start.getStringExtra("__name__"));
        assertEquals("x", start.getStringExtra("__extras__"));
        assertEquals("auto", start.getStringExtra("__sc"));
        assertTrue(start.getBooleanExtra("__am", false));
        assertEquals("http://127.0.0.1/a", start.getStringExtra("__first_web_url__"));
        assertEquals("push", start.getStringExtra("__launcher__"));
        // With no name and no arguments there is no launcher key, so __launcher__ falls back to
        // scheme.
        local.startStreamApp("P3", null, null);
        assertEquals("scheme", shadowOf(app).getNextStartedActivity().getStringExtra("__launcher__"));
    }
}
