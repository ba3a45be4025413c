package io.dcloud.common.DHInterface;

/**
 * Stand-in for the hybrid-app runtime's IWebAppRootView (the runtime is a whole engine and is not rebuilt):
 * the root view of a running web app.
 */
public interface IWebAppRootView {
}
