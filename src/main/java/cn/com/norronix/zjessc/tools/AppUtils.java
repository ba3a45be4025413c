/*
 * Reads the host app's identity and the device's: package name and version come from the
 * PackageManager for the context in the SDK config, and the device id is the secure Android ID.
 * getAppInfo needs ZjEsscSDK.init to have run first, because it reads the context from the config.
 */
package cn.com.norronix.zjessc.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;

import cn.com.norronix.zjessc.ZjEsscSDK;

public class AppUtils {

    /**
     * The host app's package and version, or null when unknown.
     */
    public static AppInfo getAppInfo() {
        Context context = ZjEsscSDK.getConfig().context;
        try {
            // Flag 0 asks for no extra package details. If the package is not found, the error is
            // logged and null is returned, so callers must check for null.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return new AppInfo(pi.packageName, pi.versionName, pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.e(e);
            return null;
        }
    }

    /**
     * The id the server knows this device by.
     */
    public static String getRegistrationId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Plain holder for the three values copied from PackageInfo.
     */
    public static class AppInfo {
        public String packageName;
        public String versionName;
        public int versionCode;

        public AppInfo(String packageName, String versionName, int versionCode) {
            this.packageName = packageName;
            this.versionName = versionName;
            this.versionCode = versionCode;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getVersionName() {
            return versionName;
        }

        public int getVersionCode() {
            return versionCode;
        }
    }
}
