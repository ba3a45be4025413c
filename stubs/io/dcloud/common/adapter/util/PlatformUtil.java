package io.dcloud.common.adapter.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * Stand-in for the hybrid-app runtime's PlatformUtil (the runtime is a whole engine and is not rebuilt):
 * calls by reflection, and the runtime's WebView settings, which this stand-in does not keep.
 */
public class PlatformUtil {
    public static void disableWebViewMultiProcess(Context context) {
    }

    /** calls the public method without parameters on obj */
    public static Object invokeMethod(String className, String methodName, Object obj) {
        return invokeMethod(className, methodName, obj, new Class[0], new Object[0]);
    }

    /** calls the public method of the class on obj (null for a static method); null when it can't be called */
    public static Object invokeMethod(String className, String methodName, Object obj, Class[] types, Object[] args) {
        try {
            Method method = Class.forName(className).getMethod(methodName, types);
            return method.invoke(obj, args);
        } catch (Exception e) {
            Logger.d("PlatformUtil", "invokeMethod " + className + "." + methodName + ": " + e);
            return null;
        }
    }
}
