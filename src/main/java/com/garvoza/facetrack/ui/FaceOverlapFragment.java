/*
 * Runs face tracking on live camera preview frames and, in debug mode, paints tracking results
 * over the preview. onViewCreated gets the shared FaceTrackManager and either starts its init or
 * calls initFaceTrack, which creates the FaceTrackProcessor, attaches processorCallback and links
 * the processor once the manager is ready and the fragment is enabled. trackingPreviewCallback
 * receives each frame on the main thread, records the frame rate and works out the image format,
 * then passes the frame to the processor if every gate passes. processorCallback relays statuses,
 * living-frame counts and results to IFrameCallBack, counts actions, and draws overlays on the
 * overlap surface. The lifecycle methods pair processor link with unlink, and setting the preview
 * callback with clearing it.
 */
package com.garvoza.facetrack.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvoza.base.core.C_Code;
import com.garvoza.base.image.ImageBufferBean;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.TimeUtils;
import com.garvoza.base.utils.thread.WorkTask;
import com.garvoza.base.utils.thread.WorkThreadManager;
import com.garvoza.facetrack.FaceConfig;
import com.garvoza.facetrack.FaceTrackManager;
import com.garvoza.facetrack.FaceTrackProcessor;
import com.garvoza.facetrack.ImageHelper;
import com.garvoza.facetrack.bean.TrackConfig;
import com.garvoza.facetrack.facescaner.FaceFrameInfo;
import com.garvoza.facetrack.facescaner.FaceInfo;
import com.garvoza.facetrack.facescaner.FaceScannerHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class FaceOverlapFragment extends CameraOverlapFragment implements CameraOverlapFragment.CameraResolutionCallback {
    /**
     * Recomputed in initCameraResolution from the preview height; every draw method here uses it
     * for lines, dot radius and text stroke.
     */
    public float strokeWidth = 1f;
    /**
     * Assigned in onViewCreated and null before that, which is why getMaxSizeOfLiving and
     * enableLiving check for null.
     */
    public FaceTrackManager faceTrackManager = null;
    /**
     * Action counters that onConsume increments by action type and drawFps displays; nothing in
     * this class resets them.
     */
    public int blinkCount = 0;
    public int mouthOpenCount = 0;
    public int nodCount = 0;
    public int shakeCount = 0;
    /**
     * Number of preview frames seen in the last second, as set by recordFrameTimestamp.
     */
    public float previewFps = 0;
    /**
     * 收到的预览帧总数
     */
    public long previewFrameCount = 0;
    /**
     * 应用中被处理的帧数
     */
    public long consumedFrameCount = 0;
    /**
     * Latest raw preview buffer, kept so takePhoto can build a bitmap from it; onPause sets it
     * back to null.
     */
    public byte[] previewData = null;
    /**
     * Updated on each tracked frame from the camera preview format; the tracking buffers and
     * takePhoto both use it to read previewData.
     */
    public int imageFormat = C_Code.format_yuv420sp;
    /**
     * A config set before the processor exists is held here and applied when initFaceTrack creates
     * the processor.
     */
    public TrackConfig trackConfig = null;
    public IFrameCallBack frameCallBack;
    /**
     * Used to get back onto the main thread; onDestroyView clears its queue so no posted work runs
     * after the view is gone.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no known status. It is reset to -1 when the scanner starts and when the processor
     * is linked, so the next status is reported even if it equals the old one.
     */
    public int faceStatus = -1;
    public FaceTrackProcessor faceTrackProcessor = null;
    /**
     * Registered with the manager in onViewCreated and removed in onDestroyView; when the manager
     * finishes an asynchronous init, onInited finishes processor setup through initFaceTrack.
     */
    public final FaceTrackManager.ICallback faceTrackCallback = new FaceTrackManager.ICallback() {
        @Override
        public void onIniting() {
            LogUtils.obtain().i("faceTrackManager onIniting");
        }

        @Override
        public void onInited() {
            LogUtils.obtain().i("faceTrackManager onInited");
            boolean result = initFaceTrack();
            LogUtils.obtain().i("initFaceTrack ", result);
        }
    };
    public IFragmentCallBack fragmentCallBack;
    /**
     * When true, getImageBytes stops the camera preview after the result has been delivered.
     */
    public boolean cameraPreviewStopAfterFaceIsChecked = true;
    /**
     * Set up in initCameraResolution; the draw methods below build their own temporary Paint
     * objects instead.
     */
    public Paint paint = new Paint();
    /**
     * 是否在运行中（由此控制界面是否允许预览）
     */
    public boolean enabled = true;
    /**
     * Registered in onViewCreated and onResume and cleared in onPause and onDestroyView; the
     * private fields below persist across frames for as long as this instance lives.
     */
    public Camera.PreviewCallback trackingPreviewCallback = new Camera.PreviewCallback() {
        private long frameCount = 0;
        // -1 until the camera format has been read once; after that the cached value is reused for
        // every frame.
        private int previewFormat = -1;
        // Sliding window of frame arrival times, trimmed to the last second.
        private final List<Long> frameTimestamps = new ArrayList<>(100);
        private boolean errorLogged = false;
        // Elapsed-realtime time of the last frame the processor accepted; Long.MIN_VALUE until one
        // is accepted. It is passed to allowPreviewFrame so subclasses can throttle.
        private long lastFrameTime = Long.MIN_VALUE;

        /**
         * 帧率计算：统计最近一秒内的预览帧数
         */
        private void recordFrameTimestamp() {
            // Each frame appends its time, and old entries are dropped while more than one
            // remains. For example, if 25 frames arrived within the last 1000 ms, 25 entries
            // remain and previewFps becomes 25. A single entry gives 0, because one frame gives no
            // rate.
            frameTimestamps.add(TimeUtils.now());
            while (frameTimestamps.size() > 1 && TimeUtils.elapsedSince(frameTimestamps.get(0)) > 1000L) {
                frameTimestamps.remove(0);
            }
            if (frameTimestamps.size() > 1) {
                previewFps = frameTimestamps.size();
            } else {
                previewFps = 0;
            }
        }

        @Override
        @MainThread
        public void onPreviewFrame(byte[] data, Camera camera) {
            LogUtils.obtain().v("onPreviewFrame ...", frameCount);

            // Counts every frame, including those later dropped by the gates; drawFps shows the
            // difference from consumedFrameCount as the drop count.
            ++previewFrameCount;
            // Stored before any gate, so takePhoto has the newest frame even while tracking is
            // disabled.
            previewData = data;
            recordFrameTimestamp();
            // If reading the parameters fails, the frame is dropped and previewFormat stays -1, so
            // the read is tried again on the next frame.
            if (previewFormat < 0) {
                try {
                    previewFormat = camera.getParameters().getPreviewFormat();
                } catch (Exception e) {
                    if (!errorLogged) {
                        //打印一次，放在这里，防止重复打印
                        LogUtils.obtain()
                                .throwException(true)
                                .error(e);
                        errorLogged = true;
                    }
                    return;
                }
            }
            // Only NV21 and FLEX_RGB_888 are mapped; any other camera format throws from inside
            // the preview callback.
            switch (previewFormat) {
                // These mappings must stay the inverse of getBestPreviewFormat (where that method
                // maps format_gray as well as format_rgb to FLEX_RGB_888).
                case ImageFormat.NV21:
                    imageFormat = C_Code.format_yuv420sp;
                    break;
                case ImageFormat.FLEX_RGB_888:
                    imageFormat = C_Code.format_rgb;
                    break;
                default:
                    throw new RuntimeException("未在设计中的预览类型:" + camera.getParameters().getPreviewFormat());
            }

            // Wraps to 0 before the increment could overflow; this counter only feeds the log line
            // above.
            if (frameCount == Long.MAX_VALUE) {
                frameCount = 0;
            }
            ++frameCount;
            // Gates run in order: fragment enabled with a started processor, manager initialised,
            // processor present, processor started. Any failing gate drops the frame without
            // touching lastFrameTime.
            if (!isEnable()) {
                LogUtils.obtain().v("return !isEnable");
                return;
            }

            if (!getFaceTrackManager().isInited()) {
                LogUtils.obtain().v("return !isInited");
                return;
            }
            if (getFaceTrackProcessor() == null) {
                LogUtils.obtain().v("return faceTrackProcessor null");
                return;
            }
            if (!getFaceTrackProcessor().isStart()) {
                LogUtils.obtain().v("return faceTrackProcessor isStart false");
                return;
            }
            // Wraps the raw bytes with the current preview size and the format worked out above.
            ImageBufferBean imageBuffer = new ImageBufferBean(getPreviewWidth(), getPreviewHeight(), imageFormat, data);
            FaceFrameInfo frameInfo = new FaceFrameInfo();
            // The start time is stamped before the allowPreviewFrame hook, so any time spent in an
            // override counts toward the frame.
            frameInfo.setTimeStart(TimeUtils.now());
            frameInfo.setBufferSrc(imageBuffer);

            if (!allowPreviewFrame(frameInfo, lastFrameTime)) {
                LogUtils.obtain().v("return faceTrackProcessor allowPreviewFrame false");
                return;
            }
            LogUtils.obtain().v("onPreviewFrame update... ");

            // Only a frame the processor accepts updates lastFrameTime; a rejected frame leaves
            // the previous time in place.
            boolean updated = getFaceTrackProcessor().update(frameInfo);
            if (updated) {
                lastFrameTime = SystemClock.elapsedRealtime();
            }

            LogUtils.obtain().v("onPreviewFrame ", updated);
        }
    };
    /**
     * Added to the processor in initFaceTrack and removed in onDestroyView; it delivers results
     * from the processor.
     */
    public final FaceTrackProcessor.ICallback processorCallback = new FaceTrackProcessor.ICallback() {
        @Override
        public void onFaceScannerStartStatus(boolean result) {
            LogUtils.obtain().i("onFaceScannerStartStatus  ", result);
            // Clears the remembered status and reports the current isEnable value to the fragment
            // callback.
            faceStatus = -1;
            notifyEnable();
        }

        @Override
        public boolean onPhotoTook() {
            LogUtils.obtain().v("onPhotoTook...");
            // With no frame callback set, the photo step is treated as accepted.
            if (getFrameCallBack() != null) {
                return getFrameCallBack().onPhotoTook();
            }
            return true;
        }

        @Override
        public void getImageBytes(@Nullable byte[] frames, @Nullable List<byte[]> livingFrames) {
            if (getFrameCallBack() != null) {
                getFrameCallBack().getImageBytes(frames, livingFrames);
            }
            // After the result is handed on, the preview is optionally stopped and the processor
            // is unlinked, so no more frames are processed until start, onResume or initFaceTrack
            // links it again.
            if (cameraPreviewStopAfterFaceIsChecked) {
                stopPreView();
            }
            getFaceTrackProcessor().unlink(Objects.requireNonNull(getContext()));
        }

        @Override
        public void onStatusChanged(@NonNull FaceFrameInfo info) {
            LogUtils.obtain().v("onStatusChanged ", info);
            /**
             * 首先回调采集了多少帧的活体前的原始数据
             */
            if (enableLiving() && getFrameCallBack() != null) {
                // Reports living frames collected so far (0 when the list is null) against the
                // manager's required maximum.
                getFrameCallBack().onLivingDataCatch(info.livingData != null ? info.livingData.size() : 0, getFaceTrackManager().getMaxSizeOfLiving());
            }

            /**
             * 其次才是判断建议
             */
            int newFaceStatus = info.statusBean == null ? -1 : info.statusBean.getFaceStatus();
            // Only changes reach the listener: if the status stays 2 for ten frames,
            // getFaceStatus(2) is called once.
            if (newFaceStatus != getCurrentFaceStatus()) {
                if (getFrameCallBack() != null) {
                    getFrameCallBack().getFaceStatus(newFaceStatus);
                }
                setFaceStatus(newFaceStatus);
            }
        }

        @Override
        public void onConsume(@NonNull FaceFrameInfo info) {
            // Counts every frame result the processor consumes, for the drop figure in drawFps.
            ++consumedFrameCount;
            LogUtils.obtain().v("onConsume \n", info);

            // Type codes map as 1 blink, 2 mouth open, 3 shake, 4 nod; any other type is not
            // counted.
            if (info.actionBean != null) {
                if (info.actionBean.getType() == 1) {
                    blinkCount++;
                }
                if (info.actionBean.getType() == 2) {
                    mouthOpenCount++;
                }
                if (info.actionBean.getType() == 4) {
                    nodCount++;
                }
                if (info.actionBean.getType() == 3) {
                    shakeCount++;
                }
            }
            // Outside debug mode, counting is all that happens; nothing is saved or drawn.
            if (!FaceConfig.debugEnabled) {
                return;
            }
            // Only frames with index 0 and 30 are saved. The bitmap work and file writes run on a
            // worker thread, off the preview thread.
            if (info.statusBean != null && (info.getIndex() == 0 || info.getIndex() == 30)) {
                WorkThreadManager.executeCached(new WorkTask() {
                    @SuppressLint("DefaultLocale")
                    @Override
                    public void doWork() {
                        try {
                            FaceScannerHelper.saveBitmap(getContext(), info, "cameraSave");
                            FaceOverlapFragment.this.showDetectInfo(info);
                        } catch (Exception e) {
                            LogUtils.obtain().error(e);
                        }
                    }
                });
            }

            Canvas canvas;
            // From API 26 a hardware-accelerated canvas is locked; older versions use the software
            // lock.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                //画线
                canvas = getOverlap().getHolder().lockHardwareCanvas();
            } else {
                canvas = getOverlap().getHolder().lockCanvas();
            }
            // A null canvas means the surface is not ready; this frame's overlay is then skipped.
            if (canvas != null) {
                //清空画布
                clearCanvas(canvas);
                //画框
                canvas.setMatrix(getMatrixUI());
                drawBoundary(canvas);
                drawFaceArea(canvas);
                //画点
                canvas.setMatrix(getMatrixAlgorithm());
                drawFps(canvas, info);
                drawFaceCutArea(canvas, info);
                drawFaceStatus(canvas, info);

                // Posting releases the lock; each successful lock must be matched by this call
                // before the next frame can lock again.
                getOverlap().getHolder().unlockCanvasAndPost(canvas);
            }
        }
    };

    /**
     * 设置人脸反馈
     */
    private void setFaceStatus(int faceStatus) {
        this.faceStatus = faceStatus;
    }

    public boolean isCameraPreviewStopAfterFaceIsChecked() {
        return cameraPreviewStopAfterFaceIsChecked;
    }

    /**
     * 设置是否在人脸识别后预览停止
     *
     * @param cameraPreviewStopAfterFaceIsChecked
     */
    public void setCameraPreviewStopAfterFaceIsChecked(boolean cameraPreviewStopAfterFaceIsChecked) {
        // Only stores the flag; it takes effect at the next getImageBytes.
        this.cameraPreviewStopAfterFaceIsChecked = cameraPreviewStopAfterFaceIsChecked;
        LogUtils.obtain().i("setCameraPreviewStopAfterFaceIsChecked   " + this.cameraPreviewStopAfterFaceIsChecked);
    }

    /**
     * 获取绘制的线条宽度
     */
    public float getDrawStrokeWidth() {
        return strokeWidth;
    }

    /**
     * 活体检测所需的最大帧数，未初始化时为0
     */
    @AnyThread
    private final int getMaxSizeOfLiving() {
        // Returns 0 while the manager field is still null, before onViewCreated assigns it.
        FaceTrackManager faceTrackManager = getFaceTrackManager();
        return faceTrackManager == null ? 0 : faceTrackManager.getMaxSizeOfLiving();
    }

    /**
     * 是否可用的标记
     */
    public final boolean isEnable() {
        // True only when the flag is set, the processor exists and the processor has started;
        // start() alone does not make this true.
        return enabled && getFaceTrackProcessor() != null && getFaceTrackProcessor().isStart();
    }

    /**
     * start and stop only change the flag and link or unlink. With no processor yet, the flag is
     * kept and initFaceTrack links later if it is still set.
     */
    public void start() {
        setEnable(true);
    }

    public void stop() {
        setEnable(false);
    }

    /**
     * 设置是否可用，并绑定或解绑处理器
     *
     * @param enable 是否允许
     */
    @SuppressWarnings("AlibabaUseOptionalEmpty")
    private final void setEnable(boolean enable) {
        // The flag is set before linking, so onResume and initFaceTrack follow it even when no
        // processor exists yet.
        this.enabled = enable;
        LogUtils.obtain().i("setEnable " + this.enabled);
        if (this.enabled) {
            if (getFaceTrackProcessor() != null) {
                // requireNonNull throws if the fragment is not attached to a context.
                getFaceTrackProcessor().link(Objects.requireNonNull(getContext()));
            }
        } else {
            if (getFaceTrackProcessor() != null) {
                getFaceTrackProcessor().unlink(Objects.requireNonNull(getContext()));
            }
        }
    }

    @Override
    public void initCameraResolution() {
        LogUtils.obtain().i("initCameraResolution");
        //绘制画笔
        strokeWidth = Math.max(getPreviewHeight() / 200f, 1f);
        paint.setColor(Color.rgb(57, 138, 243));
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.FILL);

        // Passes the resolved preview size to the host.
        if (fragmentCallBack != null) {
            fragmentCallBack.getPreviewSize(getPreviewWidth(), getPreviewHeight());
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        // Once the base class has handled the new surface size, the processor gets the current
        // rotation and front-camera flag for its image pre-actions; this is skipped if no
        // processor exists yet.
        super.onSurfaceChanged(width, height);
        if (this.faceTrackProcessor != null) {
            faceTrackProcessor.setImageViewPreActionConfig(getDegree2Correctly(), isCameraFront(), false);
        }
    }

    @Override
    public void initCamera() {
        super.initCamera();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        LogUtils.obtain().d("onCreateView");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        LogUtils.obtain().d("onViewCreated");
        super.onViewCreated(view, savedInstanceState);
        // The value is clamped to the range 0 to 1000 and only logged.
        int sizeOfLiving = getMaxSizeOfLiving();
        sizeOfLiving = sizeOfLiving < 0 ? 0 : sizeOfLiving;
        sizeOfLiving = sizeOfLiving > 1000 ? 1000 : sizeOfLiving;
        LogUtils.obtain().i("getSizeOfFrameBufferList ", sizeOfLiving);
        // The manager is a shared instance built from the application context, so it outlives this
        // fragment.
        faceTrackManager = FaceTrackManager.getInstance(Objects.requireNonNull(getActivity()).getApplicationContext());
        // The callback is registered before init starts, so an onInited fired by this init is not
        // missed.
        faceTrackManager.addCallback(faceTrackCallback);
        // If neither initialised nor initialising, init starts and onInited later calls
        // initFaceTrack. Otherwise initFaceTrack runs now: it links when the manager is ready, or
        // creates the processor and returns false while init is still running.
        if (!faceTrackManager.isInited() && !faceTrackManager.isIniting()) {
            LogUtils.obtain().i("faceTrackManager is not init; init now... ");
            faceTrackManager.init();
        } else {
            boolean result = initFaceTrack();
            LogUtils.obtain().i("initFaceTrack ", result);
        }
        // Lets the base fragment call initCameraResolution on this instance.
        setCameraResolutionCallback(this);
        //相机
        setPreviewCallback(trackingPreviewCallback);
    }

    /**
     * 拍照将回调框架绘制的位图，可能是null和空
     */
    public void takePhoto(ITakePhotoCallback callback) {
        // Off the main thread, the call is posted to the main thread and run again there through
        // takePhotoOnMainThread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(() -> takePhotoOnMainThread(callback));
            return;
        }
        if (callback == null) {
            return;
        }
        // A snapshot reference, so a newer frame or onPause clearing the field does not affect
        // this capture.
        final byte[] data = previewData;
        if (data != null) {
            WorkThreadManager.executeCached(new WorkTask() {
                @Override
                public void doWork() {
                    // Bitmap conversion runs on a worker thread using the preview size at that
                    // moment; the result is posted back to the main thread.
                    Bitmap bitmap = new ImageBufferBean(getPreviewWidth(), getPreviewHeight(), imageFormat, data).buffer.createBitmap();
                    mainHandler.post(() -> callback.onSuccess(bitmap));
                }
            });
        } else {
            // Fails at once when no frame has arrived yet or after onPause has cleared the buffer.
            callback.onFail();
        }
    }

    private void takePhotoOnMainThread(ITakePhotoCallback callback) {
        takePhoto(callback);
    }

    /**
     * 设置帧回调
     */
    public void setFrameCallBack(IFrameCallBack frameCallBack) {
        this.frameCallBack = frameCallBack;
    }

    private IFrameCallBack getFrameCallBack() {
        return frameCallBack;
    }

    public void setFragmentCallBack(IFragmentCallBack fragmentCallBack) {
        this.fragmentCallBack = fragmentCallBack;
    }

    @Override
    public int getBestPreviewFormat() {
        // Only the manager's first preferred format is used. A null or empty list falls back to
        // the base class choice, and an unknown code throws.
        int[] previewFormats = faceTrackManager.getBestPreviewFormat();
        if (previewFormats == null || previewFormats.length <= 0) {
            return super.getBestPreviewFormat();
        } else {
            switch (previewFormats[0]) {
                case C_Code.format_gray:
                case C_Code.format_rgb:
                    return ImageFormat.FLEX_RGB_888;
                case C_Code.format_yuv420sp:
                    return ImageFormat.NV21;
                default:
                    throw new RuntimeException("尚未实现的转换选项");
            }

        }
    }

    private void clearCanvas(Canvas canvas) {
        // 擦除背景 (透明)
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
    }

    /**
     * 绘制帧率、计数等调试信息，颜色随算法帧率变化
     */
    @SuppressLint("DefaultLocale")
    public void drawFps(Canvas canvas, FaceFrameInfo info) {
        // Algorithm fps is derived from the total frame time in milliseconds: 50 ms gives 20 and
        // green, 80 ms gives 12.5 and yellow, 120 ms gives about 8.3 and red, and 18 fps is blue.
        float fps = 1000f / info.getTimespanAll();
        Paint tmpPaint = new Paint();
        int colorInfo = fps < 10f
                ? Color.RED
                : (fps < 15f ? Color.YELLOW
                : (fps < 20f ? Color.BLUE
                : Color.GREEN));


        tmpPaint.setColor(colorInfo);
        tmpPaint.setStrokeWidth(strokeWidth);
        // Text size is one twenty-fifth of the preview height, at least 16: a 480 height gives
        // 19.2.
        tmpPaint.setTextSize(Math.max(getPreviewHeight() / 25f, 16f));

        List<String> msgs = new ArrayList<>(10);
        msgs.add(String.format("计数 sum=%d use=%d drop=%d", previewFrameCount, consumedFrameCount, previewFrameCount - consumedFrameCount));
        msgs.add(String.format("帧率 预览=%.1f  算法=%.1f", previewFps, fps));
        msgs.add(String.format("时间 所有=%d 算法=%d 预处理=%d", info.getTimespanAll(), info.getTimespanCheckFace(), info.getTimespanPretreatment()));
        msgs.add(String.format("人脸清晰度=%.2f time=%d", info.definition, info.getTimespanCheckDefinition()));

        msgs.add(String.format("动作统计 张嘴:%d 眨眼:%d 摇头:%d 点头:%d", mouthOpenCount, blinkCount, shakeCount, nodCount));

        // The truncated text size is used as the line step, starting one step down. With size 19.2
        // the lines sit at y = 38, 57, 76 and so on, all at x = 10.
        int left = Float.valueOf(tmpPaint.getTextSize()).intValue();
        int top = left;
        for (int i = 0; i < msgs.size(); ++i) {
            String msg = msgs.get(i);
            top += left;
            canvas.drawText(msg, 10, top, tmpPaint);

        }
    }

    /**
     * 绘制检测的信息,相机绘制的是UI位置的绘制
     * 绘制的时候，变换矩阵
     *
     * @param canvas 画布
     * @param info   检测的信息
     */
    @SuppressLint("DefaultLocale")
    public void drawFaceStatus(Canvas canvas, FaceFrameInfo info) {
        // Returns early when there is no status, no face list, an empty list, or the overlay
        // surface is invalid. showDetectInfo draws on a bitmap canvas but still passes this
        // surface check.
        if (info == null || info.statusBean == null) {
            return;
        }
        if (info.statusBean.getFaceInfoList() == null || info.statusBean.getFaceInfoList().isEmpty()) {
            return;
        }
        if (!getOverlap().getHolder().getSurface().isValid()) {
            return;
        }
        //绘制文字
        for (FaceInfo faceInfo : info.statusBean.getFaceInfoList()) {
            Paint tmpPaint = new Paint();
            tmpPaint.setStrokeWidth(strokeWidth);
            if (faceInfo.rectForDraw != null) {
                //绘制矩形
                tmpPaint.setStyle(Paint.Style.STROKE);
                if (!faceInfo.available) {
                    //不可用的人脸用红色
                    tmpPaint.setColor(Color.rgb(255, 0, 0));
                } else {
                    //可用的人脸用蓝色
                    tmpPaint.setColor(Color.rgb(0, 0, 255));
                }
                // Face boxes are scaled by the frame's scale divisor into drawing coordinates;
                // with a divisor of 2, a left edge of 100 is drawn at 200.
                RectF rect = new RectF(faceInfo.rectForDraw.left * info.getScaleDiv(), faceInfo.rectForDraw.top * info.getScaleDiv(),
                        faceInfo.rectForDraw.right * info.getScaleDiv(), faceInfo.rectForDraw.bottom * info.getScaleDiv());
                canvas.drawRect(rect, tmpPaint);
                //绘制矩形结束
                //绘制3D评分
                if (faceInfo.poseOf3d) {
                    String msg = String.format("p=%.2f y=%.2f r=%.2f", faceInfo.pitchOf3d, faceInfo.yawOf3d, faceInfo.rollOf3d);
                    tmpPaint.setColor(Color.RED);
                    tmpPaint.setStyle(Paint.Style.FILL);
                    tmpPaint.setTextSize(Math.max(getPreviewHeight() / 25f, 16f));
                    // The pose text is drawn 30 units above the box top, and the id text below 30
                    // units under it.
                    canvas.drawText(msg, rect.left, rect.top - 30, tmpPaint);
                }
                //绘制人脸编号
                String msg = LogUtils.enableLogD()
                        ? String.format("id =%d width=%.1f(%d) height=%.1f(%d)", faceInfo.id, faceInfo.width() * info.getScaleDiv(), faceInfo.width(), faceInfo.height() * info.getScaleDiv(), faceInfo.height())
                        : String.format("id=%d", faceInfo.id);
                tmpPaint.setColor(Color.RED);
                tmpPaint.setStyle(Paint.Style.FILL);
                tmpPaint.setStrokeWidth(strokeWidth * 2);
                tmpPaint.setTextSize(Math.max(getPreviewHeight() / 25f, 16f));
                canvas.drawText(msg, rect.left, rect.top + 30, tmpPaint);
                //绘制人脸编号结束
                tmpPaint.setStrokeWidth(strokeWidth);
            }
            //绘制点
            if (faceInfo.listPointsForDraw != null) {
                tmpPaint.setStyle(Paint.Style.FILL);
                tmpPaint.setColor(Color.rgb(57, 138, 243));
                for (PointF pointF : faceInfo.listPointsForDraw) {
                    canvas.drawCircle(pointF.x * info.getScaleDiv(), pointF.y * info.getScaleDiv(), strokeWidth, tmpPaint);
                }
                //绘制点序号
                tmpPaint.setColor(Color.YELLOW);
                // Each landmark is labelled with its position in listPointsForDraw, in text one
                // fiftieth of the preview height and at least 6.
                tmpPaint.setTextSize(Math.max(getPreviewHeight() / 50f, 6f));
                int i = 0;
                for (PointF pointF : faceInfo.listPointsForDraw) {
                    canvas.drawText(String.valueOf(i++), pointF.x * info.getScaleDiv(), pointF.y * info.getScaleDiv(), tmpPaint);
                }
            }
        }
    }

    /**
     * 绘制预览画面的边界框
     */
    public void drawBoundary(Canvas canvas) {
        // Drawn under the UI matrix; when the algorithm swaps axes, the boundary swaps width and
        // height, so a 640x480 preview becomes a 480x640 frame.
        Paint tmpPaint = new Paint();
        tmpPaint.setColor(Color.BLUE);
        tmpPaint.setStrokeWidth(strokeWidth);
        tmpPaint.setStyle(Paint.Style.STROKE);
        //算法坐标交换宽高时，边界也交换宽高
        if (isSwapHVOfAlgorithm()) {
            canvas.drawRect(new Rect(0, 0, getPreviewHeight(), getPreviewWidth()), tmpPaint);
        } else {
            canvas.drawRect(new Rect(0, 0, getPreviewWidth(), getPreviewHeight()), tmpPaint);
        }
    }

    /**
     * 绘制安全框
     */
    public void drawFaceArea(Canvas canvas) {
        Paint tmpPaint = new Paint();
        tmpPaint.setColor(Color.rgb(0, 255, 0));
        tmpPaint.setStrokeWidth(strokeWidth);
        tmpPaint.setStyle(Paint.Style.STROKE);
        // The config areas are drawn as given, without the scale divisor used for face rectangles.
        if (faceTrackProcessor.getConfig().areaFaceLarge != null) {
            canvas.drawRect(faceTrackProcessor.getConfig().areaFaceLarge, tmpPaint);
        }
        if (faceTrackProcessor.getConfig().areaFaceSmall != null) {
            canvas.drawRect(faceTrackProcessor.getConfig().areaFaceSmall, tmpPaint);
        }
    }

    /**
     * 画面裁切矩形的绘制
     */
    public void drawFaceCutArea(Canvas canvas, FaceFrameInfo info) {
        if (info == null || info.statusBean == null) {
            return;
        }
        Paint tmpPaint = new Paint();
        // 虚线：实线与间隔长度交替，最后一个参数为起始偏移
        DashPathEffect effects = new DashPathEffect(new float[]{1, 2, 4, 8}, 1);
        tmpPaint.setAntiAlias(true);
        tmpPaint.setPathEffect(effects);
        tmpPaint.setStrokeWidth(strokeWidth);
        tmpPaint.setStyle(Paint.Style.STROKE);

        // Two sets of rectangles come from the processor for the same status, differing only in
        // the second argument; the set from false is drawn purple and the set from true is drawn
        // green, both scaled like the face boxes.
        List<Rect> rects = faceTrackProcessor.getFaceRects(info.statusBean, false, false);
        if (rects != null && !rects.isEmpty()) {
            for (Rect rect : rects) {
                RectF rectF = new RectF(rect.left * info.getScaleDiv(), rect.top * info.getScaleDiv(),
                        rect.right * info.getScaleDiv(), rect.bottom * info.getScaleDiv());
                tmpPaint.setColor(Color.rgb(186, 85, 211));
                canvas.drawRect(rectF, tmpPaint);
            }
        }

        List<Rect> cutRects = faceTrackProcessor.getFaceRects(info.statusBean, true, false);
        if (cutRects != null && !cutRects.isEmpty()) {
            for (Rect rect : cutRects) {
                RectF rectF = new RectF(rect.left * info.getScaleDiv(), rect.top * info.getScaleDiv(),
                        rect.right * info.getScaleDiv(), rect.bottom * info.getScaleDiv());
                tmpPaint.setColor(Color.rgb(0, 250, 154));
                canvas.drawRect(rectF, tmpPaint);
            }
        }

    }

    @Override
    public void onDestroyView() {
        LogUtils.obtain().i("onDestroyView。。。");
        // Drops pending posts such as photo results or re-posted takePhoto calls before the view
        // goes away.
        mainHandler.removeCallbacksAndMessages(null);
        // The field is cleared with its callback, so a recreated view sets the processor up again.
        if (faceTrackProcessor != null) {
            faceTrackProcessor.removeCallback(processorCallback);
            faceTrackProcessor = null;
        }
        // Unregisters from the shared manager, so a later onInited cannot reach this destroyed
        // view; the preview callback is cleared so no more frames arrive.
        faceTrackManager.removeCallback(faceTrackCallback);
        setPreviewCallback(null);
        super.onDestroyView();
        LogUtils.obtain().i("onDestroyView");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtils.obtain().i("onDestroy");
    }

    @Override
    public void onPause() {
        LogUtils.obtain().i("onPause");
        // With the buffer cleared, takePhoto fails until a new frame arrives after onResume.
        setPreviewCallback(null);
        previewData = null;
        if (faceTrackProcessor != null) {
            // Unlinks without changing enabled, so onResume can link again.
            faceTrackProcessor.unlink(Objects.requireNonNull(getContext()));
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.obtain().i("onResume");
        // Re-registers the preview callback that onPause removed.
        setPreviewCallback(trackingPreviewCallback);
        // Linking here happens only when enabled and the manager is ready. Otherwise, linking is
        // left to initFaceTrack via onInited.
        if (enabled) {
            if (faceTrackManager.isInited()) {
                if (faceTrackProcessor != null) {
                    faceTrackProcessor.link(Objects.requireNonNull(getContext()));
                }
            }
        }
    }

    /**
     * 初始化人脸跟踪处理器，管理器已初始化时返回true
     */
    private boolean initFaceTrack() {
        // This is called from both onInited and onViewCreated. The processor is created and its
        // callback is added once per view; a pending trackConfig is applied at creation. It returns
        // false until the manager has finished init, and in that case nothing is linked.
        LogUtils.obtain().i("initFaceTrack 。。。", faceTrackProcessor);
        if (faceTrackProcessor == null) {
            LogUtils.obtain().i("create faceTrackProcessor");
            faceTrackProcessor = FaceTrackProcessor.getInstance(Objects.requireNonNull(getActivity()).getApplicationContext());
            if (trackConfig != null) {
                faceTrackProcessor.setTrackConfig(trackConfig);
            }
            faceTrackProcessor.addCallback(processorCallback);
            // Reports isEnable to the host as soon as the processor exists.
            notifyEnable();
        }
        //前提是已经初始化了。
        if (!faceTrackManager.isInited()) {
            return false;
        } else {
            if (enabled) {
                // Clears the status before linking, so the first status after linking is reported.
                faceStatus = -1;
                faceTrackProcessor.link(Objects.requireNonNull(getContext()));
            }
            return true;
        }
    }

    /**
     * 当前人脸状态
     */
    private int getCurrentFaceStatus() {
        return faceStatus;
    }

    /**
     * 是否开启活体检测
     */
    @AnyThread
    private final boolean enableLiving() {
        FaceTrackManager faceTrackManager = getFaceTrackManager();
        // False while the manager field is still null.
        return faceTrackManager == null ? false : faceTrackManager.enableLiving();
    }

    /**
     * 人脸跟踪管理器
     */
    @AnyThread
    private final FaceTrackManager getFaceTrackManager() {
        return faceTrackManager;
    }

    /**
     * 人脸跟踪处理器
     */
    @AnyThread
    private final FaceTrackProcessor getFaceTrackProcessor() {
        return faceTrackProcessor;
    }

    /**
     * 通知当前是否可用
     */
    private void notifyEnable() {
        if (fragmentCallBack == null) {
            return;
        }
        fragmentCallBack.onEnable(isEnable());
    }

    /**
     * 在检测图像上绘制人脸信息并保存
     *
     * @param info
     */
    private void showDetectInfo(FaceFrameInfo info) {
        LogUtils.obtain().i("showDetectInfo ", info);
        if (info == null || info.statusBean == null || info.statusBean.getFaceInfoList() == null || info.statusBean.getFaceInfoList().isEmpty()) {
            return;
        }

        // The corrected buffer becomes a bitmap, which is copied into a mutable ARGB_8888 bitmap
        // because a Canvas needs one. The source is recycled, and the result is saved at quality
        // 100 under a name built from the frame index, so index 30 gives
        // FaceOverlapFragment_image_detect_30.jpg.
        Bitmap bitmap = ImageHelper.createBitmap(info.bufferCorrectly);
        Bitmap mutableBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        if (!bitmap.isRecycled()) {
            bitmap.recycle();
        }
        Canvas canvas = new Canvas(mutableBitmap);
        drawFaceStatus(canvas, info);
        canvas.save();
        FaceScannerHelper.saveBitmap(getContext(), mutableBitmap, 100, "FaceOverlapFragment_image_detect_" + String.valueOf(info.getIndex()) + ".jpg");
    }

    /**
     * 改变屏幕亮度
     *
     * @param brightness 0-255
     * @param activity   上下文
     */
    public final void changeAppBrightness(int brightness, Activity activity) {
        Window window = activity.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // -1 restores the system brightness; other values are scaled from 0–255 to 0–1, so 128
        // gives about 0.50.
        if (brightness == -1) {
            lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
        } else {
            lp.screenBrightness = (brightness * (1f / 255f));
        }
        window.setAttributes(lp);
    }

    /**
     * 坐标转换-将实际上的相机坐标转为UI绘制上的坐标
     */
    public final Point scalePoint(Point pointSrc, int uiWidth, int uiHeight) {
        // With no view, the same point object is returned unchanged.
        if (getView() == null) {
            return pointSrc;
        }
        // Each side checks whether its width exceeds its height, after an optional swap. swapHV is
        // true when the two sides disagree, and then the preview height is paired with the UI
        // width.
        boolean algorithmPort = isSwapHVOfAlgorithm()
                ? getPreviewHeight() > getPreviewWidth()
                : getPreviewWidth() > getPreviewHeight();
        boolean uiPort = isUiSwapHV() ?
                uiHeight > uiWidth
                : uiWidth > uiHeight;

        boolean swapHV = algorithmPort ^ uiPort;
        Point pointTmp = new Point();
        // Coordinates are multiplied by preview size divided by UI size and truncated. Example:
        // preview 640x480, no swap flags, UI 1080x1920 gives swapHV true, divX about 0.444 and
        // divY about 0.333, so (540, 960) becomes about (240, 320).
        float divX = swapHV ? (float) getPreviewHeight() / uiWidth : (float) getPreviewWidth() / uiWidth;
        float divY = swapHV ? (float) getPreviewWidth() / uiHeight : (float) getPreviewHeight() / uiHeight;
        pointTmp.x = Float.valueOf(pointSrc.x * divX).intValue();
        pointTmp.y = Float.valueOf(pointSrc.y * divY).intValue();

        if (LogUtils.enableLogD()) {
            LogUtils.obtain().format("scalePoint point\n" +
                    "algorithmH=%s uiH=%s  swapHV=%s\n isUiSwapHV=%s isSwapHVOfAlgorithm=%s\n" +
                    "pre=(%d,%d) surface=(%d,%d)\n" +
                    "(divX=%f divY=%f)\n" +
                    " src:%s\n" +
                    "dest:%s\n"
            ).d(algorithmPort, uiPort, swapHV, isUiSwapHV(), isSwapHVOfAlgorithm()
                    , getPreviewWidth(), getPreviewHeight(), uiWidth, uiHeight, divX, divY
                    , pointSrc, pointTmp
            );
        }


        return pointTmp;
    }

    /**
     * 设置跟踪配置；处理器尚未创建时先保存，返回false
     *
     * @param trackConfig
     * @return
     */
    @SuppressWarnings("UnusedReturnValue")
    public final boolean setTrackConfig(TrackConfig trackConfig) {
        // The config is kept even when it cannot be applied yet; the return value says whether the
        // processor received it now.
        this.trackConfig = trackConfig;
        if (faceTrackProcessor != null) {
            faceTrackProcessor.setTrackConfig(trackConfig);
            return true;
        }
        return false;
    }

    /**
     * 参见：setTrackConfig
     *
     * @return
     */
    public final TrackConfig getTrackConfig() {
        // Returns the processor's live config, not the stored field, so this is null before the
        // processor exists even after setTrackConfig.
        if (faceTrackProcessor != null) {
            return faceTrackProcessor.getConfig();
        }
        return null;
    }

    /**
     * 是否显示调试信息
     */
    public void showDebugInfo(boolean debug) {
        // Sets the shared FaceConfig flag that onConsume reads before saving frames and drawing
        // overlays.
        FaceConfig.debugEnabled = debug;
    }

    /**
     * 是否允许将该预览帧交给算法处理，子类可重写
     *
     * @param frameInfo
     * @param lastFrameTime
     * @return
     */
    public boolean allowPreviewFrame(FaceFrameInfo frameInfo, long lastFrameTime) {
        // The default accepts every frame; lastFrameTime is Long.MIN_VALUE until the first frame
        // is accepted.
        return true;
    }

    /**
     * Receives results relayed by processorCallback; after getImageBytes returns, the fragment may
     * stop the preview and then unlinks the processor.
     */
    @MainThread
    public interface IFrameCallBack {
        /**
         * 采集了多少帧
         *
         * @param count 此时数量
         * @param size  执行活体时的数量
         */
        void onLivingDataCatch(int count, int size);

        /**
         * 人脸状态变化
         *
         * @param faceStatus
         */
        void getFaceStatus(int faceStatus);

        /**
         * 拍照
         *
         * @return 可以正常回调，并停止预览，返回true，否则false
         */
        boolean onPhotoTook();

        /**
         * 图片回调
         *
         * @param frames      可能为null。
         * @param livingFrame
         */
        void getImageBytes(@Nullable byte[] frames, @Nullable List<byte[]> livingFrame);
    }

    /**
     * getPreviewSize is called from initCameraResolution, and onEnable from notifyEnable with the
     * current isEnable value.
     */
    @MainThread
    public interface IFragmentCallBack {
        void getPreviewSize(int width, int height);

        void onEnable(boolean enable);
    }

    /**
     * onSuccess is posted to the main handler after conversion on a worker thread; onFail is
     * called directly when no preview frame is held.
     */
    @MainThread
    public interface ITakePhotoCallback {
        /**
         * 拍照成功
         *
         * @param bitmap
         */
        void onSuccess(@Nullable Bitmap bitmap);

        /**
         * 拍照失败
         */
        void onFail();
    }


}
