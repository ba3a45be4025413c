/*
 * Tests the SDK's networking against a local server that is started before each test and stopped
 * after it. The server is seeded with three cards: two for one signature in two areas, and one
 * alone under another signature. The tests cover each call's result, how error replies turn into
 * codes, the six-hour cache of the version check, and how init and setDev choose the endpoint and
 * server path.
 */
package cn.com.norronix.zjessc.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.com.norronix.zjessc.ZjEsscSDK;
import cn.com.norronix.zjessc.example.ZjEsscExample;
import cn.com.norronix.zjessc.example.ZjEsscExample.Answer;
import cn.com.norronix.zjessc.model.Area;
import cn.com.norronix.zjessc.model.VersionCheck;
import cn.com.norronix.zjessc.model.ZjEsscConfig;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import zjessc.server.ZjEsscServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncNetUtilsTest {

    private static final String ID_CARD = "330100199001011234";
    private final ZjEsscServer server = new ZjEsscServer();

    @Before
    public void setUp() throws Exception {
        ZjEsscSDK.init(ZjEsscConfig.newBuilder(RuntimeEnvironment.getApplication()).setPlatform("t").build());
        // Set after init, because init picks ENDPOINT itself, as the last test shows.
        AsyncNetUtils.ENDPOINT = server.start();
        server.addCard("sig", "张三", ID_CARD, "330100", "杭州市", "S1", "3", "-1");
        server.addCard("sig", "张三", ID_CARD, "330200", "宁波市", "S2", "3", "1");
        server.addCard("one", "李四", "330100199202022345", "330100", "杭州市", "S3", "3", "-1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void getToken() throws InterruptedException {
        Answer<Void> token = new Answer<>();
        AsyncNetUtils.getToken("张三", ID_CARD, token);
        // Fails the test if no token came back, so the signature checks that follow run with a
        // token the server issued.
        assertNull(token.await().error);
    }

    private static Answer<ArrayList<Area>> validSign(String signature) throws InterruptedException {
        Answer<ArrayList<Area>> areas = new Answer<>();
        AsyncNetUtils.validSign("/card", "2", signature, areas);
        return areas.await();
    }

    private void checkVersion() throws InterruptedException {
        AsyncNetUtils.checkVersion();
        ZjEsscExample.awaitLastCall();
    }

    @Test
    public void serverCallsGiveTheirResults() throws Exception {
        // at startup the version check goes out while the token request still runs: the token still comes
        Answer<Void> token = new Answer<>();
        AsyncNetUtils.getToken("张三", ID_CARD, token);
        AsyncNetUtils.checkVersion();
        assertNull(token.await().error);
        // The stored token must be one the server actually issued, and a ticket must also have
        // been stored.
        assertTrue(server.tokens.contains(ZjEsscSDK.getConfig().token));
        assertTrue(ZjEsscSDK.getConfig().ticket.length() > 0);

        Answer<ArrayList<Area>> areas = validSign("sig");
        // Only the two cards under "sig" come back, in the order they were added.
        assertEquals(2, areas.result.size());
        assertEquals("宁波市", areas.result.get(1).aab302);
        assertEquals("sig.S2", areas.result.get(1).signInfo);

        Answer<JSONObject> notify = new Answer<>();
        AsyncNetUtils.notifyOnResult(ID_CARD, "张三", "S2", "3", "330200", "20301231", "330200", "20240101", "1", notify);
        assertEquals("S2", notify.await().result.getJSONObject("body").getString("signSeq"));

        Answer<JSONObject> info = new Answer<>();
        AsyncNetUtils.fingerprintUserInfo("S2", info);
        JSONObject user = info.await().result.getJSONObject("body");
        assertEquals("张三", user.getString("name"));
        assertEquals("1", user.getString("actionType"));
    }

    @Test
    public void errorsGiveTheirCodes() throws Exception {
        getToken();
        Answer<ArrayList<Area>> refused = validSign("unknown");
        // An unknown signature comes back as code -1, with the server's message as the exception
        // text.
        assertEquals("-1", refused.code);
        assertEquals("签名校验失败", refused.error.getMessage());
        Answer<ArrayList<Area>> single = validSign("one");
        // A signature with a single card completes without an area list: done is true and result
        // is null.
        assertTrue(single.done);
        assertNull(single.result);

        Answer<JSONObject> missing = new Answer<>();
        // A path the server does not serve is reported as code 500.
        AsyncNetUtils.post(AsyncNetUtils.ENDPOINT + AsyncNetUtils.SERVER_NAME + "comm/none", "{}", missing);
        assertEquals("500", missing.await().code);

        // A token the server never issued gives code 401, and the stored token is then cleared.
        ZjEsscSDK.getConfig().token = "not-issued";
        Answer<ArrayList<Area>> expired = validSign("sig");
        assertEquals("401", expired.code);
        assertNull(ZjEsscSDK.getConfig().token);
    }

    @Test
    public void checkVersionIsCachedForSixHoursAndKeepsTheUpdateAnswer() throws Exception {
        checkVersion();
        server.latestVersion = "2.1.0";
        checkVersion();
        // The second check within six hours is served from the cache: the server logs one request,
        // and the new latest version is not yet seen.
        assertEquals(Collections.singletonList("comm/validVesion"), server.received);
        assertEquals("", ZjEsscSDK.getConfig().versionUpdateMsg);

        VersionCheck cached = VersionCheck.get();
        // Ages the cached entry by 21,600,001 ms, one past six hours, so the next check must go to
        // the server.
        cached.timestamp -= 6 * 3600 * 1000 + 1;
        cached.save();
        checkVersion();
        assertEquals(2, server.received.size());
        // A newer latest version only yields an update message, and needVersionUpdate stays false.
        assertFalse(ZjEsscSDK.getConfig().needVersionUpdate);
        assertEquals("有新版本2.1.0可用", VersionCheck.get().versionUpdateMsg);

        server.minVersion = "2.1.0";
        VersionCheck.get().clear();
        // Raising the minimum version and clearing the cache forces a third request, which sets
        // needVersionUpdate both in the config and in the saved check.
        checkVersion();
        assertEquals(3, server.received.size());
        assertTrue(ZjEsscSDK.getConfig().needVersionUpdate);
        assertTrue(VersionCheck.get().needVersionUpdate);
    }

    @Test
    public void configChoosesServerAndShowsTheVersionAlert() {
        ZjEsscSDK.init(ZjEsscConfig.newBuilder(RuntimeEnvironment.getApplication()).setDebug(false).setPlatform("ch").build());
        // Debug false selects the release endpoint and debug true the debug one; setDev(true) then
        // gives "sdk/" for release and "sdk_dev/" for debug.
        assertEquals(AsyncNetUtils.ENDPOINT_RELEASE, AsyncNetUtils.ENDPOINT);
        AsyncNetUtils.setDev(true);
        assertEquals("sdk/", AsyncNetUtils.SERVER_NAME);

        ZjEsscConfig config = ZjEsscConfig.newBuilder(RuntimeEnvironment.getApplication()).setDebug(true).setPlatform("ch").build();
        ZjEsscSDK.init(config);
        assertEquals(AsyncNetUtils.ENDPOINT_DEBUG, AsyncNetUtils.ENDPOINT);
        AsyncNetUtils.setDev(true);
        assertEquals("sdk_dev/", AsyncNetUtils.SERVER_NAME);
        // Resets the static dev setting so it does not carry into other tests.
        AsyncNetUtils.setDev(false);

        config.versionUpdateMsg = "请升级";
        // With a message but no required update, showVersion toasts the message and returns false;
        // once needVersionUpdate is set, it returns true.
        assertFalse(config.showVersion());
        assertEquals("请升级", ShadowToast.getTextOfLatestToast());
        config.needVersionUpdate = true;
        assertTrue(config.showVersion());
    }
}
