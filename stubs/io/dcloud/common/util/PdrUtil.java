package io.dcloud.common.util;

/**
 * Stand-in for the hybrid-app runtime's PdrUtil (the runtime is a whole engine and is not rebuilt).
 */
public class PdrUtil {
    public static boolean isEmpty(Object o) {
        return o == null || o.toString().length() == 0;
    }

    public static boolean isEquals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
