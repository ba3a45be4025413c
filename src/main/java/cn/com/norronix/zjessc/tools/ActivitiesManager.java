/*
 * Offers one lazily created shared instance. Its finishActivity closes an activity only when it is
 * non-null and not already finishing, so repeated calls do no harm.
 */
package cn.com.norronix.zjessc.tools;

import android.app.Activity;

public class ActivitiesManager {

    public static ActivitiesManager mInstance;

    public static ActivitiesManager getInstance() {
        if (mInstance == null) {
            synchronized (ActivitiesManager.class) {
                if (mInstance == null) {
                    mInstance = new ActivitiesManager();
                }
            }
        }
        return mInstance;
    }

    public void finishActivity(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }
}
