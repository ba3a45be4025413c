package io.dcloud.common.constant;

/**
 * Stand-in for the hybrid-app runtime's AbsoluteConst (the runtime is a whole engine and is not rebuilt).
 */
public class AbsoluteConst {
    /** the stream apps' folder under the runtime's root (DeviceInfo.sBaseFsRootPath) */
    public static final String STREAMAPP_KEY_ROOTPATH = "apps/";
}
