/*
 * Starts DaemonService under Robolectric and talks to the HTTP control server it opens on
 * 127.0.0.1. action=start launches an app through an activity intent, and action=info reports the
 * package name with the active and inactive apps. action=close, like onDestroy, stops the server,
 * so later requests fail with IOException. The socket opens asynchronously, so each test polls
 * serverSocket before reading the port.
 */
package io.dcloud.appstream.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import io.dcloud.appstream.OpenStreamAppActivity;
import io.dcloud.multiprocess.AppActivityMgr;

@RunWith(RobolectricTestRunner.class)
public class DaemonServiceTest {
    /**
     * A plain GET with the query on the root path. It reads the whole body as UTF-8 and
     * disconnects even when the request throws, so a refused connection reaches the caller as
     * IOException.
     */
    private static String get(int port, String query) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?" + query).openConnection();
        try {
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                out.write(b);
            }
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    @Test
    public void localhostControlStartsAnswersInfoAndCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // the launch below reports its start to the statistics service: one on this machine
        HttpServer stats = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        stats.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        stats.start();
        System.setProperty("streamapp.service.url", "http://127.0.0.1:" + stats.getAddress().getPort() + "/");
        DaemonService service = Robolectric.buildService(DaemonService.class).create().startCommand(0, 1).get();
        // Waits at most 100 x 50 ms, five seconds, for the socket to open. The port is read only
        // after that.
        for (int i = 0; i < 100 && service.serverSocket == null; i++) {
            Thread.sleep(50);
        }
        int port = service.port;

        // Without appid the service answers ret 1 with the reason instead of starting anything.
        assertEquals("{\"ret\":\"1\",\"des\":\"no appid\"}", get(port, "action=start"));
        assertEquals("{\"ret\":\"0\",\"des\":\"OK\"}", get(port, "action=start&appid=H1&extras=e1&__am=f&launcher=push"));
        Intent start = null;
        // The start can be recorded after the reply arrives, so it is polled with the same
        // five-second bound.
        for (int i = 0; i < 100 && (start = shadowOf(app).getNextStartedActivity()) == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("io.dcloud.appstream.StreamAppMainActivity", start.getComponent().getClassName());
        // Query parameters become extras: appid as is, extras as __extras__, launcher as
        // __launcher__.
        assertEquals("H1", start.getStringExtra("appid"));
        assertEquals("e1", start.getStringExtra("__extras__"));
        // getBooleanExtra defaults to true here, so false shows that __am=f became a false extra.
        assertFalse(start.getBooleanExtra("__am", true));
        assertEquals("push", start.getStringExtra("__launcher__"));

        // the launcher (the alias's target) runs the app; the status shows it
        Robolectric.buildActivity(OpenStreamAppActivity.class, start.setClass(app, OpenStreamAppActivity.class)).setup();
        // and an app that the multi-process hub runs
        AppActivityMgr.getInstance(app).addClass2Running(new String[]{"H0"}, DaemonServiceTest.class);
        JSONObject info = new JSONObject(get(port, "action=info"));
        // Removed right after the query so the registration does not outlive this test.
        AppActivityMgr.getInstance(app).removeClass4Running(DaemonServiceTest.class);
        assertEquals(0, info.getInt("ret"));
        assertEquals(app.getPackageName(), info.getString("pname"));
        assertEquals("H1", info.getJSONObject("active").getString("appid"));
        // Inactive apps are listed as objects holding only the appid.
        assertTrue(info.getJSONArray("unactive").toString().contains("{\"appid\":\"H0\"}"));

        assertEquals("{\"ret\":\"0\",\"des\":\"OK\"}", get(port, "action=close"));
        // Any answer after close fails the test, while a refused connection lands in the
        // IOException catch.
        try {
            get(port, "action=info");
            fail("still serving after action=close");
        } catch (IOException expected) {
        }
        System.clearProperty("streamapp.service.url");
        stats.stop(0);
    }

    @Test
    public void destroyStopsServing() throws Exception {
        DaemonService service = Robolectric.buildService(DaemonService.class).create().startCommand(0, 1).get();
        for (int i = 0; i < 100 && service.serverSocket == null; i++) {
            Thread.sleep(50);
        }
        int port = service.port;
        // Called directly. The 300 ms pause leaves time for the socket to close before the
        // request.
        service.onDestroy();
        Thread.sleep(300);
        try {
            get(port, "action=info");
            fail("still serving after onDestroy");
        } catch (IOException expected) {
        }
    }
}
