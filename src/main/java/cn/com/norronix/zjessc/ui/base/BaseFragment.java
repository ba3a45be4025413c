/*
 * Shared base fragment: back presses finish the host activity via ActivitiesManager, and a
 * detached fragment counts as destroyed.
 */
package cn.com.norronix.zjessc.ui.base;

import androidx.fragment.app.Fragment;

import cn.com.norronix.zjessc.tools.ActivitiesManager;

public class BaseFragment extends Fragment {
    public boolean onBackPressed() {
        ActivitiesManager.getInstance().finishActivity(getActivity());
        return true;
    }

    public boolean isDestroyed() {
        return getActivity() == null || getActivity().isDestroyed();
    }
}
