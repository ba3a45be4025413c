/*
 * Hosts a legacy android.hardware.Camera preview under a transparent overlay SurfaceView for
 * face-tracking drawings, and keeps the camera, display rotation and coordinate matrices in step.
 * The camera opens when the preview surface appears (SurfaceView callback, or TextureView listener
 * when useTextureView returns true), is configured and started by initCamera, and is released on
 * pause or surface loss. Each surface size change reruns initCamera and recomputes
 * degree2Correctly, swapHVOfAlgorithm and the two scale matrices. An orientation sensor listener
 * debounces device turns through the main-thread handler and replays surfaceChanged once the
 * display rotation agrees. Subclasses adjust behaviour through overridable hooks such as
 * onCameraOpen, modifyCameraParameters, getPreviewSizeStrong, getBestPreviewFormat and
 * onSurfaceChanged.
 */
package com.garvoza.facetrack.ui;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.IntDef;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garvoza.base.utils.DeviceUtils;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.facescanner.R;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Arrays;
import java.util.List;

@SuppressLint("ValidFragment")
@MainThread
public class CameraOverlapFragment extends Fragment {


    /**
     * Restricts setCameraDisplayOrientation's argument to the four Surface.ROTATION_* codes; it is
     * checked only at compile time because the retention is SOURCE.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            Surface.ROTATION_0, Surface.ROTATION_90, Surface.ROTATION_180, Surface.ROTATION_270
    })
    public @interface CameraDisplayOrientation {
    }




    /**
     * 传感器监听消息
     */
    public static final int
            ORIENTATION_CHANGED_WHAT = 0;


    /**
     * 设备屏幕的物理显示意义上的宽度、高度
     */
    public Point screenSize;

    /**
     * 我们预览界面的尺寸
     */
    public Point cameraResolution;

