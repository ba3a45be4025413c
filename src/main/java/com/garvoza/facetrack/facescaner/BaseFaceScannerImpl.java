/*
 * Runs each camera frame through a face-analysis pipeline. processFaceFrame clones the source
 * image, trims it to multiples of 8, may downscale it by an even factor, applies the configured
 * rotation and mirroring, and hands a copy to the subclass hooks correctPose and createStatus for
 * face detection. The detected faces are then clamped and sorted, scored for sharpness, and fed
 * into a six-frame Face3D window that recognizes blinks, mouth openings and head nods. When living
 * mode is on, acceptFrame caches frames by index in frameInfoMap under lock, and processFaceFrame
 * attaches recent frames to the current one and evicts old ones. configure and onInit must be
 * called before frames arrive, because they set the rotation, the mirroring and the living
 * settings.
 */
package com.garvoza.facetrack.facescaner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import androidx.annotation.AnyThread;
import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.garvoza.base.algorithm.BaseAlgorithmProcess;
import com.garvoza.base.algorithm.FrameInfo;
import com.garvoza.base.core.C_Code;
import com.garvoza.base.core.C_Mat;
import com.garvoza.base.core.C_Rect;
import com.garvoza.base.core.Imgproc;
import com.garvoza.base.image.ImageBufferBean;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses supply correctPose and createStatus; the rest of the pipeline and the action
 * detection state live here.
 */
public abstract class BaseFaceScannerImpl extends BaseAlgorithmProcess implements IFaceScanner {

    /**
     * 判断眨眼 和 点头时候的窗口大小
     */
    public static final int FACE_WINDOW_SIZE = 6;

    public static final int NOD_MIN_FRAMES = 2;

    /**
     * Guards frameInfoMap, the cache of recent frames keyed by frame index, which acceptFrame
     * fills and processFaceFrame, onInit and clearCachedFrames read and prune.
     */
    public final Object lock = new Object();

    // 用于存储 最近的帧
    public HashMap<Integer, FaceFrameInfo> frameInfoMap = new HashMap<>(0);

    /**
     * Only 90, 180 and 270 cause a rotation in correctOrientation; any other value leaves the
     * image unrotated.
     */
    public int degree2Correctly = 0;

    public boolean mirrorH = false;

    public boolean mirrorV = false;

    /**
     * These four flags remember which half of a blink or mouth gesture has been seen across
     * frames; createAction sets them and resetAction clears them all together.
     */
    public boolean eyeOpened = false;

    public boolean eyeClosed = false;

    public boolean mouthOpened = false;

    public boolean mouthClosed = false;

    /**
     * Sliding window of the last FACE_WINDOW_SIZE first-face poses; createAction drops the oldest
     * entry when it is full, and resetAction empties it.
     */
    public final List<Face3D> face3dList = new ArrayList<>(FACE_WINDOW_SIZE);

    /**
     * Set by onInit; living mode caches and links frames only when it is enabled and livingFrames
     * is above 0.
     */
    public volatile boolean livingEnabled = false;
    public volatile int livingFrames = 0;
    public volatile boolean check3DEnabled = false;

    /**
     * 常量：图像大小到什么程度缩小
     */
    private final static int FACE_SIZE_SIDE = 120;

    public volatile String modelDir;
    /**
     * 图片缩小的比例
     * 1 为不缩小
     */
    public volatile int scaleDiv = 1;


    @Override
    @AnyThread
    public final String getTag() {
        return getClass().getSimpleName();
    }


    public BaseFaceScannerImpl(Context context) {
        super(context);
    }

    public boolean isCheck3DEnabled() {
        return check3DEnabled;
    }

    /**
     * 获取 模型目录
     */
    @AnyThread
    public final String getModelDir() {
        return modelDir;
    }

    /**
     * Reads the configuration, then either resizes the frame cache for living mode or clears it,
     * and finally resets any half-detected gesture.
     */
    @Override
    public void onInit(Object[] params) {
        // params must hold, in order, the model directory String, the livingEnabled boolean, the
        // livingFrames int and the check3DEnabled boolean. A shorter array or another type throws, and a
        // null boxed value throws on unboxing.
        this.modelDir = (String) params[0];
        this.livingEnabled = (boolean) params[1];
        this.livingFrames = (int) params[2];
        this.check3DEnabled = (boolean) params[3];
        // A new map replaces the old one here, so frames cached before re-initialization are
        // dropped in both branches.
        if (livingEnabled) {
            synchronized (lock) {
                this.frameInfoMap = new HashMap<>(livingFrames);
            }
        } else {
            synchronized (lock) {
                if (frameInfoMap != null) {
                    frameInfoMap.clear();
                }
            }
        }
        // Clears the gesture flags and the pose window, so a new configuration never completes a
        // gesture that was started under the old one.
        resetAction();
    }


    /**
     * 获取 图像缩小的比例
     */
    @AnyThread
    public final int getScaleDiv() {
        return scaleDiv;
    }

    /**
     * 是否有缩放
     */
    @AnyThread
    public final boolean isScaled() {
        return scaleDiv != 1;
    }


    /**
     * 子类处理 待检测的图像
     *
     * @param mSrc 待检测的图像
     */
    @WorkerThread
    public abstract void correctPose(ImageBufferBean mSrc);

    @AnyThread
    public double getDefaultDefinition() {
        return 0;
    }


    private boolean isRotated90() {
        return degree2Correctly == 90 || degree2Correctly == 270;
    }

    /**
     * 处理一帧
     *
     * @param index     扫描帧
     * @param imageInfo 原始图片
     */
    @Override
    public boolean processFrame(int index, @NonNull FrameInfo imageInfo) {
        return processFaceFrame(index, (FaceFrameInfo) imageInfo);
    }

