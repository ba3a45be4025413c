/*
 * Runs a native face engine over each frame. onStart checks the two model files and initialises
 * the engine. createStatus detects faces, reads landmarks, maps them to preview coordinates and
 * may compute a 3D pose. onStop frees the engine and the shared buffer. Engine and class exchange
 * image data through a direct buffer registered on frame index 0, and each native call for a frame
 * is keyed by its frame index. lastLandmarks and poseAngles persist across frames, so the pose is
 * recomputed only when point 30 moves.
 */
package com.garvoza.facetrack.facescaner.garvoza;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.garvoza.base.core.C_Code;
import com.garvoza.base.core.Imgproc;
import com.garvoza.base.image.ImageBufferBean;
import com.garvoza.base.utils.ConvertUtils;
import com.garvoza.base.utils.DeviceUtils;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.TimeUtils;
import com.garvoza.facetrack.facescaner.BaseFaceScannerImpl;
import com.garvoza.facetrack.facescaner.FaceInfo;
import com.garvoza.facetrack.facescaner.StatusBean;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 基于native引擎的人脸检测：人脸区域、特征点及3D姿态
 */
public class GarvoZaImpl extends BaseFaceScannerImpl {

    /**
     * 224 × 224 = 50,176 bytes. This size goes to allocateDirect and shareBuffer, while the copy
     * loop reads IMAGE_BUFFER_SIZE bytes by absolute index. IMAGE_BUFFER_SIZE must not exceed
     * DEST_BUFFER_SIZE, or get(j) throws IndexOutOfBoundsException.
     */
    public static final int DEST_BUFFER_SIZE = 224 * 224;
    public static final int IMAGE_BUFFER_SIZE = 224 * 224;
    public ByteBuffer nativeBuffer;
    /**
     * Overwritten with the shared buffer's bytes on every frame that reaches the read step, face
     * or not.
     */
    public final byte[] imageBytes = new byte[IMAGE_BUFFER_SIZE];

    public float[] landmarkPoints = null;
    public static final int LANDMARK_COUNT = 68;

    /**
     * Last pose from the engine, reused unchanged on frames where needCalc3D finds the landmarks
     * barely moved.
     */
    public float[] poseAngles = null;

    /**
     * Mapped landmarks from the last frame whose pose was recomputed, used as the reference in
     * needCalc3D.
     */
    public int[] lastLandmarks = null;

    public NativeImpl nativeImpl = null;

    public GarvoZaImpl(Context context) {
        super(context);
    }

    @Override
    public int[] getImageFormats() {
        return new int[]{C_Code.format_gray, C_Code.format_rgb};
    }

    @Override
    public void correctPose(ImageBufferBean imageBufferBean) {
        // Formats other than rgb, gray and yuv420sp are converted to gray in place before detection.
        final int format = imageBufferBean.buffer.format();
        if (format != C_Code.format_rgb && format != C_Code.format_gray && format != C_Code.format_yuv420sp) {
            Imgproc.convertToGray(imageBufferBean.buffer);
        }
    }

    @SuppressLint("DefaultLocale")
    @NonNull
    @Override
    public StatusBean createStatus(int index, long frameIndex, ImageBufferBean imageBufferBean, ImageBufferBean srcImageBufferBean) {
        // With no engine (model files missing or onStop called), the result is a status whose face
        // list is null.
        if (nativeImpl == null) {
            return new StatusBean();
        }
        // The buffer is allocated and registered only on index 0. A run must start with index 0,
        // or nativeBuffer is still null below. Every index-0 call replaces the buffer with a fresh
        // one.
        if (index == 0) {
            LogUtils.obtain().v("createStatus;init first");
            nativeBuffer = ByteBuffer.allocateDirect(DEST_BUFFER_SIZE);
            nativeImpl.shareBuffer(nativeBuffer, DEST_BUFFER_SIZE);
        }
        StatusBean statusBean = new StatusBean();
        // clear() only resets position and limit. The absolute get(j) reads ignore both, so they
        // return whatever the engine last wrote.
        nativeBuffer.clear();

        //人脸区域识别
        long timeStart = TimeUtils.currentTimeMillis();
        nativeImpl.detector_face_area(imageBufferBean.buffer.getNativeObjAddr(), frameIndex);
        if (LogUtils.enableLogD()) {
            LogUtils.obtain().d("time detector_face_area ", TimeUtils.elapsedTime(timeStart));
        }

        //读取共享缓冲区结果
        nativeImpl.getResult(frameIndex);
        long timeReadStart = TimeUtils.currentTimeMillis();
        // getResult must run first, because it is the call that fills the shared buffer for this
        // frame.
        for (int j = 0; j < IMAGE_BUFFER_SIZE; j++) {
            imageBytes[j] = nativeBuffer.get(j);
        }
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().v("time getResult ", TimeUtils.elapsedTime(timeReadStart));
        }

