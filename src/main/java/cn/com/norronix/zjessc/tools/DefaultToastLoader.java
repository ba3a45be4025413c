/*
 * Shows SDK alerts as a long Android toast, through one lazily created shared instance.
 */
package cn.com.norronix.zjessc.tools;

import android.content.Context;
import android.widget.Toast;

import cn.com.norronix.zjessc.callback.ToastLoader;

public class DefaultToastLoader implements ToastLoader {

    public static DefaultToastLoader mInstance;

    /**
     * The first call creates the instance; later calls return the same one.
     */
    public static DefaultToastLoader getInstance() {
        if (mInstance == null) {
            synchronized (DefaultToastLoader.class) {
                if (mInstance == null) {
                    mInstance = new DefaultToastLoader();
                }
            }
        }
        return mInstance;
    }

    @Override
    public void alert(Context context, String title, String msg) {
        // The title is ignored; only msg is shown.
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }
}
