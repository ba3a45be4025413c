package io.dcloud.common.DHInterface;

/**
 * Stand-in for the hybrid-app runtime's IWebview (the runtime is a whole engine and is not rebuilt):
 * a web view of a running web app; this project's code only hands it on.
 */
public interface IWebview {
}
