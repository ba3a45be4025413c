package io.dcloud.common.core.ui;

import io.dcloud.common.DHInterface.IWebAppRootView;
import io.dcloud.common.adapter.ui.AdaContainerFrameItem;

/**
 * Stand-in for the hybrid-app runtime's DHAppRootView (the runtime is a whole engine and is not rebuilt):
 * a web app's root view, which knows whether the app's first page is shown.
 * MultiProcessBaseActivity calls currentWebViewIsLaunch() by reflection.
 */
public class DHAppRootView extends AdaContainerFrameItem implements IWebAppRootView {
    public boolean mWebViewLaunched = false;

    public boolean currentWebViewIsLaunch() {
        return mWebViewLaunched;
    }
}
