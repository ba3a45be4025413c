package io.dcloud.common.DHInterface;

import android.app.Activity;

/**
 * Stand-in for the hybrid-app runtime's IApp (the runtime is a whole engine and is not rebuilt):
 * a web app that the runtime runs in an activity, with only the members this project's code calls.
 */
public interface IApp {
    String obtainAppId();

    String obtainAppName();

    /** when to offer a desktop shortcut as the app quits: "query", "queryOnce", "none", or empty when unset */
    String shortcutQuit();

    Activity getActivity();

    IWebAppRootView obtainWebAppRootView();

    void unRegisterReceiver();
}
