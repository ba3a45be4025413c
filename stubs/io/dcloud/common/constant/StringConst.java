package io.dcloud.common.constant;

/**
 * Stand-in for the hybrid-app runtime's StringConst (the runtime is a whole engine and is not rebuilt).
 * The statistics service's address is a setting, the system property "streamapp.service.url",
 * which points at this machine.
 */
public class StringConst {
    public static String STREAMAPP_KEY_BASESERVICEURL() {
        return System.getProperty("streamapp.service.url", "http://127.0.0.1:13130/");
    }
}
