package com.garvoza.facetrack;

/**
 * 人脸跟踪调试开关
 */
public class FaceConfig {
    /** 为true时保存上传图片和活体图片到本地 */
    public static final boolean DEBUG = false;
    /** 界面调试信息开关 */
    public static volatile boolean debugEnabled = false;
}
