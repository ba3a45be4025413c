package cn.com.norronix.zjessc.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONObject;

/**
 * The SDK's store in the app's preferences: strings as they are, other objects as JSON of their
 * public fields.
 */
public class SimpleStore {

    public SharedPreferences sp;

    public SimpleStore(Context context) {
        sp = context.getSharedPreferences("zj_essc_store", Context.MODE_PRIVATE);
    }

    /**
     * @param commit true writes at once, false in the background
     */
    public void set(boolean commit, String key, Object value) {
        String text;
        if (value instanceof String) {
            text = (String) value;
        } else {
            JSONObject jo = new JSONObject();
            try {
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) jo.put(field.getName(), field.get(value));
                }
            } catch (Exception e) {
                LogUtils.e(e);
            }
            text = jo.toString();
        }
        SharedPreferences.Editor editor = sp.edit().putString(key, text);
        if (commit) {
            editor.commit();
        } else {
            editor.apply();
        }
    }

    /**
     * The stored object, or a new one (no-argument constructor) when nothing or "" is stored.
     */
    public <T> T getObject(Class<T> clazz, String key) {
        String text = sp.getString(key, "");
        try {
            T obj = clazz.getDeclaredConstructor().newInstance();
            if (TextUtils.isEmpty(text)) return obj;
            JSONObject jo = new JSONObject(text);
            for (Field field : clazz.getFields()) {
                String name = field.getName();
                if (Modifier.isStatic(field.getModifiers()) || !jo.has(name)) continue;
                Class<?> type = field.getType();
                field.set(obj, type == long.class ? jo.getLong(name) : type == boolean.class ? jo.getBoolean(name) : jo.get(name));
            }
            return obj;
        } catch (Exception e) {
            LogUtils.e(e);
            return null;
        }
    }
}
