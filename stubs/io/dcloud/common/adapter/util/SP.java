package io.dcloud.common.adapter.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the hybrid-app runtime's SP (the runtime is a whole engine and is not rebuilt):
 * named bundles of strings in the app's SharedPreferences.
 */
public class SP {
    public static SharedPreferences getOrCreateBundle(String name) {
        return AndroidResources.mApplicationContext.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getBundleData(String bundle, String key) {
        return getOrCreateBundle(bundle).getString(key, null);
    }

    public static void setBundleData(String bundle, String key, String value) {
        getOrCreateBundle(bundle).edit().putString(key, value).apply();
    }

    public static void removeBundleData(String bundle, String key) {
        getOrCreateBundle(bundle).edit().remove(key).apply();
    }
}
