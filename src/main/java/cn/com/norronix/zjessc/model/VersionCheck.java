/*
 * Caches the last version-check result in the SDK simple store under KEY. needCheck asks for a
 * fresh check when the stored versionCode is not "2.0.6" or the entry is over six hours old.
 */
package cn.com.norronix.zjessc.model;

import cn.com.norronix.zjessc.ZjEsscSDK;

public class VersionCheck {

    public static final String KEY = "ZJ_ESSC_VERSION";
    public long timestamp;

    public boolean needVersionUpdate;

    public String versionUpdateMsg;
    public String versionCode;

    public VersionCheck() {
    }

    public VersionCheck(boolean needVersionUpdate, String versionUpdateMsg) {
        timestamp = System.currentTimeMillis();
        this.needVersionUpdate = needVersionUpdate;
        this.versionUpdateMsg = versionUpdateMsg;
        this.versionCode = "2.0.6";

    }

    public void save() {
        ZjEsscSDK.simpleStore().set(true, KEY, this);
    }

    public boolean needCheck() {
        // 6 * 3600 * 1000 is 21,600,000 ms; a no-arg instance has a null versionCode and timestamp
        // 0, so it always needs a check.
        return !"2.0.6".equals(versionCode) || System.currentTimeMillis() - timestamp > 6 * 3600 * 1000;
    }

    public static VersionCheck get() {
        return ZjEsscSDK.simpleStore().getObject(VersionCheck.class, KEY);
    }

    public void clear() {
        // Overwrites the stored entry with an empty string instead of removing it.
        ZjEsscSDK.simpleStore().set(true, KEY, "");
    }
}
