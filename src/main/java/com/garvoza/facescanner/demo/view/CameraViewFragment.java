package com.garvoza.facescanner.demo.view;

import com.garvoza.facetrack.ui.FaceOverlapFragment;

/**
 * 人脸检测页使用的相机预览与人脸跟踪界面
 */
public class CameraViewFragment extends FaceOverlapFragment {
}