        NativeFaceInfo[] faceInfoList = nativeImpl.getFaceInfoList(frameIndex);

        if (faceInfoList == null || faceInfoList.length == 0) {
            LogUtils.obtain().v("no face");
            return statusBean;
        }

        //人脸特征点识别
        timeStart = TimeUtils.currentTimeMillis();
        landmarkPoints = new float[LANDMARK_COUNT * 2];
        landmarkPoints = nativeImpl.detector_face_point(frameIndex);
        if (LogUtils.enableLogD()) {
            LogUtils.obtain().d("time detector_face_point ", TimeUtils.elapsedTime(timeStart));
        }
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().v("detector_face_point res:\n", Arrays.toString(landmarkPoints));
        }

        // Element 0 supplies the id. Any further faces in the array are dropped.
        NativeFaceInfo biggestFaceInfo = faceInfoList[0];
        List<FaceInfo> faceInfos = new ArrayList<>(faceInfoList.length);

        //转换到预览时坐标
        int previewWidth = srcImageBufferBean.buffer.width();
        int previewHeight = srcImageBufferBean.buffer.height();


        StringBuilder sb = new StringBuilder();
        FaceInfo faceInfo = new FaceInfo();

        int fPointSize = landmarkPoints.length;
        timeStart = TimeUtils.currentTimeMillis();
        // scaleFacePoint turns the float pairs into ints, and the loop maps them in place. Even
        // (x) slots go through transformY with the preview width, odd (y) slots through transformX
        // with the preview height. intValue truncates toward zero.
        int[] points = nativeImpl.scaleFacePoint(landmarkPoints, fPointSize);
        for (int i = 0; i < points.length; i++) {
            if ((i & 1) == 0) {
                points[i] = Float.valueOf(transformY(points[i], previewWidth)).intValue();
            } else {
                points[i] = Float.valueOf(transformX(points[i], previewHeight)).intValue();
            }
        }
        faceInfo.landmarks = points;
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().v("detector_face_point res=", Arrays.toString(points));
            LogUtils.obtain().v("time scaleFacePoint ", TimeUtils.elapsedTime(timeStart));
        }

        // Pose is only computed while isCheck3DEnabled() is true. Otherwise it is marked invalid
        // and poseAngles is left as is.
        if (!isCheck3DEnabled()) {
            faceInfo.poseOf3d = false;
        } else {
            timeStart = TimeUtils.currentTimeMillis();

            boolean needCalc = needCalc3D(points, lastLandmarks);
            LogUtils.obtain().d("needCalc3D ", needCalc);

            if (needCalc) {
                // Stored only on recomputation, so the movement test compares against the
                // landmarks behind the current poseAngles, not simply the previous frame.
                lastLandmarks = points;
                poseAngles = nativeImpl.calc3dAngle(landmarkPoints);
            }

            if (LogUtils.enableLogV()) {
                LogUtils.obtain().v("calc3dAngle    ", Arrays.toString(poseAngles));
            }
            // Any result other than exactly three values leaves the pose marked invalid. Three
            // values are read in order as pitch, yaw and roll.
            if (poseAngles == null || poseAngles.length != 3) {
                faceInfo.poseOf3d = false;
            } else {
                faceInfo.pitchOf3d = poseAngles[0];
                faceInfo.yawOf3d = poseAngles[1];
                faceInfo.rollOf3d = poseAngles[2];
                faceInfo.poseOf3d = true;
            }
            if (LogUtils.enableLogD()) {
                LogUtils.obtain().d("time calc3dAngle ", TimeUtils.elapsedTime(timeStart));
            }
        }

        // These engine box values are overwritten below by the rectangle built from the landmarks.
        // Only id is kept from the engine.
        faceInfo.id = biggestFaceInfo.id;
        faceInfo.left = biggestFaceInfo.left;
        faceInfo.top = biggestFaceInfo.top;
        faceInfo.right = biggestFaceInfo.right;
        faceInfo.bottom = biggestFaceInfo.bottom;
        faceInfo.rectForDraw = new RectF(faceInfo.left, faceInfo.top, faceInfo.right, faceInfo.bottom);

        if (LogUtils.enableLogV()) {
            StringBuffer sb2 = new StringBuffer(10000);
            sb2.append("      输出点      转换后\n");
            int size = landmarkPoints.length;
            for (int i = 0; i < size; i++) {
                sb2.append(String.format("[%d] % 3.2f  >>  % 4d\n", i, landmarkPoints[i], faceInfo.landmarks[i]));
            }
            LogUtils.obtain().v("rectForDraw  info:\n", sb2.toString());
        }


        //以上述点计算矩形
        RectF realRect = boundingRect(faceInfo.landmarks);
        //外围座标转为整形
        faceInfo.left = Float.valueOf(realRect.left).intValue();
        faceInfo.right = Float.valueOf(realRect.right).intValue();
        faceInfo.top = Float.valueOf(realRect.top).intValue();
        faceInfo.bottom = Float.valueOf(realRect.bottom).intValue();
        faceInfo.rectForDraw = realRect;
        faceInfo.listPointsForDraw = buildDrawPoints(faceInfo, previewWidth, previewHeight);
        // Point n has x at n*2 and y at n*2+1. Eye heights use y differences (46/44, 41/37), eye
        // widths use x differences (42/45, 36/39), and mouth height is y of 66 against 62. points
        // must hold at least 67 pairs, or an ArrayIndexOutOfBoundsException follows.
        faceInfo.eyeLeftHeight = Math.abs(faceInfo.landmarks[46 * 2 + 1] - faceInfo.landmarks[44 * 2 + 1]);
        faceInfo.eyeLeftWidth = Math.abs(faceInfo.landmarks[42 * 2] - faceInfo.landmarks[45 * 2]);
        faceInfo.eyeRightHeight = Math.abs(faceInfo.landmarks[41 * 2 + 1] - faceInfo.landmarks[37 * 2 + 1]);
        faceInfo.eyeRightWidth = Math.abs(faceInfo.landmarks[36 * 2] - faceInfo.landmarks[39 * 2]);
        faceInfo.mouthHeight = Math.abs(faceInfo.landmarks[66 * 2 + 1] - faceInfo.landmarks[62 * 2 + 1]);

        if (LogUtils.enableLogV()) {
            sb.append(String.format("face[%d]%s\n", 0, faceInfo.rectForDraw));
        }
        faceInfos.add(faceInfo);


        statusBean.setFaceInfoList(faceInfos);
        return statusBean;
    }


    /**
     * 是否需要计算3D姿态：以第30号特征点的位移判断
     */
    private boolean needCalc3D(int[] newPoints, int[] oldPoints) {

        //无历史状态，首次运行
        if (oldPoints == null) {
            return true;
        }

        //有历史状态，但本次无人脸点
        if (newPoints == null) {
            return false;
        }

        // A move of more than one pixel on either axis triggers recomputation. For example, old
        // (100,200) and new (101,202) give diffX 1 and diffY 2, so the method returns true.
        float diffX = Math.abs(newPoints[30 * 2] - oldPoints[30 * 2]);
        float diffY = Math.abs(newPoints[30 * 2 + 1] - oldPoints[30 * 2 + 1]);

        LogUtils.obtain().output(false).format("needCalc3D[30]  old=%d new=%d diffX=%f diffY=%f")
                .i(oldPoints[30], newPoints[30], diffX, diffY);
        if (diffX > 1 || diffY > 1) {
            return true;
        }

        return false;
    }

    /**
     * Packs each group of four bytes into one float through ConvertUtils.bytesToFloat, so 16 bytes
     * give 4 floats. The length must be a multiple of four, or bytes[j + 3] runs past the end.
     */
    private float[] convertBytesToFloats(byte[] bytes) {
        final long timeStart = TimeUtils.currentTimeMillis();

        float[] floats = new float[bytes.length / 4];
        byte[] floatByte = new byte[4];
        for (int i = 0, j = 0; j < bytes.length; i++, j += 4) {
            floatByte[0] = bytes[j];
            floatByte[1] = bytes[j + 1];
            floatByte[2] = bytes[j + 2];
            floatByte[3] = bytes[j + 3];
            floats[i] = ConvertUtils.bytesToFloat(floatByte, 0);
        }

        if (LogUtils.enableLogV()) {
            LogUtils.obtain().v("time readImageDest ", TimeUtils.elapsedTime(timeStart));
        }

        return floats;
    }

    @WorkerThread
    private final boolean initEngine() {
        if (nativeImpl == null) {
            nativeImpl = new NativeImpl();
        }
        // Both model files sit in the ncnn folder of the model directory. A missing or unreadable
        // file returns false before init, and onStart then drops the engine.
        String path = this.getModelDir() + "ncnn/";
        String fileHaarFacedetection = path + "haarcascade_frontalface_alt.xml";
        String fileMatData = path + "MatData.yaml";
        LogUtils.i("startProcess  fileHaar_facedetection=", fileHaarFacedetection);
        File fd = new File(fileHaarFacedetection);
        if (!fd.exists() || !fd.canRead()) {
            LogUtils.e("模型不可用  ", fd);
            return false;
        }
        File fm = new File(fileMatData);
        if (!fm.exists() || !fm.canRead()) {
            LogUtils.e("模型不可用  ", fm);
            return false;
        }
        int cores = DeviceUtils.getNumberOfCPUCores();
        LogUtils.obtain().d("getNumberOfCPUCores:", cores);
        nativeImpl.init(LogUtils.getLogLevel(), cores, path, fileHaarFacedetection, fileMatData);

        return true;
    }

    @AnyThread
    private PointF[] buildDrawPoints(FaceInfo faceInfo, int previewWidth, int previewHeight) {
        // Wraps each x,y pair as a PointF. The landmarks are already mapped, so no coordinate
        // change happens here.
        int size = faceInfo.landmarks.length / 2;
        PointF[] points = new PointF[size];
        for (int i = 0; i < size; i++) {
            points[i] = new PointF(faceInfo.landmarks[i * 2], faceInfo.landmarks[i * 2 + 1]);
        }
        return points;
    }

    @AnyThread
    private RectF transformRect(Rect rect, int previewWidth, int previewHeight) {
        // Uses the same axis mapping as the landmark loop: left and right go through transformY
        // with the width, top and bottom through transformX with the height.
        RectF rectF = new RectF(rect);
        float width = previewWidth;
        rectF.left = transformY(rectF.left, width);
        rectF.right = transformY(rectF.right, width);
        float height = previewHeight;
        rectF.top = transformX(rectF.top, height);
        rectF.bottom = transformX(rectF.bottom, height);
        return rectF;
    }

    @Override
    public void onStart() {
        // Without readable model files the engine stays uninitialised, so it is dropped and
        // createStatus reports no face instead of calling into it.
        if (!initEngine()) {
            nativeImpl = null;
        }
    }

    @Override
    public void onStop() {

        // With the buffer set to null, the next run must reallocate it on its index-0 frame.
        if (nativeBuffer != null) {
            nativeBuffer.clear();
            nativeBuffer = null;
        }

        // Until onStart runs again, createStatus returns an empty status instead of calling into a
        // released engine.
        if (nativeImpl != null) {
            nativeImpl.release();
            nativeImpl = null;
        }

    }

    public int getScannerType() {
        return 4;
    }
}
