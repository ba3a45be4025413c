/*
 * Static wrappers that return the device maker, the model and the API level from android.os.Build.
 */
package cn.com.norronix.zjessc.tools;

import android.os.Build;

public class DeviceUtils {

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static int getSDKVersion() {
        return Build.VERSION.SDK_INT;
    }
}
