package cn.com.norronix.zjessc.callback;

import android.content.Context;

/**
 * Shows the SDK's messages; {@link cn.com.norronix.zjessc.tools.DefaultToastLoader} by default.
 */
public interface ToastLoader {
    void alert(Context context, String title, String msg);
}
