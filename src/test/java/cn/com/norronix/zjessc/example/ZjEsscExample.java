/*
 * Supplies helpers the other tests use: a launcher that hosts a fragment in a resumed activity,
 * and a callback that pumps the main looper until an answer arrives. It also has one test that
 * makes each server call in turn and then shows each screen. Calls run off the main thread and
 * deliver on the main looper, so every wait idles that looper in a loop. The server is stopped in
 * finally, so it also stops when a step throws.
 */
package cn.com.norronix.zjessc.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cn.com.norronix.zjessc.ZjEsscSDK;
import cn.com.norronix.zjessc.model.Area;
import cn.com.norronix.zjessc.model.ZjEsscConfig;
import cn.com.norronix.zjessc.tools.AsyncNetUtils;
import cn.com.norronix.zjessc.tools.ZjEsscException;
import cn.com.norronix.zjessc.ui.fragment.AreaSelectFragment;
import cn.com.norronix.zjessc.ui.fragment.HasOpenPrintFingerprintsFragment;
import cn.com.norronix.zjessc.ui.fragment.PrintFingerprintsFragment;

import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zjessc.server.ZjEsscServer;

/**
 * The social-security-card SDK's example: builds the config, inits the SDK, points
 * AsyncNetUtils.ENDPOINT at the server stand-in, makes each server call and shows each screen in
 * a plain host activity. Run it with: mvn -B test -Dtest=ZjEsscExample
 */
@RunWith(RobolectricTestRunner.class)
public class ZjEsscExample {

    /** A plain host activity for the SDK's screens. */
    public static class HostActivity extends FragmentActivity {
    }

    /**
     * setup drives the activity through create, start and resume, and commitNow adds the fragment
     * at once, so its views exist when this returns.
     */
    public static HostActivity show(Fragment fragment) {
        HostActivity host = Robolectric.buildActivity(HostActivity.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return host;
    }

    /** A server call's answer, awaited on the main looper (where AsyncNetUtils delivers it). */
    public static class Answer<T> implements AsyncNetUtils.Callback<T> {
        public boolean done;
        public T result;
        public String code;
        public ZjEsscException error;

        @Override
        public void onResult(T el) {
            // done is set last in each callback, so the result or error is already stored when
            // await sees it.
            result = el;
            done = true;
        }

        @Override
        public void onError(String code, ZjEsscException e) {
            this.code = code;
            error = e;
            done = true;
        }

        /**
         * Idles the main looper every 5 ms until a callback has run or 10 seconds pass. It returns
         * either way, so a timed-out answer has done false and null fields.
         */
        public Answer<T> await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 10000; !done && System.currentTimeMillis() < end; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }

        @Override
        public String toString() {
            // A successful Void call prints as "ok null".
            return error == null ? "ok " + result : "error " + code + " " + error.getMessage();
        }
    }

    /** Waits for the last call that AsyncNetUtils started (checkVersion has no callback). */
    public static void awaitLastCall() throws InterruptedException {
        // Joins the latest call's thread for up to 10 seconds, then idles the main looper so that
        // whatever it posted there runs.
        AsyncNetUtils.currentThread.join(10000);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run() throws Exception {
        ZjEsscSDK.init(ZjEsscConfig.newBuilder(RuntimeEnvironment.getApplication())
                .setDebug(true).setPlatform("example").build());
        ZjEsscServer server = new ZjEsscServer();
        // Assigned after init, because init picks ENDPOINT from the debug flag and would overwrite
        // an earlier value.
        AsyncNetUtils.ENDPOINT = server.start();
        // Two cards share the signature "sig-1" for one holder in two areas, so validSign returns
        // two areas and index 1 is the second one added.
        server.addCard("sig-1", "张三", "330100199001011234", "330100", "杭州市", "S001", "3", "-1");
        server.addCard("sig-1", "张三", "330100199001011234", "330200", "宁波市", "S002", "3", "1");
        try {
            Answer<Void> token = new Answer<>();
            AsyncNetUtils.getToken("张三", "330100199001011234", token);
            System.out.println("getToken: " + token.await() + ", token " + ZjEsscSDK.getConfig().token);

            // checkVersion takes no callback, so its completion is awaited by joining its thread.
            AsyncNetUtils.checkVersion();
            awaitLastCall();
            System.out.println("checkVersion: update message '" + ZjEsscSDK.getConfig().versionUpdateMsg + "'");

            Answer<ArrayList<Area>> areas = new Answer<>();
            AsyncNetUtils.validSign("/card/sign", "2", "sig-1", areas);
            System.out.println("validSign: " + areas.await().result.size() + " areas, " + areas.result.get(1).aab302);

            Answer<JSONObject> notify = new Answer<>();
            AsyncNetUtils.notifyOnResult("330100199001011234", "张三", "S002", "3", "330200", "20301231",
                    "330200", "20240101", "1", notify);
            System.out.println("notifyOnResult: " + notify.await());

            Answer<JSONObject> info = new Answer<>();
            AsyncNetUtils.fingerprintUserInfo("S002", info);
            System.out.println("fingerprintUserInfo: " + info.await());

            Bundle args = new Bundle();
            // The areas from validSign feed the area screen directly.
            args.putParcelableArrayList("data", areas.result);
            AreaSelectFragment areaSelect = new AreaSelectFragment();
            areaSelect.setArguments(args);
            show(areaSelect);
            System.out.println("area screen: " + areaSelect.promptTv.getText() + ", " + areaSelect.areaLl.getChildCount() + " rows");
            PrintFingerprintsFragment print = new PrintFingerprintsFragment();
            show(print);
            System.out.println("fingerprint screen: " + print.btnAgreement.getText() + " / " + print.submitBtn.getText());
            HasOpenPrintFingerprintsFragment opened = new HasOpenPrintFingerprintsFragment();
            show(opened);
            System.out.println("fingerprint-opened screen: " + opened.titleTv.getText() + " / " + opened.submitBtn.getText());
        } finally {
            server.stop();
        }
    }
}
