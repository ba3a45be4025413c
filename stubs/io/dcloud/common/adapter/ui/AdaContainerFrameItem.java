package io.dcloud.common.adapter.ui;

/**
 * Stand-in for the hybrid-app runtime's AdaContainerFrameItem (the runtime is a whole engine and is not rebuilt):
 * the base of the runtime's view containers.
 */
public class AdaContainerFrameItem {
}