    /**
     * Returns false only when the image is smaller than 8 pixels on either side. Otherwise it
     * fills bufferCorrectly, bufferProcess, statusBean, the timing fields, the definition values
     * and actionBean on frameInfo, and returns true.
     */
    public final boolean processFaceFrame(int index, @NonNull FaceFrameInfo frameInfo) {
        // 生成 bufferCorrect
        C_Mat bufferCorrect = frameInfo.getBufferSrc().buffer.clone();
        int bufferCorrectWidth = bufferCorrect.width();
        int bufferCorrectHeight = bufferCorrect.height();
        if (bufferCorrectWidth < 8 || bufferCorrectHeight < 8) {
            return false;
        }
        // cutX and cutY are the largest multiples of 8 that fit, or -1 when the side is already
        // aligned; for example, width 645 gives 640.
        int cutX = bufferCorrectWidth % 8 == 0 ? -1 : (bufferCorrectWidth - bufferCorrectWidth % 8);
        int cutY = bufferCorrectHeight % 8 == 0 ? -1 : (bufferCorrectHeight - bufferCorrectHeight % 8);
        // The trim runs only when both sides are misaligned: 645x485 is cut to 640x480, but
        // 645x480 keeps its width of 645.
        if (cutX > 0 && cutY > 0) {
            long timeCut = TimeUtils.markTime();
            Imgproc.cut(bufferCorrect, 0, 0, cutX, cutY);
            if (LogUtils.enableLogV()) {
                LogUtils.obtain().v("time Imgproc.cut=", TimeUtils.elapsedTime(timeCut));
            }
        }


        // The divisor comes from the shorter side divided by FACE_SIZE_SIDE. For 640x480 it is
        // 480/120 = 4, and for 1280x720 it is 6.
        int newScaleDiv = 1;
        if (bufferCorrect.width() > FACE_SIZE_SIDE || bufferCorrect.height() > FACE_SIZE_SIDE) {
            if (bufferCorrect.width() > bufferCorrect.height()) {
                newScaleDiv = (bufferCorrect.height() / FACE_SIZE_SIDE);
            } else {
                newScaleDiv = (bufferCorrect.width() / FACE_SIZE_SIDE);
            }
            // Odd divisors are bumped to the next even value: 480x360 gives 360/120 = 3, which
            // becomes 4; 200x150 gives 1, which becomes 2.
            if ((newScaleDiv & 0x01) == 1) {
                newScaleDiv++;
            }
        }
        // A divisor of 0 stays at 0 and is treated as "no scaling". For example, 130x100 gives
        // 100/120 = 0, so scaleDiv becomes 1.
        if (newScaleDiv >= 2) {
            // With the default formats {gray, rgb}, the image is converted to gray before scaling.
            if (containsValue(getImageFormats(), C_Code.format_gray)) {
                Imgproc.convertToGray(bufferCorrect);
            } else {
                if (containsValue(getImageFormats(), C_Code.format_rgb)) {
                    Imgproc.convertToRgb(bufferCorrect);
                } else {
                    Imgproc.convertToRgb(bufferCorrect);
                }
            }
            // If the division fails, scaleDiv falls back to 1 so that later coordinate users do
            // not assume a reduced image.
            boolean scaled = Imgproc.div(bufferCorrect, newScaleDiv, newScaleDiv);
            LogUtils.obtain().v("Imgproc.div  ", scaled);
            if (scaled) {
                this.scaleDiv = newScaleDiv;
            } else {
                this.scaleDiv = 1;
            }
        } else {
            this.scaleDiv = 1;
        }
        // The frame records the divisor actually applied, so callbacks can map face coordinates
        // back to the unscaled source.
        frameInfo.setScaleDiv(this.scaleDiv);
        frameInfo.bufferCorrectly = new ImageBufferBean(bufferCorrect);

        // 第一步 校正姿态
        long timeCorrect = TimeUtils.markTime();
        // Rotation and mirroring run on bufferCorrectly before any clone is taken, so the
        // definition copy, the process buffer and checkDefinition all see the corrected
        // orientation.
        correctOrientation(frameInfo.bufferCorrectly);
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().v("time poseCorrectly=", TimeUtils.elapsedTime(timeCorrect));
        }
        // 校正后的图像副本
        ImageBufferBean bufferDefinition = frameInfo.bufferCorrectly.clone();
        long timeCreateBufferBean = TimeUtils.markTime();
        // correctPose receives a clone, not bufferCorrectly itself; bufferCorrectly is read again
        // later in checkDefinition.
        frameInfo.bufferProcess = createProcessBuffer(frameInfo);
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().v("time timeCreateBufferProcess=", TimeUtils.elapsedTime(timeCreateBufferBean));
        }

        // 计算耗时时间
        frameInfo.timespanPretreatment = TimeUtils.timespan(frameInfo.getTimeStart());
        long timeCheckFaceStart = TimeUtils.currentTime();
        // 执行人脸检测
        StatusBean statusBean = createStatus(index, frameInfo.getIndex(), frameInfo.bufferProcess, bufferDefinition);
        frameInfo.timespanCheckFace = TimeUtils.timespan(timeCheckFaceStart);
        // createStatus is declared @NonNull; a null result aborts the frame with an exception
        // instead of leaving statusBean empty.
        if (statusBean == null) {
            throw new RuntimeException("createStatus  不能返回 null");
        } else {
            if (statusBean.getFaceInfoList() != null && statusBean.getFaceInfoList().size() > 1) {
                // Faces are sorted by ascending id, so createAction's choice of element 0 always
                // follows the face with the lowest id.
                Collections.sort(statusBean.getFaceInfoList(), (o1, o2) -> (int) (o1.id - o2.id));
            }
            // 校正数据
            normalizeFaceInfo(statusBean);
        }
        // 赋值给后续流程
        frameInfo.statusBean = statusBean;

        // 检查 人脸清晰度
        long timeCheckDefinitionStart = TimeUtils.currentTime();
        // Runs after normalizeFaceInfo, so the chosen face's sizes have already been clamped when
        // it is measured.
        checkDefinition(frameInfo);
        frameInfo.timespanCheckDefinition = TimeUtils.timespan(timeCheckDefinitionStart);

        // Returns null when no face was found; otherwise it returns an ActionBean whose type is 0
        // (none), 1 (blink), 2 (mouth) or 4 (nod).
        frameInfo.actionBean = createAction(frameInfo.statusBean);

        // Living linkage: attach the cached frames from the last livingFrames indices to this
        // frame, then evict older cache entries.
        if (livingEnabled && livingFrames > 0) {
            synchronized (lock) {
                frameInfo.livingData = new ArrayList<>(frameInfoMap.size());
                // With livingFrames 5 and index 12, keys 7 through 12 that are present are
                // collected, including frame 12 itself if acceptFrame cached it.
                int startIndex = frameInfo.getIndex() - livingFrames;
                if (startIndex < 0) {
                    startIndex = 0;
                }
                for (int i = startIndex; i <= frameInfo.getIndex(); i++) {
                    if (frameInfoMap.containsKey(i)) {
                        frameInfo.livingData.add(frameInfoMap.get(i));
                    }
                }
                // Keys at or below index minus livingFrames are removed. In the example above only
                // key 7 is dropped, even though it was just added to livingData.
                long timeRemove = (frameInfo.getIndex() - livingFrames);
                Iterator<Map.Entry<Integer, FaceFrameInfo>> iterator = frameInfoMap.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Integer, FaceFrameInfo> entry = iterator.next();
                    int k = entry.getKey();
                    if(k<=timeRemove){
                        iterator.remove();
                        LogUtils.obtain().v("mapFrameInfo.remove ", k);
                    }
                    // Frames older than the current one have their own livingData cleared,
                    // including entries removed in this same pass, so only the newest frame keeps
                    // a populated window.
                    if (k < frameInfo.getIndex()) {
                        List<FaceFrameInfo> data = entry.getValue().livingData;
                        if (data!=null&&!data.isEmpty()) {
                            data.clear();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Linear search used to test the format list returned by getImageFormats.
     */
    private boolean containsValue(int[] ary, int val) {
        for (int elem : ary) {
            if (elem == val) {
                return true;
            }
        }
        return false;
    }

    /**
     * 检查 人脸数据是否 有未初始化的数据
     *
     * @param statusBean
     */
    private void normalizeFaceInfo(StatusBean statusBean) {
        if (statusBean == null || statusBean.getFaceInfoList() == null || statusBean.getFaceInfoList().isEmpty()) {
            return;
        }
        // Each non-positive landmark size is raised to 1, so the ratio below and the eye and mouth
        // ratios in createAction never divide by zero.
        for (FaceInfo faceInfo : statusBean.getFaceInfoList()) {
            // 矫正数据
            if (faceInfo.earLeftWidth <= 0) {
                faceInfo.earLeftWidth = 1;
            }
            if (faceInfo.earLeftHeight <= 0) {
                faceInfo.earLeftHeight = 1;
            }

            if (faceInfo.earRightWidth <= 0) {
                faceInfo.earRightWidth = 1;
            }
            if (faceInfo.earRightHeight <= 0) {
                faceInfo.earRightHeight = 1;
            }

            if (faceInfo.eyeLeftWidth <= 0) {
                faceInfo.eyeLeftWidth = 1;
            }
            if (faceInfo.eyeLeftHeight <= 0) {
                faceInfo.eyeLeftHeight = 1;
            }

            if (faceInfo.eyeRightWidth <= 0) {
                faceInfo.eyeRightWidth = 1;
            }
            if (faceInfo.eyeRightHeight <= 0) {
                faceInfo.eyeRightHeight = 1;
            }
            if (faceInfo.mouthWidth <= 0) {
                faceInfo.mouthWidth = 1;
            }
            if (faceInfo.mouthHeight <= 0) {
                faceInfo.mouthHeight = 1;
            }

            if (faceInfo.noseWidth <= 0) {
                faceInfo.noseWidth = 1;
            }
            if (faceInfo.noseHeight <= 0) {
                faceInfo.noseHeight = 1;
            }
            // Stores the sum of the left and right height-to-width ratios, not their mean: two
            // 10x3 eyes give 0.6. createAction computes its own halved value, 0.3.
            faceInfo.eyeAspectRatio = ((float) faceInfo.eyeLeftHeight / (float) faceInfo.eyeLeftWidth + (float) faceInfo.eyeRightHeight / (float) faceInfo.eyeRightWidth);
        }
    }


    /**
     * 通知上层 本次检测的结果
     */
    public void notifyCallbacks(@NonNull FaceFrameInfo iFrameInfo) {
        // Both callback methods fire on every frame, "changed" before "updated"; the registered
        // callback must implement IFaceStatusCallback, or the cast throws.
        if (getCallback() != null) {
            ((IFaceStatusCallback) getCallback()).onFaceStatusChanged(iFrameInfo);
            ((IFaceStatusCallback) getCallback()).onFaceStatusUpdated(iFrameInfo);
        }
    }

    @Override
    public void prepareFrame(@NonNull FrameInfo iFrameInfo) {
        notifyCallbacks((FaceFrameInfo) iFrameInfo);
    }


    @Override
    public void onStopped() {
        // Stopping empties the frame cache under lock but leaves the gesture flags and the pose
        // window as they are.
        clearCachedFrames();
    }

    /**
     * Clones the corrected buffer and lets the subclass adjust that clone, which becomes
     * frameInfo.bufferProcess for createStatus.
     */
    @WorkerThread
    private ImageBufferBean createProcessBuffer(FaceFrameInfo frameInfo) {
        ImageBufferBean bufferImpl = frameInfo.bufferCorrectly.clone();
        // 子类处理
        correctPose(bufferImpl);
        return bufferImpl;
    }

    /**
     * 裁剪幽灵区域
     *
     * @param bufferImpl 采集的图片
     * @param frameInfo  幽灵区
     */
    @Deprecated
    private void cutDetectionArea(ImageBufferBean bufferImpl, FaceFrameInfo frameInfo) {
        // Clamps the detection area to the buffer, shrinks it to even width and height, writes the
        // adjusted rectangle back to the frame, and then crops the buffer to it.
        if (frameInfo.getDetectionArea() != null) {
            C_Rect detectionArea = new C_Rect(frameInfo.getDetectionArea());
            if (detectionArea.left < 0) {
                detectionArea.left = 0;
            }
            if (detectionArea.top < 0) {
                detectionArea.top = 0;
            }
            if (detectionArea.right > bufferImpl.buffer.right()) {
                detectionArea.right = bufferImpl.buffer.right();
            }
            if (detectionArea.bottom > bufferImpl.buffer.bottom()) {
                detectionArea.bottom = bufferImpl.buffer.bottom();
            }
            // An area narrower or shorter than 2 leaves both the buffer and the frame's area
            // untouched. A width of 101 loses one column from the right, giving 100.
            if (detectionArea.width() >= 2 && detectionArea.height() >= 2) {
                if (detectionArea.width() % 2 != 0) {
                    detectionArea.right -= 1;
                }
                if (detectionArea.height() % 2 != 0) {
                    detectionArea.bottom -= 1;
                }
                Rect finalDetectionAreaRect = new Rect();
                detectionArea.toRect(finalDetectionAreaRect);
                frameInfo.setDetectionArea(finalDetectionAreaRect);
                LogUtils.obtain().format("cut ...\nrect:%s\n buffer:%s").v(detectionArea, bufferImpl.buffer);
                // A failed crop is only logged, and the frame keeps the adjusted area even though
                // the buffer was not cut.
                if (!Imgproc.cutRect(bufferImpl.buffer, detectionArea)) {
                    LogUtils.obtain().format("cut failed\nrect:%s\n buffer:%s").e(detectionArea, bufferImpl.buffer);
                }
            }
        }
    }

    /**
     * Takes the lock because acceptFrame and processFaceFrame may touch the map from other
     * threads.
     */
    @Override
    public final void clearCachedFrames() {
        synchronized (lock) {
            frameInfoMap.clear();
        }
    }

    @Override
    @WorkerThread
    public final void correctOrientation(ImageBufferBean bufferBean) {
        // The rotation runs first, so the mirror flips below act on the already rotated image; for
        // 90 or 270, a horizontal flip mirrors what was the source's vertical axis.
        switch (degree2Correctly) {
            case 90:
                Imgproc.rotate90Again(bufferBean.buffer);
                break;
            case 270:
                Imgproc.rotate270(bufferBean.buffer);
                break;
            case 180:
                Imgproc.rotate180(bufferBean.buffer);
                break;
            default:
                break;
        }
        // 镜像
        if (isMirrorH()) {
            LogUtils.obtain().v("flipH。。。");
            Imgproc.flipHorizontal(bufferBean.buffer);
        }
        // 上下翻转
        if (isMirrorV()) {
            LogUtils.obtain().v("flipV。。。");
            Imgproc.flipVertical(bufferBean.buffer);
        }
    }

    /**
     * 子类重写这个
     * 执行人脸检测
     *
     * @param srcBuffer    需要检测的图片
     * @param correctBuff 校正后的图片
     */
    @NonNull
    @WorkerThread
    public abstract StatusBean createStatus(int scanIndex, long frameIndex, ImageBufferBean srcBuffer, ImageBufferBean correctBuff);

    /**
     * Identity mappings here; the coordinates are returned unchanged.
     */
    @AnyThread
    public float transformX(float px, float oriWidth) {
        return px;
    }

    @AnyThread
    public float transformY(float py, float oriHeight) {
        return py;
    }

    /**
     * 检查眨眼 张嘴 和 点头
     *
     * @param statusBean
     */
    @SuppressLint("DefaultLocale")
    @AnyThread
    private ActionBean createAction(StatusBean statusBean) {
        // Blink, mouth and nod are tested in that order. Blink and mouth both call resetAction,
        // which empties face3dList; the nod check then sees a short window, so at most one gesture
        // fires per frame.
        ActionBean actionBean = new ActionBean();
        actionBean.setType(0);
        // Only the first face, the one with the lowest id after sorting, drives gesture detection.
        if (statusBean != null && (statusBean.getFaceInfoList() != null && !statusBean.getFaceInfoList().isEmpty())) {
            LogUtils.obtain().tag(getTag()).v("createAction  statusBean=", statusBean);
            FaceInfo faceInfo = statusBean.getFaceInfoList().get(0);
            // Keeps the window at FACE_WINDOW_SIZE by dropping the oldest pose before adding the
            // new one.
            if (face3dList.size() == FACE_WINDOW_SIZE) {
                face3dList.remove(0);
            }
            face3dList.add(new Face3D(faceInfo));
            float offsetTop;
            float maxTopAll = -Float.MAX_VALUE, minTopAll = Float.MAX_VALUE;
            float offsetLeft;
            float maxLeftAll = -Float.MAX_VALUE, minLeftAll = Float.MAX_VALUE;
            for (Face3D f : face3dList) {
                if (f.top > maxTopAll) {
                    maxTopAll = f.top;
                }
                if (f.top < minTopAll) {
                    minTopAll = f.top;
                }
                if (f.left > maxLeftAll) {
                    maxLeftAll = f.left;
                }
                if (f.left < minLeftAll) {
                    minLeftAll = f.left;
                }
            }
            offsetTop = maxTopAll - minTopAll;
            offsetLeft = maxLeftAll - minLeftAll;
            // If the face box's top or left moved more than 5 within the window, any partial blink
            // is discarded. Mouth state and the pose window are kept.
            if (Math.abs(offsetTop) > 5 || Math.abs(offsetLeft) > 5) {
                // 头在晃动
                LogUtils.obtain().format("清空眨眼标志  因为头部在晃动  offsetTop=%.2f offsetLeft=%.2f").d(offsetTop, offsetLeft);
                eyeOpened = false;
                eyeClosed = false;
            } else {
                LogUtils.obtain().format("offsetTop=%.2f offsetLeft=%.2f").v(offsetTop, offsetLeft);
            }
            // normalizeFaceInfo has already raised this to at least 1, so on the processFaceFrame
            // path this test passes.
            if (faceInfo.eyeLeftHeight > 0) {
                float eyeAspectRatio = ((float) faceInfo.eyeLeftHeight / (float) faceInfo.eyeLeftWidth + (float) faceInfo.eyeRightHeight / (float) faceInfo.eyeRightWidth) / 2;
                LogUtils.obtain().tag(getTag())
                        .format("compile eyeAspectRatio=%f").v(eyeAspectRatio);
                // A mean ratio of 0.25 or more counts as open, and below 0.2 counts as closed; 0.2
                // to 0.25 changes nothing. For example, a frame at 0.15 followed by one at 0.3
                // reports a blink.
                if (eyeAspectRatio >= 0.25f) {
                    LogUtils.obtain().tag(getTag()).v("compile action... eye  Open");
                    eyeOpened = true;
                    if (eyeClosed) {
                        // 发送 眨眼了
                        LogUtils.obtain().tag(getTag()).d("确认眨眼了");
                        actionBean.setType(1);
                        resetAction();
                    }
                } else if (eyeAspectRatio < 0.2f) {
                    eyeClosed = true;
                    LogUtils.obtain().tag(getTag()).v("compile action... eye  close");
                }
            }

            // Mouth openness is the mouth height divided by the face width. With width 100, a
            // mouth of 20 (0.2) marks it open, and a later mouth of 10 (0.1) confirms the gesture.
            if (faceInfo.mouthHeight > 0) {
                float scaleFaceW2MouthHeight = (float) faceInfo.mouthHeight / (float) faceInfo.width();
                LogUtils.obtain().tag(getTag())
                        .format("compile mouthHeight=%s vs face.width=%s  div=%f")
                        .v(faceInfo.mouthHeight, faceInfo.width(), scaleFaceW2MouthHeight);
                if (scaleFaceW2MouthHeight < 0.12f) {
                    LogUtils.obtain().tag(getTag()).v("compile action... mouth  close");
                    mouthClosed = true;
                    if (mouthOpened) {
                        LogUtils.obtain().tag(getTag()).d("确认张嘴了  ", scaleFaceW2MouthHeight);
                        actionBean.setType(2);
                        resetAction();
                    }
                }
                // This test runs after the close test, so a frame that both reopens the mouth and
                // follows a confirmation leaves mouthOpened set for the next cycle.
                if (scaleFaceW2MouthHeight > 0.18f) {
                    LogUtils.obtain().tag(getTag()).v("compile action... mouth  Open ");
                    mouthOpened = true;
                }
            }

            // Nod detection needs 3D pose data. A positive checkHeadNod is then confirmed by
            // confirmHeadNod, which resets the state whether or not it reports the nod.
            if (faceInfo.poseOf3d) {
                // 点头
                if (checkHeadNod(faceInfo, actionBean)) {
                    LogUtils.obtain().d("checkNodeHead true");
                    confirmHeadNod(faceInfo, actionBean);
                } else {
                    LogUtils.obtain().d("checkNodeHead false");
                }
            }
        } else {
            // With no face the whole gesture state is dropped, and the caller gets null instead of
            // a type-0 bean.
            resetAction();
            actionBean = null;
        }
        return actionBean;
    }

    /**
     * 检查 点头动作
     *
     * @param faceInfo
     * @param actionBean
     */
    private boolean checkHeadNod(FaceInfo faceInfo, ActionBean actionBean) {
        // Accepts a nod only from a full six-pose window in which pitch falls steadily from its
        // peak to a later valley, yaw stays steady, and the face box's top keeps rising across the
        // same span.
        LogUtils.obtain().tag(getTag(), "checkNodeHead").d("checkNodeHead ...");

        // 检查面部动作
        if (face3dList.size() != FACE_WINDOW_SIZE) {
            LogUtils.obtain().tag(getTag(), "checkNodeHead").format("headNod false;list3dData=%d<%d ")
                    .d(face3dList.size(), FACE_WINDOW_SIZE);
            return false;
        }
        // 角度最大的 index 和 最小的index
        int iMax = 0, iMin = 0;
        // Strict comparisons keep the first index of equal extremes. Pitches [10,8,5,2,1,1] give
        // iMax=0 and iMin=4.
        float maxPitch = -Float.MAX_VALUE, minPitch = Float.MAX_VALUE;
        float offsetPitch;
        float minYaw = Float.MAX_VALUE;
        int count = 0;

        for (Face3D f : face3dList) {
            if (f.pitch > maxPitch) {
                maxPitch = f.pitch;
                iMax = count;
            }
            if (f.pitch < minPitch) {
                minPitch = f.pitch;
                iMin = count;
            }
            ++count;
        }
        offsetPitch = maxPitch - minPitch;
        // Rejects a window whose peak pitch exceeds 20 or whose pitch range is under 6; the
        // example range of 9 with a peak of 10 passes.
        if (maxPitch > 20.0F || offsetPitch < 6.0F) {
            LogUtils.obtain().tag(getTag(), "checkNodeHead").format("headNod false;maxPitch=%.2f  diffPitch=%.2f<%.2f")
                    .d(maxPitch, offsetPitch, 6.0F);
            return false;
        }

        LogUtils.obtain().tag(getTag(), "checkNodeHead").format("maxIndex=%d minIndex=%d diffPitch=%.2f")
                .d(iMax, iMin, offsetPitch);
        // The peak must come no later than the valley. If the maximum is later, pitch rose over
        // time, which is not the pattern accepted here.
        if (iMax > iMin) {
            // 先俯后仰
            LogUtils.obtain().tag(getTag(), "checkNodeHead").format("ignore minIndex(%d)>=maxIndex(%d)  ").d(iMin, iMax);
            return false;
        }
        // 在最大和最小之间的 帧数
        int count2Valley = iMin - iMax + 1;
        // The span from peak to valley must cover at least 3 frames. The example covers 0 to 4, so
        // count2Valley is 5.
        if (count2Valley < 3) { // 快速局部点头
            LogUtils.obtain().tag(getTag(), "checkNodeHead").format("峰值和谷值相聚太近  可能是快速晃动引起的  %d<%d ")
                    .d(count2Valley, 3);
            return false;
        }

        // 判断中间的 数据 是否没问题
        if (LogUtils.enableLogD()) {
            StringBuilder sb = new StringBuilder();
            sb.append("检查点头 data from max2min:");
            for (int i = iMax; i <= iMin; ++i) {
                sb.append(String.format("\n[%d]=%f", i, face3dList.get(i).pitch));
            }
            LogUtils.obtain().tag(getTag(), "checkNodeHead").d(sb.toString());
        }
        count = 0;
        // Counts the steps in which pitch rises instead of falling. With count2Valley 5, one bad
        // step gives 0.2 and passes; two give 0.4 and exceed 0.3.
        for (int i = iMax; i < iMin; ++i) {
            if (face3dList.get(i).pitch - face3dList.get(i + 1).pitch < 0) {
                ++count;
            }
        }
        float errorPercent = 1.0F * count / count2Valley;
        if (errorPercent > 0.3F) { // 30%的数据异常
            LogUtils.obtain().tag(getTag(), "checkNodeHead").format("ignore count=%d errorCount=%d errorPercent=%.3f")
                    .d(count2Valley, count, errorPercent);
            return false;
        }

        // 判断左右 也就是yaw
        float offsetYaw;
        float maxYaw = -Float.MAX_VALUE;
        int iStart;
        int iEnd;
        iStart = iMax;
        iEnd = iMin;
        // Yaw range over the peak-to-valley span must stay within 10, otherwise the motion is
        // treated as a head shake.
        for (int i = iStart; i <= iEnd; ++i) {
            Face3D f = face3dList.get(i);
            if (f.yaw > maxYaw) {
                maxYaw = f.yaw;
            }
            if (f.yaw < minYaw) {
                minYaw = f.yaw;
            }
        }
        offsetYaw = Math.abs(maxYaw - minYaw);
        LogUtils.obtain().tag(getTag(), "checkNodeHead").format("yaw检测 offsetYaw=%.2f maxYaw=%.2f minYaw=%.2f")
                .d(offsetYaw, maxYaw, minYaw);
        if (offsetYaw > 10f) {
            LogUtils.obtain().tag(getTag(), "checkNodeHead").d("检查点头  摇头幅度太大 ", offsetYaw);
            return false;
        }

        // 判断人脸位移
        if (LogUtils.enableLogD()) {
            StringBuilder sb = new StringBuilder();
            sb.append("检查人脸位移 data from max2min:");
            for (int i = iStart; i <= iEnd; ++i) {
                sb.append(String.format("\n[%d]=%f", i, face3dList.get(i).top));
            }
            LogUtils.obtain().tag(getTag(), "checkNodeHead").d(sb.toString());
        }
        // 检查人脸位移
        count = 0;
        // A step counts as bad when top does not strictly increase, so equal consecutive tops also
        // count against the nod.
        for (int i = iStart; i < iEnd; ++i) {
            if (!(face3dList.get(i + 1).top - face3dList.get(i).top > 0)) {
                ++count;
            }
        }
        // Again divided by count2Valley rather than the number of steps: one bad step out of 5
        // frames gives exactly 0.2, which passes; two give 0.4, which fails.
        errorPercent = 1.0F * count / count2Valley;
        if (errorPercent > 0.2F) { // 20%的人脸位移不正常
            LogUtils.obtain().tag(getTag(), "checkNodeHead").d("人脸位移不正常  应该是晃动手机引起的 ");
            return false;
        }
        LogUtils.obtain().tag(getTag(), "checkNodeHead").d("确认点头了  但是姿态还不一定正常");
        return true;
    }


    /**
     * Reports a nod (type 4) only if the pitch of the newest poses has settled. Both outcomes call
     * resetAction, so a nod needs a fresh full window before it can fire again.
     */
    private void confirmHeadNod(FaceInfo faceInfo, ActionBean actionBean) {
        LogUtils.obtain().tag(getTag(), "checkNodeHeadNormal").d("checkNodeHeadNormal ...");
        LogUtils.obtain().tag(getTag(), "checkNodeHeadNormal").d("face.pitch=", faceInfo.pitchOf3d);
        // 确认 头部回到 原始的位置
        if (faceInfo.pitchOf3d < -20f) {
            // 没回到原始的位置
            LogUtils.obtain().tag(getTag(), "checkNodeHeadNormal").d("头部未回归正常值 ");
        }
        // 再看最近 两帧的 数据  看是否已经回到正常值
        float offsetPitch;
        float minPitch = Float.MAX_VALUE;
        float maxPitch = -Float.MAX_VALUE;
        int findIndex = 0;
        int findCount = 2;
        // Starting from the newest pose, the loop reads at most two entries; with six poses it
        // reads indices 5 and 4.
        findIndex = face3dList.size() - 1;
        do {
            Face3D f = face3dList.get(findIndex);
            if (f.pitch > maxPitch) {
                maxPitch = f.pitch;
            }
            if (f.pitch < minPitch) {
                minPitch = f.pitch;
            }
            LogUtils.obtain().tag(getTag(), "checkNodeHeadNormal")
                    .format("头部回归稳定 数据:list3dData[%d].pitch=%.2f max=%.2f min=%.2f")
                    .d(findIndex, f.pitch, maxPitch, minPitch);
            --findIndex;
        } while (--findCount != 0 && findIndex != 0);
        // A pitch spread over 5 between those two poses means the head is still moving. For
        // example, pitches 1 and 3 (spread 2) confirm the nod.
        offsetPitch = Math.abs(maxPitch - minPitch);
        if (offsetPitch > 5) {
            LogUtils.obtain().tag(getTag(), "checkNodeHeadNormal")
                    .format("头部虽然归位  但是晃动太大 offset=%.2f max=%.2f  min=%.2f")
                    .d(offsetPitch, maxPitch, minPitch);
            resetAction();
            return;
        }
        LogUtils.obtain().tag(getTag(), "checkNodeHeadNormal").d("确认点头了  ", faceInfo.pitchOf3d);
        actionBean.setType(4);
        resetAction();
    }

    /**
     * No-op hook; nothing in this class calls it.
     */
    public void onAction(FaceInfo faceInfo, ActionBean actionBean) {
    }


    /**
     * @param bounds x0 y0 x1 y1 ...
     */
    @AnyThread
    public RectF boundingRect(int[] bounds) {
        // Reads the array as x,y pairs and returns the min and max corners. For example, [3,4,1,9]
        // gives (1,4,3,9).
        int[] minMax = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE,
                Integer.MIN_VALUE, Integer.MIN_VALUE};
        // A trailing unpaired value is ignored. An empty array leaves the sentinels in place,
        // giving left and top at Integer.MAX_VALUE and right and bottom at Integer.MIN_VALUE.
        for (int i = 0; i < bounds.length / 2; i++) {
            int bx = bounds[i * 2];
            int by = bounds[i * 2 + 1];
            if (bx < minMax[0]) {
                minMax[0] = bx;
            }
            if (by < minMax[1]) {
                minMax[1] = by;
            }
            if (bx > minMax[2]) {
                minMax[2] = bx;
            }
            if (by > minMax[3]) {
                minMax[3] = by;
            }
        }
        return new RectF(minMax[0], minMax[1], minMax[2], minMax[3]);
    }

    @AnyThread
    @CallSuper
    private void resetAction() {
        // Called on init, on completed or rejected gestures, and when no face is present; it
        // clears both the flags and the pose window.
        LogUtils.obtain().printStackTrace(true).tag(getTag()).v("resetAction");
        eyeOpened = false;
        eyeClosed = false;
        mouthOpened = false;
        mouthClosed = false;
        face3dList.clear();
    }

    @AnyThread
    public boolean isMirrorH() {
        return mirrorH;
    }

    @AnyThread
    public boolean isMirrorV() {
        return mirrorV;
    }

    /**
     * processFaceFrame checks this list for gray before rgb, so including gray makes scaled frames
     * grayscale.
     */
    @Override
    public int[] getImageFormats() {
        return new int[]{C_Code.format_gray, C_Code.format_rgb};
    }

    /**
     * The new values take effect from the next correctOrientation call, that is, from the next
     * processed frame.
     */
    @Override
    public final void configure(int degree2Correctly, boolean mirrorH, boolean mirrorV) {
        LogUtils.obtain().format(
                "setImageViewPreActionConfig degree2Correctly=%d mirrorH=%s mirrorV=%s")
                .i(degree2Correctly, mirrorH, mirrorV);
        this.degree2Correctly = degree2Correctly;
        this.mirrorH = mirrorH;
        this.mirrorV = mirrorV;
    }

    @Override
    public boolean acceptFrame(@NonNull FrameInfo info) {
        return cacheLivingFrame((FaceFrameInfo) info);
    }

    /**
     * Caches the frame by index only in living mode; a repeated index replaces the earlier frame.
     * The method returns true in both modes.
     */
    public boolean cacheLivingFrame(@NonNull FaceFrameInfo frame) {
        if (livingEnabled && livingFrames > 0) {
            synchronized (lock) {
                frameInfoMap.put(frame.getIndex(), frame);
                LogUtils.obtain().format("mapFrameInfo.put %d  size=%d").v(frame.getIndex(), frameInfoMap.size());
            }
        }
        return true;
    }

    private void checkDefinition(FaceFrameInfo frameInfo) {
        // Finds the largest face, crops a widened box around it from bufferCorrectly, and stores
        // the first sharpness score in frameInfo.definition and in that face's definitionList.
        if (frameInfo.statusBean == null
                || frameInfo.statusBean.getFaceInfoList() == null || frameInfo.statusBean.getFaceInfoList().isEmpty()) {
            return;
        }
        LogUtils.obtain().v("\ncheckDefinition。。.");
        List<FaceInfo> faceList = new ArrayList<>(frameInfo.statusBean.getFaceInfoList().size());
        for (FaceInfo faceInfo : frameInfo.statusBean.getFaceInfoList()) {
            faceList.add(faceInfo);
        }
        FaceInfo faceInfoMax = null;
        if (faceList.isEmpty()) {
            LogUtils.obtain().e("无可用的人脸");
            return;
        }
        // 取面积最大的人脸
        for (FaceInfo faceInfo : faceList) {
            if (faceInfoMax == null) {
                faceInfoMax = faceInfo;
            } else {
                // The largest face is chosen by width times height; on equal area, the earlier
                // face in sorted order is kept.
                if (faceInfo.width() * faceInfo.height() > faceInfoMax.width() * faceInfoMax.height()) {
                    faceInfoMax = faceInfo;
                }
            }
        }
        // The box widens by width/8 on each side and by height/10 at the bottom. offsetTop 2 means
        // height*2/4, so half the face height is added above.
        int offsetTop = 2;
        int offsetLeft = faceInfoMax.width() / 8;
        int offsetRight = faceInfoMax.width() / 8;
        int offsetBottom = faceInfoMax.height() / 10;
        int rectFaceLeft, rectFaceTop, rectFaceRight, rectFaceBottom;

        rectFaceLeft = faceInfoMax.left - offsetLeft;
        rectFaceRight = faceInfoMax.right + offsetRight;
        // For a face at left 100, top 100, right 180, bottom 200 (80x100), the box becomes left
        // 90, top 50, right 190, bottom 210.
        rectFaceTop = (int) (faceInfoMax.top - faceInfoMax.height() * (float) offsetTop / (offsetTop + 2));
        rectFaceBottom = faceInfoMax.bottom + offsetBottom;

        C_Mat frameFace = frameInfo.bufferCorrectly.buffer.clone();
        Rect rectFace = new Rect(rectFaceLeft, rectFaceTop, rectFaceRight, rectFaceBottom);
        // Clamps the box to the image, with right and bottom at most width-1 and height-1, so the
        // inclusive crop size below stays inside the image.
        if (rectFace.left < 0) {
            rectFace.left = 0;
        }
        if (rectFace.top < 0) {
            rectFace.top = 0;
        }
        if (rectFace.right >= frameFace.width()) {
            rectFace.right = frameFace.width() - 1;
        }
        if (rectFace.bottom >= frameFace.height()) {
            rectFace.bottom = frameFace.height() - 1;
        }
        // 检查人脸区域 是否太小
        float sizeFace = rectFace.width();
        // sizeFace is right minus left, which is 100 in the example, and faces narrower than 4
        // pixels are skipped. The crop size below adds 1, giving 101.
        if (sizeFace < 4) {
            LogUtils.obtain().v("人脸区域太小 不适合检测");
            return;
        }
        // Width and height are inclusive pixel counts, unlike Rect.width(), which excludes the
        // right edge.
        int cutFaceW = rectFace.right - rectFace.left + 1;
        int cutFaceH = rectFace.bottom - rectFace.top + 1;
        long timeCutFace = TimeUtils.currentTime();
        if (!Imgproc.cut(frameFace, rectFace.left, rectFace.top, cutFaceW, cutFaceH)) {
            LogUtils.obtain().throwException(true).format("Imgproc.cut fail;\n%s\n%s").e(rectFace, frameFace);
        }
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().v("time cut face=", TimeUtils.elapsedTime(timeCutFace));
        }
        // 计算清晰度
        double definitionTotal = 0;
        // Only the first score is used; a null or empty result leaves the definition at 0.
        float[] scores = Imgproc.getDefinition(frameFace);
        if (null != scores && scores.length > 0) {
            definitionTotal = scores[0];
        }
        frameInfo.definition = definitionTotal;
        // The per-width percentages are computed only for the verbose log and are not stored
        // anywhere.
        float[] definitionList = new float[]{(float) definitionTotal};
        float[] definitionListPercent = new float[definitionList.length];
        int i = 0;
        while (i < definitionList.length) {
            definitionListPercent[i] = definitionList[i] / sizeFace;
            ++i;
        }
        faceInfoMax.definitionList = definitionList;
        if (LogUtils.enableLogV()) {
            LogUtils.obtain().format("getDefinitionList sizeFace=%f\n res:\n%s\n%s")
                    .v(sizeFace, Arrays.toString(faceInfoMax.definitionList),
                            Arrays.toString(definitionListPercent));
        }
    }

    /**
     * Snapshot of one frame's 3D pose angles and face-box top-left corner, kept in face3dList for
     * gesture detection.
     */
    public class Face3D {
        public float pitch, yaw, roll, left, top;

        public Face3D() {
            pitch = yaw = roll = left = top = 0;
        }

        public Face3D(float pitch, float yaw, float roll, float left, float top) {
            super();
            this.pitch = pitch;
            this.yaw = yaw;
            this.roll = roll;
            this.left = left;
            this.top = top;
        }

        /**
         * Copies the pose from pitchOf3d, yawOf3d and rollOf3d, and the position from the face
         * box's left and top.
         */
        public Face3D(FaceInfo f) {
            super();
            this.pitch = f.pitchOf3d;
            this.yaw = f.yawOf3d;
            this.roll = f.rollOf3d;
            this.left = f.left;
            this.top = f.top;
        }
    }
}
