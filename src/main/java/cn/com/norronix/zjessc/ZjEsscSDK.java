package cn.com.norronix.zjessc;

import android.os.Build;
import android.os.CancellationSignal;

import cn.com.norronix.zjessc.eventbus.WjEventBus;
import cn.com.norronix.zjessc.fingerprintcompat.BiometricPromptApi28;
import cn.com.norronix.zjessc.fingerprintcompat.SimpleFingerCheckCallback;
import cn.com.norronix.zjessc.model.ZjEsscConfig;
import cn.com.norronix.zjessc.tools.AsyncNetUtils;
import cn.com.norronix.zjessc.tools.SDKTools;
import cn.com.norronix.zjessc.tools.SimpleStore;

/**
 * The SDK's entry: init with the config built by {@link ZjEsscConfig#newBuilder}; the screens
 * and the server calls read it from here. Results reach the caller on {@link WjEventBus}.
 */
public class ZjEsscSDK {

    public static final String FINGERPRINT_KEY = "ZJ_ESSC_FINGERPRINT";

    public static ZjEsscConfig config;
    public static SimpleStore store;

    public static void init(ZjEsscConfig zjEsscConfig) {
        config = zjEsscConfig;
        store = new SimpleStore(config.context);
        AsyncNetUtils.setDebug(config.debug);
    }

    public static ZjEsscConfig getConfig() {
        return config;
    }

    public static SimpleStore simpleStore() {
        return store;
    }

    /**
     * Verifies the device's fingerprint; on success "fingerprint opened" is kept in the store.
     * Posts "openfingerprint" with true or false.
     */
    public static void openfingerprintVerification() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            SDKTools.alert(config.context, "当前系统不支持指纹验证");
            WjEventBus.getInit().post("openfingerprint", false);
            return;
        }
        new BiometricPromptApi28(config.context, new SimpleFingerCheckCallback() {
            @Override
            public void onSucceeded() {
                store.set(true, FINGERPRINT_KEY, "1");
                WjEventBus.getInit().post("openfingerprint", true);
            }

            @Override
            public void onCancel() {
                WjEventBus.getInit().post("openfingerprint", false);
            }
        }).authenticate(new CancellationSignal());
    }

    /**
     * Clears "fingerprint opened" and posts "closefingerprint".
     */
    public static void closefingerprint() {
        store.set(true, FINGERPRINT_KEY, "");
        WjEventBus.getInit().post("closefingerprint", true);
    }
}