    /**
     * 的拍照时尺寸
     */
    public Point pictureResolution;
    /**
     * Created in onCreateView; it snaps sensor angles to 0, 90, 180 or 270 and posts them to
     * handler.
     */
    public OrientationEventListener orientationListener;
    //广播接受
    public BroadcastReceiver orientationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int rotation = getActivity().getWindowManager().getDefaultDisplay()
                    .getRotation();
            LogUtils.obtain().i("screenOrientationChangedReceiver orientation=" + rotation);
        }
    };
    /**
     * Set true at the end of the first successful initCamera, so resolutionCallback fires only
     * once per fragment instance.
     */
    public boolean resolutionInitialized;
    public CameraResolutionCallback resolutionCallback;
    public Camera camera = null;
    public Camera.CameraInfo cameraInfo = null;
    /**
     * Set true by initCamera even when no camera is open, and false when the surface is destroyed;
     * onResume reopens the camera only while it is true.
     */
    public boolean cameraWanted = false;
    public boolean textureViewEnabled;//使用 TextureView
    public TextureView textureView = null;
    public SurfaceTexture surfaceTexture = null;
    public SurfaceView cameraSurfaceView = null;
    public SurfaceHolder surfaceHolder = null;
    /**
     * 人脸追踪叠加层
     */
    public SurfaceView overlapSurfaceView = null;
    /**
     * Stored so that initCamera can reattach it to every newly opened camera.
     */
    public Camera.PreviewCallback previewCallback;

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == ORIENTATION_CHANGED_WHAT) {
                int newOrientation = msg.arg1;
                // Stays Integer.MIN_VALUE for an unknown rotation code, which never equals a
                // snapped sensor value, so such a message keeps being re-sent.
                int orientation = Integer.MIN_VALUE;
                int rotation = getActivity().getWindowManager().getDefaultDisplay()
                        .getRotation();
                // Converts the display rotation to the sensor angle the device shows in that
                // state; a display at ROTATION_90 matches a sensor reading of 270, and
                // ROTATION_270 matches 90.
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = Surface.ROTATION_0;//竖屏
                        break;
                    case Surface.ROTATION_90:
                        orientation = 270;
                        break;
                    case Surface.ROTATION_180:
                        orientation = 180;
                        break;
                    case Surface.ROTATION_270:
                        orientation = 90;
                        break;
                }
                LogUtils.obtain()
                        .format("WHAT_ORIENTATION_CHANGED newOrientation=%d degrees=%d rotation=%d\n" +
                                "mOverlap width=%d height=%d")
                        .v(newOrientation, orientation, rotation,
                                overlapSurfaceView.getWidth(), overlapSurfaceView.getHeight());
                // Only when the display rotation already agrees with the sensor is the surface
                // size reapplied; otherwise the display has not turned yet, or the device is
                // merely shaking.
                if (orientation == newOrientation) {//防止摇晃时触发
                    surfaceHolderCallback.surfaceChanged(surfaceHolder, PixelFormat.TRANSLUCENT, overlapSurfaceView.getWidth(), overlapSurfaceView.getHeight());
                } else {
                    // A copy is needed because the handled message is recycled after handleMessage
                    // returns; the check repeats every second until display and sensor agree or
                    // the messages are cleared.
                    sendMessageDelayed(Message.obtain(msg), 1000);
                }
            }
        }
    };
    public volatile int previewWidth = 1920;
    public volatile int previewHeight = 1080;
    /**
     * Replaced by the fragment root view's size on every global layout pass.
     */
    public volatile int surfaceWidth = 1920;
    public volatile int surfaceHeight = 1080;
    public Matrix matrixAlgorithm = new Matrix();
    public Matrix matrixUI = new Matrix();
    /**
     * Starts as front-facing; openCameraByFacing overwrites it with the facing of the camera
     * actually opened.
     */
    public volatile int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;
    /**
     * Written by setCameraDisplayOrientation and read by applySurfaceSize when it computes
     * degree2Correctly.
     */
    public int surfaceRotationCode = 0;
    /**
     * Clockwise rotation in degrees (0, 90, 180 or 270) produced by computeDegree2Rotate from the
     * camera mounting angle and the display rotation.
     */
    public int degree2Correctly = 0;

    /**
     * Called when a preview surface becomes available; it always starts a fresh camera for the
     * current cameraFacing.
     */
    private void reopenCamera() {
        // A camera still open, e.g. the one onResume reopened, is released before opening again.
        stopPreView();
        openCameraByFacing(cameraFacing);
    }

    /**
     * Shared by both surface callbacks and by the orientation handler. initCamera runs first
     * because it refreshes surfaceRotationCode through applyDisplayOrientation, which the rotation
     * computation reads. A rotation of 90 or 270 swaps width and height for the algorithm, and the
     * matrices are rebuilt before the subclass hook sees the new size.
     */
    private void applySurfaceSize(int width, int height) {
        initCamera();
        degree2Correctly = computeDegree2Rotate(
                getCameraInfo() != null ? getCameraInfo().orientation : 0,
                getSurfaceRotationCode(),
                isCameraFront()
        );
        swapHVOfAlgorithm = (degree2Correctly == 90 || degree2Correctly == 270);
        LogUtils.obtain().format("degree2Correctly=%s swapHVOfAlgorithm =%s isUiSwapHV=%s")
                .i(degree2Correctly, swapHVOfAlgorithm, uiSwapHV);
        modifyMatrixAlgorithm(matrixAlgorithm);
        modifyMatrixUI(matrixUI);
        onSurfaceChanged(width, height);
    }

    /**
     * Clearing cameraWanted stops onResume from reopening a camera while no surface exists; the
     * next surface creation reopens it.
     */
    private void releaseCameraOnSurfaceDestroyed() {
        stopPreView();
        cameraWanted = false;
    }

    /**
     * Last value passed to Camera.setDisplayOrientation, in degrees.
     */
    public int displayOrientation = 0;

    /**
     * Builds a pure scale from preview-frame coordinates to surface pixels, swapping the preview
     * axes when the frame is rotated a quarter turn. Example: surface 1080x1920 and preview
     * 1920x1080 with the swap give scale (1080/1080, 1920/1920) = (1, 1).
     */
    public void modifyMatrixUI(Matrix matrix) {
        if (swapHVOfAlgorithm) {
            matrixUI.setScale(
                    ((float) surfaceWidth) / previewHeight,
                    ((float) surfaceHeight) / previewWidth
            );
        } else {
            matrixUI.setScale(
                    ((float) surfaceWidth) / previewWidth,
                    ((float) surfaceHeight) / previewHeight
            );
        }
    }

    /**
     * Uses the same scale formula as modifyMatrixUI but writes matrixAlgorithm, so both matrices
     * hold equal values after applySurfaceSize.
     */
    public void modifyMatrixAlgorithm(Matrix matrix) {
        if (swapHVOfAlgorithm) {
            matrixAlgorithm.setScale(
                    ((float) surfaceWidth) / previewHeight,
                    ((float) surfaceHeight) / previewWidth
            );
        } else {
            matrixAlgorithm.setScale(
                    ((float) surfaceWidth) / previewWidth,
                    ((float) surfaceHeight) / previewHeight
            );
        }
    }

    /**
     * Only set through setUiSwapHV and read through isUiSwapHV; the matrix code reads
     * swapHVOfAlgorithm instead.
     */
    public boolean uiSwapHV = false;
    public boolean swapHVOfAlgorithm = false;

    public final boolean isUiSwapHV() {
        return uiSwapHV;
    }

    public final boolean isSwapHVOfAlgorithm() {
        return swapHVOfAlgorithm;
    }

    public final void setUiSwapHV(boolean swapHV) {
        uiSwapHV = swapHV;
        LogUtils.obtain().i("setUiSwapHV ", swapHV);
    }

    public boolean isCameraFront() {
        return getCameraFacing() == Camera.CameraInfo.CAMERA_FACING_FRONT;
    }

    /**
     * Turns a display rotation code into quarter turns and adds them to the camera mounting angle
     * for a mirrored (front) camera, or subtracts them otherwise, then normalises into 0..359.
     * Example: front camera at 270 with ROTATION_90 gives 270 + 90 = 360, so 0; back camera at 90
     * with ROTATION_0 gives 90. An unknown rotation code yields 0.
     */
    public static final int computeDegree2Rotate(int cameraRotation, int surfaceRotation, boolean isMirrorH) {
        int degrees = -1;
        switch (surfaceRotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 1;
                break;
            case Surface.ROTATION_180:
                degrees = 2;
                break;
            case Surface.ROTATION_270:
                degrees = 3;
                break;
        }
        int result;
        if (degrees < 0) {
            // 未知的旋转码
            result = 0;
        } else if (isMirrorH) {
            result = ((cameraRotation) + degrees * 90);
        } else {
            result = ((cameraRotation) - degrees * 90);
        }
        // A back camera can give a negative sum, e.g. 0 - 270 = -270, which becomes 90 here.
        while (result < 0) {
            result += 360;
        }
        result = result % 360;
        LogUtils.obtain().format("getDegree2RotateOfCamera\n" +
                "cameraRotation=%d\n" +
                "surfaceRotation=%d\n" +
                "isMirrorH=%s\n" +
                "result=%d")
                .i(cameraRotation, surfaceRotation, isMirrorH, result);
        return result;
    }

    /**
     * Throws unless the subclass opted into TextureView, because the other view's listener is
     * never attached in that mode.
     */
    public TextureView getTextureView() {
        if (!useTextureView()) {
            throw new RuntimeException("必须令 useTextureView 返回 true;才能使用 TextureView");
        }
        return textureView;
    }

    public SurfaceView getSurfaceView() {
        if (useTextureView()) {
            throw new RuntimeException("必须令 useTextureView 返回 false;才能使用 SurfaceView");
        }
        return cameraSurfaceView;
    }

    /**
     * Read once in onCreateView; overriding it to return true switches preview output to the
     * TextureView and its SurfaceTexture.
     */
    public boolean useTextureView() {
        return false;
    }

    public Camera getCamera() {
        return camera;
    }

    public Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    public SurfaceView getOverlap() {
        return overlapSurfaceView;
    }

    public Matrix getMatrixAlgorithm() {
        return matrixAlgorithm;
    }

    public Matrix getMatrixUI() {
        return matrixUI;
    }

    @AnyThread
    public int getPreviewWidth() {
        return previewWidth;
    }

    @AnyThread
    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getSurfaceWidth() {
        return surfaceWidth;
    }

    public int getSurfaceHeight() {
        return surfaceHeight;
    }

    public int getDegree2Correctly() {
        return degree2Correctly;
    }

    @AnyThread
    public int getCameraFacing() {
        return cameraFacing;
    }

    /**
     * Override hook consulted by chooseBestPreviewFormat; the camera falls back to NV21 when the
     * preferred format is unsupported.
     */
    public int getBestPreviewFormat() {
        return ImageFormat.NV21;
    }

    @AnyThread
    public boolean isCameraResolutionInit() {
        return resolutionInitialized;
    }

    /**
     * Active only when useTextureView returns true; it mirrors surfaceHolderCallback for the
     * TextureView path.
     */
    public TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        public static final String TAG = "SurfaceTextureListener";

        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            LogUtils.obtain().tag(TAG).i("onSurfaceTextureAvailable");
            // Stored before reopening because openCameraByFacing passes surfaceTexture to
            // setPreviewTexture.
            surfaceTexture = surface;
            reopenCamera();
            // Availability is treated as a first size change, so the preview is configured and the
            // matrices are computed immediately.
            this.onSurfaceTextureSizeChanged(surface, width, height);
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            LogUtils.obtain().tag(TAG).format("onSurfaceTextureSizeChanged  width=%d width=%d previewWidth=%d previewHeight=%d")
                    .i(width, height, previewWidth, previewHeight);
            applySurfaceSize(width, height);
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            LogUtils.obtain().tag(TAG).i("onSurfaceTextureDestroyed");
            releaseCameraOnSurfaceDestroyed();
            // Returning true tells TextureView that this listener has finished with the
            // SurfaceTexture and it may be released.
            return true;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
            LogUtils.obtain().tag(TAG).v("onSurfaceTextureUpdated...");
        }
    };
    /**
     * Registered on the camera SurfaceView's holder in SurfaceView mode and removed in
     * onDestroyView; the orientation handler also calls its surfaceChanged directly.
     */
    public SurfaceHolder.Callback surfaceHolderCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            LogUtils.obtain().format("surfaceChanged format=%d width=%d width=%d previewWidth=%d previewHeight=%d")
                    .i(format, width, height, previewWidth, previewHeight);
            applySurfaceSize(width, height);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            LogUtils.obtain().i("surfaceCreated");
            reopenCamera();
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            LogUtils.obtain().i("surfaceDestroyed");
            releaseCameraOnSurfaceDestroyed();
        }
    };


    /**
     * Wires the views, the surface callbacks, the layout listener, the orientation listener and
     * the configuration receiver; onDestroyView undoes each registration.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_camera_overlap, container, false);
        textureViewEnabled = useTextureView();
        textureView = view.findViewById(R.id.textureViewCamera);
        cameraSurfaceView = view.findViewById(R.id.surfaceViewCamera);
        overlapSurfaceView = view.findViewById(R.id.surfaceViewOverlap);
        // Keeps the overlay above the camera SurfaceView, and the transparent pixel format lets
        // the preview show through undrawn areas.
        overlapSurfaceView.setZOrderOnTop(true);
        overlapSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);
        // Fetched in both modes so that onDestroyView can remove the callback and the handler can
        // pass a holder to surfaceChanged.
        surfaceHolder = cameraSurfaceView.getHolder();
        if (textureViewEnabled) {
            cameraSurfaceView.setVisibility(View.GONE);
            textureView.setVisibility(View.VISIBLE);
            textureView.setSurfaceTextureListener(surfaceTextureListener);
        } else {
            cameraSurfaceView.setVisibility(View.VISIBLE);
            textureView.setVisibility(View.GONE);
            surfaceHolder.addCallback(surfaceHolderCallback);
        }
        // Fires on every layout pass, so surfaceWidth and surfaceHeight follow the root view's
        // size before the next matrix rebuild.
        view.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            updateSurfaceSizeFromView(view);
        });
        orientationListener = new OrientationEventListener(getActivity(), SensorManager.SENSOR_DELAY_NORMAL) {
            // Angles within 20 degrees of 0, 90, 180 or 360 snap to that value, and any other
            // angle falls to 270. Examples: 75 snaps to 90; 250 gives 270.
            public final int threshold = 20;
            public int lastOrientation = Integer.MIN_VALUE;

            @Override
            public void onOrientationChanged(int orientation) {
                LogUtils.obtain().v("onOrientationChanged ", orientation);
                // An unknown reading of -1 becomes 1 here and snaps to 0.
                int angle = Math.abs(orientation);
                if (angle > 360) {
                    angle = angle % 360;
                }
                int value = 0;
                if (Math.abs(angle + 0) < threshold) {
                    value = 0;
                } else if (Math.abs(angle - 360) < threshold) {
                    value = 0;
                } else if (Math.abs(angle - 90) < threshold) {
                    value = 90;
                } else if (Math.abs(angle - 180) < threshold) {
                    value = 180;
                } else {
                    value = 270;
                }
                // Only a change of snapped value posts a message, and earlier pending ones are
                // removed first, so a new reading one second later supersedes one still waiting.
                if (value != lastOrientation) {
                    int rotation = getActivity().getWindowManager().getDefaultDisplay()
                            .getRotation();
                    LogUtils.obtain().v("compile  value=", value, "   getDefaultDisplay rotation=", rotation);
                    handler.removeMessages(ORIENTATION_CHANGED_WHAT);
                    Message msg = Message.obtain();
                    msg.what = ORIENTATION_CHANGED_WHAT;
                    msg.arg1 = value;
                    msg.arg2 = lastOrientation;
                    handler.sendMessageDelayed(msg, 1000);
                    lastOrientation = value;
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_CONFIGURATION_CHANGED);
        getActivity().registerReceiver(orientationReceiver, intentFilter);
        // Without a usable sensor the listener stays disabled, and rotation is then picked up only
        // through surface callbacks.
        if (orientationListener.canDetectOrientation()) {
            LogUtils.obtain().i("Can detect orientation");
            orientationListener.enable();
        } else {
            LogUtils.obtain().i("Cannot detect orientation");
            orientationListener.disable();
        }
        return view;
    }

    private void updateSurfaceSizeFromView(View view) {
        surfaceHeight = view.getHeight();
        surfaceWidth = view.getWidth();
        LogUtils.obtain().tag("CameraOverlapFragment").i("onGlobalLayout ", surfaceWidth, "   ", surfaceHeight);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Clears pending orientation messages so none reaches getActivity after the view is gone, and
     * releases every registration made in onCreateView.
     */
    @Override
    public void onDestroyView() {
        LogUtils.obtain().i("onDestroyView");
        handler.removeCallbacksAndMessages(null);
        orientationListener.disable();
        surfaceHolder.removeCallback(surfaceHolderCallback);
        getActivity().unregisterReceiver(orientationReceiver);
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtils.obtain().i("onConfigurationChanged ", newConfig.orientation);
    }

    /**
     * Releases any current camera, lets onCameraOpen open a new one, attaches it to whichever
     * preview target is in use and configures it. If attaching throws, the camera is released and
     * left null; if no camera opened, initCamera is skipped and cameraFacing stays unchanged.
     */
    private final void openCameraByFacing(final int cameraFacing) {
        LogUtils.obtain().i("Camera.getNumberOfCameras()=", Camera.getNumberOfCameras());
        stopPreView();
        cameraInfo = onCameraOpen(cameraFacing);
        if (cameraInfo != null) {
            // Syncs the stored facing with the camera actually opened, which a subclass override
            // of onCameraOpen may have chosen differently.
            this.cameraFacing = cameraInfo.facing;
        }
        LogUtils.obtain().i("open camera:", cameraInfo);
        try {
            if (camera != null) {
                if (textureViewEnabled) {
                    camera.setPreviewTexture(surfaceTexture);
                } else {
                    camera.setPreviewDisplay(surfaceHolder);
                }
                initCamera();
            }
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    /**
     * 相机打开时回调
     */
    public Camera.CameraInfo onCameraOpen(int cameraFacing) {
        // One CameraInfo is refilled for each index; after a successful open the loop breaks, so
        // it holds the opened camera's details.
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.CameraInfo opened = null;
        // Opens the first camera of the requested facing that succeeds; if Camera.open throws, the
        // next camera of that facing is tried, and null is returned when none opens.
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == cameraFacing) {
                try {
                    camera = Camera.open(i);
                    this.cameraInfo = cameraInfo;
                    opened = cameraInfo;
                    break;
                } catch (RuntimeException e) {
                    LogUtils.obtain().error(e);
                    camera = null;
                }
            }
        }
        return opened;
    }

    /**
     * Hook that runs after the built-in settings and before setParameters, so a subclass can
     * override any of them.
     */
    public void modifyCameraParameters(Camera.Parameters cameraParameters) {
    }

    /**
     * Subclasses overriding this must call super, which picks the preview and picture sizes,
     * format, flash, focus and display orientation and then starts the preview. Any exception is
     * logged and swallowed, which can leave the preview stopped.
     */
    @CallSuper
    public void initCamera() {
        // Set before the null check so a call made while no camera is open still marks the camera
        // as wanted for onResume.
        cameraWanted = true;
        if (camera == null) {
            return;
        }
        LogUtils.obtain().printStackTrace(false).i("initCamera ...");
        LogUtils.obtain().format("device info:" +
                "getDeviceModeType=%d\n" +
                "isTV=%s\n" +
                "isTabletDevice=%s\n" +
                "isPortrait=%s\n")
                .i(
                        DeviceUtils.getDeviceModeType(getActivity().getApplicationContext()),
                        DeviceUtils.isTV(getActivity().getApplicationContext()),
                        DeviceUtils.isTabletDevice(getActivity().getApplicationContext()),
                        DeviceUtils.isPortrait(getActivity().getApplicationContext())
                );

        try {
            Point screenResolution;//屏幕物理分辨率
            Camera.Parameters cameraParameters = camera.getParameters();
            Camera.Size size = cameraParameters.getPreviewSize();
            LogUtils.obtain().format("old parameters:\n"
                    + "size=(%d,%d)\n"
                    + "isZoomSupported=%s\n"
                    + "isSmoothZoomSupported()=%s\n"
                    + "zoom=%s/%s")
                    .i(
                            size.width,
                            size.height,
                            cameraParameters.isZoomSupported(),
                            cameraParameters.isSmoothZoomSupported(),
                            cameraParameters.getZoom(),
                            cameraParameters.getMaxZoom()
                    );
            screenResolution = getScreenSize();
            Point resolution = new Point();
            resolution.x = screenResolution.x;
            resolution.y = screenResolution.y;
            // Preview sizes are reported in landscape terms, so a portrait screen such as
            // 1080x2340 becomes 2340x1080 before matching.
            if (screenResolution.x < screenResolution.y) {//横向宽高转换
                resolution.x = screenResolution.y;
                resolution.y = screenResolution.x;
            }
            Point previewSizeStrong = getPreviewSizeStrong();
            if (previewSizeStrong == null) {
                cameraResolution = CameraConfigurationUtils.getBestPreviewSize(cameraParameters, resolution);
            } else {
                cameraResolution = new Point(previewSizeStrong.x, previewSizeStrong.y);
            }
            // Updated before the matrices are rebuilt in applySurfaceSize, which relies on them.
            previewWidth = cameraResolution.x;
            previewHeight = cameraResolution.y;
            List<String> flashModes = cameraParameters.getSupportedFlashModes();
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            cameraParameters.setPreviewSize(previewWidth, previewHeight);
            cameraParameters.setPreviewFormat(chooseBestPreviewFormat(cameraParameters.getSupportedPreviewFormats()));
            pictureResolution = CameraConfigurationUtils.getAcceptablePictureSize(cameraParameters, resolution);
            cameraParameters.setPictureSize(pictureResolution.x, pictureResolution.y);
            cameraParameters.setPictureFormat(ImageFormat.JPEG);
            applyDisplayOrientation();
            // Focus mode is configured only for the back camera; continuous-video focus is
            // preferred and auto is the fallback.
            if (cameraFacing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                //配置自动聚焦
                if (cameraParameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                } else {
                    cameraParameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
                }
            }
            cameraParameters.getMaxZoom();
            modifyCameraParameters(cameraParameters);
            camera.setParameters(cameraParameters);
            LogUtils.obtain().format("new parameters:\n"
                    + "size=(%d,%d)\n"
                    + "isZoomSupported=%s\n"
                    + "isSmoothZoomSupported()=%s\n"
                    + "zoom=%s/%s")
                    .i(
                            size.width,
                            size.height,
                            cameraParameters.isZoomSupported(),
                            cameraParameters.isSmoothZoomSupported(),
                            cameraParameters.getZoom(),
                            cameraParameters.getMaxZoom()
                    );
            LogUtils
                    .obtain()
                    .format("camera info:\n"
                            + "getPreviewFormat=%s\n"
                            + "mCameraResolution=%s\n"
                            + "mPictureResolution=%s\n"
                            + "mScreenResolution=%s")
                    .i(
                            camera.getParameters().getPreviewFormat(),
                            cameraResolution,
                            pictureResolution,
                            screenResolution
                    );
            //开启预览回调
            camera.setPreviewCallback(previewCallback);
            if (resolutionCallback != null && !resolutionInitialized) {
                resolutionCallback.initCameraResolution();
            }
            resolutionInitialized = true;
            camera.startPreview();
        } catch (Exception exception) {
            LogUtils.obtain().error(exception);
        }
        LogUtils.obtain().i("initCamera");
    }

    /**
     * Returns the subclass's preferred format when the camera lists it; otherwise, including for a
     * null or empty list, YCbCr_420_SP is used.
     */
    private final int chooseBestPreviewFormat(List<Integer> supportedPreviewFormats) {
        if (supportedPreviewFormats == null || supportedPreviewFormats.isEmpty()) {
            // Passed throwException(true), so for a null or empty list LogUtils may throw instead
            // of returning the fallback, depending on its configuration.
            LogUtils.obtain().throwException(true).w("supportedPreviewFormats is null  or empty :", supportedPreviewFormats);
            return PixelFormat.YCbCr_420_SP;//== ImageFormat.NV21
        }
        int format = getBestPreviewFormat();
        if (LogUtils.enableLogI()) {
            int[] previewFormatsArray = new int[supportedPreviewFormats.size()];
            int index = 0;
            for (int item : supportedPreviewFormats) {
                previewFormatsArray[index] = item;
                index++;
            }
            LogUtils.obtain().format("supportedPreviewFormats：%s").i(Arrays.toString(previewFormatsArray));
        }
        if (supportedPreviewFormats.contains(format)) {
            return format;
        }
        LogUtils.obtain().throwException(false)
                .format("没找到我想要的预览尺寸 将使用默认;getBestPreviewFormat=0x%02X").d(format);
        return PixelFormat.YCbCr_420_SP;//== ImageFormat.NV21
    }


    /**
     * 返回物理显示尺寸size
     */
    private Point getScreenSize() {
        // Measured once and cached for the fragment's lifetime, so later rotations reuse the first
        // width and height; initCamera only cares about which side is longer.
        if (screenSize == null) {
            Point point = new Point();
            WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            // From API 17 getRealMetrics gives the full display size including system decorations,
            // while getMetrics excludes them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(metrics);//屏幕物理尺寸
            } else {
                display.getMetrics(metrics);
            }
            LogUtils.obtain().format("screen width=%d  height=%d density=%f densityDpi=%d ")
                    .i(metrics.widthPixels, metrics.heightPixels, metrics.density, metrics.densityDpi);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
            screenSize = point;
        }
        return screenSize;
    }

    /**
     * 返回非 null 时强制使用该预览尺寸
     */
    public Point getPreviewSizeStrong() {
        return null;
    }

    /**
     * 按预览宽高比拉伸相机 SurfaceView
     */
    private void adjustPreviewScale(int layoutWidth, int layoutHeight, int dataWidth, int dataHeight) {
        //当前UI宽高
        if (layoutWidth / (float) layoutHeight > dataWidth / (float) dataHeight) {
            int adjust = (int) (layoutWidth / (float) dataWidth * dataHeight);
            cameraSurfaceView.setScaleX(adjust / (float) layoutHeight);
        } else {
            int adjust = (int) (layoutHeight / (float) dataHeight * dataWidth);
            cameraSurfaceView.setScaleY(adjust / (float) layoutWidth);
        }
    }

    public final int getSurfaceRotationCode() {
        return surfaceRotationCode;
    }

    /**
     * Reads the live display rotation, so initCamera always configures the camera for the current
     * screen state.
     */
    private void applyDisplayOrientation() {
        setCameraDisplayOrientation(getActivity().getWindowManager().getDefaultDisplay().getRotation());
    }

    /**
     * @param rotation 设备旋转角度枚举
     */
    @CallSuper
    public void setCameraDisplayOrientation(@CameraDisplayOrientation int rotation) {
        // Stored even for an unknown code, in which case degrees stays 0.
        surfaceRotationCode = rotation;
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;// Natural orientation
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;// Upside down
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
        } else {// back-facing
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
        LogUtils.obtain()
                .format("setCameraDisplayOrientation by rotation=%d;then set [设备旋转角度degrees=%d " +
                        " setDisplayOrientation=%d] ")
                .i(rotation, degrees, displayOrientation);
    }

    /**
     * Surface 尺寸变化后回调
     */
    public void onSurfaceChanged(int width, int height) {
    }

    /**
     * Notified from initCamera the first time a preview size has been chosen, before the preview
     * starts.
     */
    @MainThread
    public interface CameraResolutionCallback {

        /**
         * 相机分辨率首次初始化后回调
         */
        void initCameraResolution();
    }

    public final void setCameraResolutionCallback(CameraResolutionCallback cameraResolutionCallback) {
        this.resolutionCallback = cameraResolutionCallback;
    }

    /**
     * Takes effect at once on an open camera and is kept for the next camera opened.
     */
    public final void setPreviewCallback(Camera.PreviewCallback previewCallback) {
        this.previewCallback = previewCallback;
        if (camera != null) {
            camera.setPreviewCallback(previewCallback);
        }
    }

    /**
     * Reopens only a camera that was wanted and has since been released, as after onPause; a fresh
     * fragment waits for its surface callback instead.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (cameraWanted && camera == null) {
            openCameraByFacing(cameraFacing);
        }
    }

    @NonNull
    @Override
    public LayoutInflater onGetLayoutInflater(@Nullable Bundle savedInstanceState) {
        LogUtils.obtain().i("onGetLayoutInflater");
        return super.onGetLayoutInflater(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        LogUtils.obtain().i("onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        LogUtils.obtain().i("onAttachFragment");
        super.onAttachFragment(childFragment);
    }

    @Override
    public void onDetach() {
        LogUtils.obtain().i("onDetach");
        super.onDetach();
    }

    /**
     * Releases the camera so other apps can use it while paused; cameraWanted is left set so
     * onResume can reopen it.
     */
    @Override
    public void onPause() {
        stopPreView();
        super.onPause();
    }

    /**
     * Clears the preview callback before stopping so no frames arrive for a released camera, and
     * nulls the field so every later call returns at once.
     */
    public void stopPreView() {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }
}
