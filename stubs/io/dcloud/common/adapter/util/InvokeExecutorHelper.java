package io.dcloud.common.adapter.util;

/**
 * Stand-in for the hybrid-app runtime's InvokeExecutorHelper (the runtime is a whole engine and is not rebuilt):
 * its helpers call optional SDKs by reflection; the push SDK is not part of this app, so a call does nothing.
 */
public class InvokeExecutorHelper {
    public static class QHPushHelper {
        public static Object invoke(String method, Class[] types, Object... args) {
            return null;
        }

        public static Object invoke(String method, Object... args) {
            return null;
        }
    }
}
