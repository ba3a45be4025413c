/*
 * Checks camera frames for a face placed in a guide area, then captures an upload image once a
 * required action is seen. Callers link contexts to start the scanner and unlink them to stop it.
 * Frames go in through update, and the scanner answers through FaceStatusCallbackImpl.
 * evaluateFaces judges face position, size and pose, onFaceStatusUpdated counts actions, and
 * takePhoto builds the upload bytes and any living-frame bytes on worker threads. Results reach
 * registered ICallback listeners, and image bytes are posted back through the main-looper handler.
 * Counters, flags and status are shared on the main thread, while the listener list is guarded by
 * its own lock.
 */
package com.garvoza.facetrack;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.AnyThread;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.garvoza.base.algorithm.FrameInfo;
import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.image.ImageBufferBean;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.TimeUtils;
import com.garvoza.base.utils.thread.WorkTask;
import com.garvoza.base.utils.thread.WorkThreadManager;
import com.garvoza.facetrack.bean.TrackConfig;
import com.garvoza.facetrack.facescaner.FaceFrameInfo;
import com.garvoza.facetrack.facescaner.FaceInfo;
import com.garvoza.facetrack.facescaner.FaceScanerFactory;
import com.garvoza.facetrack.facescaner.FaceScannerHelper;
import com.garvoza.facetrack.facescaner.IFaceScanner;
import com.garvoza.facetrack.facescaner.IFaceStatusCallback;
import com.garvoza.facetrack.facescaner.StatusBean;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * 说明: 人脸跟踪方案
 */
@MainThread
public class FaceTrackProcessor {
    /**
     * Message code the handler uses to retry startScanning after the scanner fails to start.
     */
    public static final int MSG_START = 0;
    public static final String TAG = "FaceTrackProcessor";
    // thresholds for the action counters
    public static final int BLINK_TIMES = 1;
    public static final int OPEN_MOUTH_TIMES = 1;
    public static final int SHAKE_TIMES = 1;
    public static final int NOD_TIMES = 1;
    /**
     * While actionGap keeps its initial 0, the test actionGap >= MIN_ACTION_GAP in
     * onFaceStatusUpdated passes.
     */
    public static final int MIN_ACTION_GAP = 0;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built
     * processor.
     */
    public static volatile FaceTrackProcessor instance;
    /**
     * Requested track types in call order. onFaceStatusUpdated acts on 0, 2, 4, 8 and 16, and
     * evaluateFaces also uses 8 and 16 to widen its pose limits.
     */
    public List<Integer> trackTypes = new ArrayList<>(4);
    public IFaceScanner scanner;
    public TrackConfig config;
    /**
     * Set after a capture succeeds and blocks further captures until onFaceStatusUpdated or
     * stopScanning clears it.
     */
    public boolean photoTaken = false;
    /**
     * Per-action counters compared with the *_TIMES thresholds; each one goes back to 0 when it
     * reaches its threshold.
     */
    public int blinkCount = 0;
    public int mouthCount = 0;
    public int shakeCount = 0;
    public int nodCount = 0;
    /**
     * Status of the last evaluated frame; startScanning and stopScanning set it back to null.
     */
    public StatusBean statusBean;
    public int actionGap = 0;
    /**
     * Read by initModel when it initialises the scanner, so a change takes effect at the next
     * initModel.
     */
    public boolean check3DEnabled = false;
    public Context context;
    public final FaceStatusCallbackImpl statusCallback = new FaceStatusCallbackImpl();
    /**
     * Rotation and mirror flags, forwarded to the scanner and reused when upload bitmaps are built
     * in takePhoto.
     */
    public int degree = 0;
    public boolean mirrorH = false;
    public boolean mirrorV = false;
    /**
     * Set when startScanning succeeds and cleared in stopScanning; isStart also asks the scanner.
     */
    public boolean started = false;
    /**
     * Used as a set: every stored value is 1, and an empty map means scanning should stop.
     */
    public final HashMap<Context, Integer> linkedContexts = new HashMap<>(5);
    /**
     * Every add, remove and notify path locks this list's own monitor.
     */
    public final List<ICallback> callbacks = new ArrayList<>(2);
    public boolean useCamera = true;
    /**
     * Volatile because initModel reads these on a worker thread.
     */
    public volatile boolean livingEnabled = false;
    public volatile int livingFrameCount = 0;
    public boolean multiFaceAllowed = false;
    /**
     * Volatile because the upload worker tasks in takePhoto read it.
     */
    public volatile boolean cutImageEnabled = false;
    /**
     * Runs on the main looper: it executes start retries and delivers image bytes to listeners.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == MSG_START) {
                LogUtils.obtain().i("start");
                FaceTrackProcessor.this.startScanning();
            }
        }
    };

    public FaceTrackProcessor(Context context) {
        this.context = context;

        // The default large area is 700 by 800. The small area is inset by 200 on each side,
        // giving 300..600 by 400..800, which is 300 by 400.
        Rect large = new Rect(100, 200, 800, 1000);
        Rect small = new Rect(large.left + 200, large.top + 200, large.right - 200, large.bottom - 200);

        TrackConfig trackConfig = new TrackConfig();
        trackConfig.areaFaceLarge = large;
        trackConfig.areaFaceSmall = small;
        // With the defaults, maxSize is 700*800*0.9 = 504000 and minSize is 300*400*0.35 = 42000,
        // both in the scaled face-area units that evaluateFaces compares.
        trackConfig.maxSize = (int) (large.width() * large.height() * .9f);
        trackConfig.minSize = (int) (small.width() * small.height() * .35f);

        initScanner(context, trackConfig);
    }

    @KeepNotProguard
    public static FaceTrackProcessor getInstance(Context context) {
        // The unlocked check skips the monitor once the instance exists. The second check stops
        // two racing callers from each building a processor.
        if (instance == null) {
            synchronized (FaceTrackProcessor.class) {
                if (instance == null) {
                    // Only the first caller's context is kept; contexts passed to later calls are
                    // ignored.
                    instance = new FaceTrackProcessor(context);
                }
            }
        }
        return instance;
    }

    public boolean isCheck3DEnabled() {
        return check3DEnabled;
    }

    /**
     * 是否计算3D姿态,默认不计算
     */
    public void setCheck3DEnabled(boolean check3DEnabled) {
        this.check3DEnabled = check3DEnabled;
    }

    private void initScanner(Context context, TrackConfig config) {
        scanner = FaceScanerFactory.createScanner(context, FaceScanerFactory.TYPE_GARVOZA);
        // The config is validated before it is stored, and the constructor defaults pass with
        // 200-pixel margins.
        setTrackConfig(config);
        LogUtils.obtain().i("create FaceTrack");
    }

    public TrackConfig getConfig() {
        return config;
    }

    /**
     * Replaces every earlier type with this single one.
     */
    public void setTrackType(int type) {
        trackTypes.clear();
        trackTypes.add(type);
        LogUtils.obtain().i("setTypeOfTrack " + trackTypes);
    }

    /**
     * Drops duplicates but keeps first-occurrence order, so (4, 2, 4) becomes [4, 2]. That order
     * decides which action onFaceStatusUpdated checks first.
     */
    public void setTrackTypes(int... types) {
        trackTypes.clear();
        for (int type : types) {
            if (!trackTypes.contains(type)) {
                trackTypes.add(type);
            }
        }
        LogUtils.obtain().i("setTypeOfTrack:" + Arrays.toString(trackTypes.toArray()));
    }

    /**
     * this list can not be modify
     */
    public List<Integer> getUnmodifiableTrackTypes() {
        // This is a read-only view, so later setTrackType or setTrackTypes calls show through it.
        return Collections.unmodifiableList(trackTypes);
    }

    public int[] getImageFormats() {
        return scanner.getImageFormats();
    }

    @KeepNotProguard
    public int getDegree2Correctly() {
        return degree;
    }

    @KeepNotProguard
    public boolean isMirrorH() {
        return mirrorH;
    }

    @KeepNotProguard
    public boolean isMirrorV() {
        return mirrorV;
    }

    @KeepNotProguard
    public void setImageViewPreActionConfig(int degree, boolean mirrorH, boolean mirrorV) {
        this.degree = degree;
        this.mirrorH = mirrorH;
        this.mirrorV = mirrorV;
        // The stored values are also reused for the rotation and mirroring of upload bitmaps in
        // takePhoto.
        scanner.configure(degree, mirrorH, mirrorV);
    }

    public void setAllowMultiThread(boolean allowMultiThread) {
        if (scanner != null) {
            scanner.setAllowMultiThread(allowMultiThread);
        }
    }

    /**
     * Judges one frame and writes a face status into its statusBean: 0 for no face, 5 for too many
     * faces, 6 for too few living frames, or else the combined per-face result of 1 (too large), 2
     * (too small), 4 (outside the guide band), 7 (head turned) or 3 (ready). Returns true only for
     * 3.
     */
    @SuppressLint("DefaultLocale")
    @MainThread
    private boolean evaluateFaces(@NonNull FaceFrameInfo frame) {
        StatusBean bean = frame.statusBean;
        if (bean == null) {
            return false;
        }
        statusBean = bean;
        // -1 is what remains if no later step assigns a status.
        statusBean.setFaceStatus(-1);
        List<FaceInfo> infos = statusBean.getFaceInfoList();
        if (infos == null || infos.isEmpty()) {
            statusBean.setFaceStatus(0);
            return false;
        }
        int size = infos.size();
        LogUtils.obtain().tag(TAG).v("检测到人脸数:", size);
        if (!multiFaceAllowed && size > 1) {
            statusBean.setFaceStatus(5);
            return false;
        }
        // For example, with living on and livingFrameCount 5, a frame carrying fewer than 5
        // buffered living frames gets status 6 and is not judged further.
        if (isLiving()) {
            List<FaceFrameInfo> livingData = frame.livingData;
            if (livingData == null || livingData.size() < livingFrameCount) {
                statusBean.setFaceStatus(6);
                return false;
            }
        }
        // Face coordinates come from a scaled detection image and are multiplied by scaleDiv to
        // compare with the config areas.
        float scaleDiv = frame.getScaleDiv();
        Map<FaceInfo, LinkedHashSet<Integer>> mapOfFaceStatus = new HashMap<>(infos.size());
        for (int i = 0, j = infos.size(); i < j; i++) {
            FaceInfo face = infos.get(i);
            LinkedHashSet<Integer> statusResult = new LinkedHashSet<>(10);
            Rect detectionBorders = config.areaFaceLarge;
            if (detectionBorders != null) {
                // The scaled face must lie strictly inside areaFaceLarge. With scaleDiv 2, face
                // (60,130,340,440) becomes (120,260,680,880), which sits inside the default
                // (100,200,800,1000).
                if (!(face.left * scaleDiv > detectionBorders.left && face.right * scaleDiv < detectionBorders.right && face.top * scaleDiv > detectionBorders.top && face.bottom * scaleDiv < detectionBorders.bottom)) {
                    LogUtils.obtain().v("not in areaFaceLarge");
                    statusResult.add(4);
                }
            }
            Rect small = config.areaFaceSmall;
            if (small != null) {
                // The scaled face must also cover all of areaFaceSmall. (120,260,680,880) covers
                // (300,400,600,800), but a scaled right edge of 580 falls short of 600 and adds 4.
                // The set keeps a single 4 even when both tests fail.
                if (face.left * scaleDiv > small.left || face.right * scaleDiv < small.right || face.top * scaleDiv > small.top || face.bottom * scaleDiv < small.bottom) {
                    LogUtils.obtain().v("intersection with areaFaceSmall");
                    statusResult.add(4);
                }
            }
            // Area in the same scaled units as minSize and maxSize. 560*620 = 347200 lies between
            // 42000 and 504000, while 180*200 = 36000 is below minSize and adds 2.
            float faceSize = face.width() * scaleDiv * face.height() * scaleDiv;
            if (faceSize < config.minSize) {
                LogUtils.obtain().tag(TAG).v("Distance:请离近点");
                statusResult.add(2);
            }
            else if (faceSize > config.maxSize) {
                LogUtils.obtain().tag(TAG).v("Distance:请离远点");
                statusResult.add(1);
            }
            // Pose is judged only when the scanner supplied 3D angles. The default limits are
            // pitch -20..10 and yaw and roll -15..15. Nodding (16) removes the pitch floor and
            // raises the ceiling to 20, and shaking (8) removes the yaw limits, so the requested
            // motion itself does not fail the pose. A yaw of 25 fails without 8 and passes with
            // it.
            if (face.poseOf3d) {
                int pitchMin;
                int pitchMax;
                if (trackTypes.contains(16)) {
                    pitchMin = Integer.MIN_VALUE;
                    pitchMax = 20;
                }
                else {
                    pitchMin = -20;
                    pitchMax = 10;
                }
                int yawMin;
                int yawMax;
                if (trackTypes.contains(8)) {
                    yawMin = Integer.MIN_VALUE;
                    yawMax = Integer.MAX_VALUE;
                }
                else {
                    yawMin = -15;
                    yawMax = 15;
                }
                if ((face.pitchOf3d > pitchMax || face.pitchOf3d < pitchMin) || (face.yawOf3d > yawMax || face.yawOf3d < yawMin) || (face.rollOf3d > 15.0F || face.rollOf3d < -15.0F)) {
                    statusResult.add(7);
                }
            }
            // Only a face with no problem gets 3 and is marked available, which getFaceRect and
            // getFaceRects test when lastFirst is true.
            if (statusResult.isEmpty()) {
                statusResult.add(3);
                face.available = true;
            }
            mapOfFaceStatus.put(face, statusResult);
            if (LogUtils.enableLogV()) {
                int[] rs = new int[statusResult.size()];
                int p = 0;
                for (Integer data : statusResult) {
                    rs[p] = data;
                    p++;
                }
                LogUtils.obtain().tag(TAG).format("检测face[%d]...facestatus=%s").v(i, Arrays.toString(rs));
            }
        }
        // mapOfStatus<FaceStatus,Count>
        Map<Integer, Integer> mapOfStatus = new HashMap<>(10);
        // Counts how many faces carry each status; the code below only checks whether a key is
        // present.
        for (Map.Entry<FaceInfo, LinkedHashSet<Integer>> entry : mapOfFaceStatus.entrySet()) {
            for (Integer status : entry.getValue()) {
                if (!mapOfStatus.containsKey(status)) {
                    mapOfStatus.put(status, 1);
                }
                else {
                    mapOfStatus.put(status, mapOfStatus.get(status) + 1);
                }
            }
        }
        if (LogUtils.enableLogV()) {
            StringBuilder sb = new StringBuilder();
            sb.append("mapOfStatus:\n");
            for (Map.Entry<Integer, Integer> entry : mapOfStatus.entrySet()) {
                sb.append(String.format("[%d,%d]\n", entry.getKey(), entry.getValue()));
            }
            LogUtils.obtain().v(sb.toString());
        }
        // Any face with 3 makes the whole frame 3 even when other faces fail. Otherwise the order
        // 1, 2, 4, 7 decides, so one face too large {1} and another off-area {4} give 1.
        if (mapOfStatus.containsKey(5)) {
            statusBean.setFaceStatus(5);
        }
        else if (mapOfStatus.containsKey(3)) {
            statusBean.setFaceStatus(3);
        }
        else if (mapOfStatus.containsKey(1)) {
            statusBean.setFaceStatus(1);
        }
        else if (mapOfStatus.containsKey(2)) {
            statusBean.setFaceStatus(2);
        }
        else if (mapOfStatus.containsKey(4)) {
            statusBean.setFaceStatus(4);
        }
        else if (mapOfStatus.containsKey(7)) {
            statusBean.setFaceStatus(7);
        }
        else if (mapOfStatus.containsKey(-1)) {
            statusBean.setFaceStatus(-1);
        }
        else {// 未处理的状态
            int[] rs = new int[mapOfStatus.size()];
            int p = 0;
            for (Map.Entry<Integer, Integer> e : mapOfStatus.entrySet()) {
                rs[p] = e.getKey();
                p++;
            }
            String msg = "严重的错误!开发者  你还有未处理的状态值!!!   " + Arrays.toString(rs);
            //noinspection SpellCheckingInspection,ErrorNotRethrown
            LogUtils.obtain().throwException(true).wtf(msg);
        }
        return statusBean.getFaceStatus() == 3;
    }

    @KeepNotProguard
    public boolean isStart() {
        // True only while this class has marked itself started and the scanner also reports
        // running.
        return started && scanner.isStarted();
    }

    /**
     * add link and it will to start scan. if have not linked then to stop scan
     */
    @MainThread
    @KeepNotProguard
    public void link(@NonNull Context context) {
        if (context == null) {
            throw new RuntimeException("入参不能为 null");
        }
        LogUtils.obtain().i("link。。。 " , context);
        // A context is counted once. Linking it again changes nothing, but a start is still
        // attempted.
        if (!linkedContexts.containsKey(context)) {
            linkedContexts.put(context, 1);
        }
        else {
            LogUtils.obtain().d("link fail because it has been linked " , context);
        }
        if (!isStart()) {
            startScanning();
        }
    }

    @MainThread
    @KeepNotProguard
    public void unlink(@NonNull Context context) {
        if (context == null) {
            throw new RuntimeException("入参不能为 null");
        }
        LogUtils.obtain().i("unlink。。。 " , context);
        if (linkedContexts.containsKey(context)) {
            linkedContexts.remove(context);
        }
        else {
            LogUtils.obtain().d("unlink fail because  it has not been linked " , context);
        }
        // Stops as soon as no context remains, even if scanning never started.
        if (linkedContexts.isEmpty()) {
            stopScanning();
        }
    }

    @MainThread
    private void startScanning() {
        // Nothing to do if scanning is already running or no one is linked. The second test also
        // ends a pending retry after everyone unlinked.
        if (isStart() || linkedContexts.isEmpty()) {
            return;
        }
        LogUtils.obtain().i("start...");
        statusBean = null;
        // If the scanner is already running, only the started flag is set.
        if (!scanner.isStarted()) {
            if (!scanner.start(statusCallback)) {
                LogUtils.obtain().i("faceScanner  start fail  try next");
                // Removing first keeps at most one retry pending; handleMessage calls
                // startScanning again after 200 ms.
                handler.removeMessages(MSG_START);
                handler.sendEmptyMessageDelayed(MSG_START, 200L);
                return;
            }
            else {
                LogUtils.obtain().i("faceScanner  start success...");
            }
        }
        started = true;
        LogUtils.obtain().i("start");
    }

    @MainThread
    private void stopScanning() {
        LogUtils.obtain().printStackTrace(false).i("stop...");
        // Resets photoTaken and the blink and mouth counters. Shake and nod counters keep their
        // values.
        started = false;
        // started is cleared first, so isStart is false by the time the scanner stops. When
        // onStopped arrives, scanning restarts only if contexts are still linked.
        scanner.stop();
        photoTaken = false;
        blinkCount = 0;
        mouthCount = 0;
        statusBean = null;
        LogUtils.obtain().i("stop");
    }

    @KeepNotProguard
    public void release() {
        LogUtils.obtain().i("release");
        // Contexts are cleared before stopping so onStopped finds none and does not restart;
        // pending start retries are dropped afterwards.
        linkedContexts.clear();
        stopScanning();
        handler.removeCallbacksAndMessages(null);
    }

    public void setTrackConfig(TrackConfig config) {
        LogUtils.obtain().i("setTrackConfig", this.config);
        // Rejects null or non-positive sizes. minSize is not compared with maxSize.
        if (config == null || config.minSize <= 0 || config.maxSize <= 0) {
            throw new RuntimeException("错误的配置\n" + config);
        }
        Rect small = config.areaFaceSmall;
        Rect large = config.areaFaceLarge;
        if (small != null && large != null) {
            // The small rectangle must sit strictly inside the large one on all four sides; an
            // equal edge also fails. If either rectangle is null, this test is skipped.
            if (small.left <= large.left || small.right >= large.right || small.top <= large.top || small.bottom >= large.bottom) {
                String msg = "大框的区域必须包含小框  就像一个 \"回\"  字   " + "人脸区域应该在外 \"口\"  与 内 \"口\" 之中";
                throw new RuntimeException(msg);
            }
        }
        this.config = config;
    }

    @KeepNotProguard
    public boolean update(FaceFrameInfo frame) {
        // Frames are refused with false while the scanner is not running, whatever contexts are
        // linked.
        if (!scanner.isStarted()) {
            return false;
        }
        boolean result;
        try {
            TrackConfig cfg = getConfig();
            if (cfg != null && cfg.areaFaceLarge != null) {
                // The frame receives a copy of areaFaceLarge, so changes made through the frame do
                // not reach the stored config.
                frame.setDetectionArea(new Rect(cfg.areaFaceLarge));
            }
            else {
                frame.setDetectionArea(null);
            }
            result = scanner.updateFrame(frame);
        }
        catch (Exception e) {
            // The exception is handed to LogUtils with throwException(true); if that call returns,
            // the frame counts as not accepted.
            LogUtils.obtain().throwException(true).error(e);
            result = false;
        }
        return result;
    }

    @WorkerThread
    public boolean initModel(String dir, boolean copyModelFromAssets) {
        // When copying is requested, the model is initialised only if the copy succeeded. The
        // scanner receives the living and 3D pose settings current at this call.
        if (copyModelFromAssets) {
            boolean succeed = prepareModelFiles(dir);
            if (succeed) {
                scanner.init(dir, livingEnabled, livingFrameCount, check3DEnabled);
            }
            return succeed;
        }
        else {
            scanner.init(dir, livingEnabled, livingFrameCount, check3DEnabled);
            return true;
        }
    }

    @WorkerThread
    private boolean prepareModelFiles(String dataPath) {
        LogUtils.obtain().tag(TAG).i("InitModelFilesIO..." + dataPath);
        File file = new File(dataPath);
        // Any existing file or empty directory at the target is removed first. File.delete fails
        // on a non-empty directory, which is only logged, and the copy then writes into it.
        if (file.exists()) {
            if (!file.delete()) {
                LogUtils.obtain().tag(TAG).w("删除旧数据文件失败!");
            }
        }
        // Copies the scannerModel asset tree into dataPath.
        if (!copyAssets(context, "scannerModel", dataPath)) {
            LogUtils.obtain().tag(TAG).e("copyFilesFromAssets fail");
            return false;
        }
        return true;
    }

    @WorkerThread
    private boolean copyAssets(Context context, String oldPath, String newPath) {
        LogUtils.obtain().tag(TAG).format("copyFilesFromAssets oldPath=%s  newPath=%s ").i(oldPath, newPath);
        InputStream inputStream = null;
        FileOutputStream fileOutputStream = null;
        try {
            // A non-empty listing is treated as an asset folder to recurse into; an empty one is
            // treated as a single file to copy.
            String[] fileNames = context.getAssets().list(oldPath);
            if (fileNames.length > 0) {
                File file = new File(newPath);
                if (!file.exists()) {
                    // A failed mkdirs is only logged; the per-file copies below then fail if the
                    // folder is missing.
                    if (!file.mkdirs()) {
                        LogUtils.obtain().w("can't make folder");
                    }
                }
                //noinspection ForLoopReplaceableByForEach
                for (int i = 0, j = fileNames.length; i < j; i++) {
                    String copyPath = oldPath + File.separator + fileNames[i];
                    String savePath = file.getPath() + File.separator + fileNames[i];
                    // Stops at the first failing entry and leaves files copied so far in place.
                    if (!copyAssets(context, copyPath, savePath)) {
                        LogUtils.obtain().e(TAG, "copyFilesFromAssets fail");
                        return false;
                    }
                }
            }
            else {
                inputStream = context.getAssets().open(oldPath);
                fileOutputStream = new FileOutputStream(new File(newPath));
                byte[] buffer = new byte[1024];
                int byteCount;
                // Copies in 1 KB chunks until read returns -1.
                while ((byteCount = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, byteCount);
                }
            }
        }
        catch (IOException e) {
            LogUtils.obtain().error(e);
            return false;
        }
        finally {
            // Each stream is closed separately so a failure on one still closes the other; close
            // errors are logged and do not change the result.
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException e) {
                    LogUtils.obtain().error(e);
                }
            }
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                }
                catch (IOException e) {
                    LogUtils.obtain().error(e);
                }
            }
        }
        return true;
    }

    public void setUseCamera(boolean useCamera) {
        this.useCamera = useCamera;
        LogUtils.obtain().i("useCamera ", this.useCamera);
        // Sends the stored rotation and mirror flags to the scanner again; useCamera itself is
        // only stored and logged here.
        setImageViewPreActionConfig(degree, mirrorH, mirrorV);
    }

    /**
     * 是否开启活体检测 默认 关闭
     */
    public void setLiving(boolean livingEnabled, int livingFrameCount) {
        this.livingEnabled = livingEnabled;
        // Clamps the count to 0..1000, so -3 becomes 0 and 5000 becomes 1000. A count of 0 keeps
        // isLiving false even when living is enabled.
        if (livingFrameCount < 0) {
            livingFrameCount = 0;
        }
        if (livingFrameCount > 1000) {
            livingFrameCount = 1000;
        }
        this.livingFrameCount = livingFrameCount;
    }

    @AnyThread
    public boolean isLiving() {
        // evaluateFaces and onFaceStatusChanged use this combined test, while takePhoto checks
        // livingEnabled alone.
        return livingEnabled && livingFrameCount > 0;
    }

    @AnyThread
    public int getLivingFrameCount() {
        return livingFrameCount;
    }

    @KeepNotProguard
    public boolean addCallback(ICallback callback) {
        if (callback == null) {
            return false;
        }
        synchronized (callbacks) {
            // Duplicates are refused: adding the same listener twice returns false the second
            // time, and null also returns false.
            if (!callbacks.contains(callback)) {
                return callbacks.add(callback);
            }
        }
        return false;
    }

    @KeepNotProguard
    public boolean removeCallback(ICallback callback) {
        if (callback == null) {
            return false;
        }
        synchronized (callbacks) {
            if (callbacks.contains(callback)) {
                return callbacks.remove(callback);
            }
        }
        return false;
    }

    private boolean takePhoto(FaceFrameInfo frame) {
        // photoTaken allows at most one capture until it is cleared.
        if (photoTaken) {
            LogUtils.obtain().v("getPhotoTooked false");
            return false;
        }
        // Sharpness is checked before listeners are asked, so a blurry frame never reaches
        // onPhotoTook.
        if (!checkDefinition(frame)) {
            LogUtils.obtain().v("checkDefinition false");
            return false;
        }
        // A false answer from any listener cancels the capture; with no listeners, the capture
        // goes ahead.
        if (!notifyPhotoTook()) {
            LogUtils.obtain().v("postPhotoTookEvent false");
            return false;
        }
        List<FaceFrameInfo> livingData = null;
        // Living frames are copied into a new list only when livingEnabled is set and the frame
        // carries some. Otherwise livingFrames stays null and no living list is produced.
        if (livingEnabled) {
            if (frame.livingData != null && !frame.livingData.isEmpty()) {
                livingData = new ArrayList<>(frame.livingData.size());
                livingData.addAll(frame.livingData);
            }
        }
        List<FaceFrameInfo> livingFrames = livingData;
        //noinspection Convert2Lambda
        WorkThreadManager.executeCached(new WorkTask() {
            @Override
            public void doWork() {
                long startTime = TimeUtils.startTiming();
                Rect useArea = null;
                if (isCutImageEnabled()) {
                    // Takes the wide rect of the largest usable face. checkDefinition has already
                    // found the face list non-empty, so a rect comes back. With scaleDiv 2, a left
                    // edge of 60 becomes 120.
                    useArea = getFaceRect(frame.statusBean, false, true);
                    // face rects are in the shrunk detection image; the upload is cut from the frame itself
                    float scale = frame.getScaleDiv();
                    useArea.set((int) (useArea.left * scale), (int) (useArea.top * scale), (int) (useArea.right * scale), (int) (useArea.bottom * scale));
                }
                // The stored degree and mirrorH are passed along with the cut area, which is null
                // when cutting is off.
                Bitmap bitmap = FaceScannerHelper.createBitmap2SaveForUpload(frame.getBufferSrc(), useArea, degree, mirrorH, false);
                byte[] uploadSrc;
                if (bitmap != null) {
                    if (FaceConfig.DEBUG) {
                        String name = "face_upload.jpg";
                        FaceScannerHelper.saveBitmap(getAppContext(), bitmap, 100, name);
                    }
                    // The bitmap is recycled right after its bytes are taken. A null bitmap leaves
                    // uploadSrc null, which becomes an empty array further down.
                    uploadSrc = FaceScannerHelper.getBitmapBufferForUpload(bitmap);
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                }
                else {
                    uploadSrc = null;
                }
                List<byte[]> livingList = null;
                if (livingFrames != null) {
                    long time = TimeUtils.now();
                    Map<Integer, byte[]> map = new HashMap<>(livingFrames.size());
                    // One task per living frame runs in parallel, and each task writes its result
                    // under the map's lock, keyed by its index.
                    for (int j = 0; j < livingFrames.size(); j++) {
                        FaceFrameInfo livingFrame = livingFrames.get(j);
                        final int index = j;
                        //noinspection Convert2Lambda
                        WorkThreadManager.executeCached(new WorkTask() {
                            @WorkerThread
                            @Override
                            public void doWork() {
                                LogUtils.obtain().format("转换缓存图片 start %d").v(index);
                                final ImageBufferBean imageBufferBean = livingFrame.getBufferSrc();
                                StatusBean statusBean = livingFrames.get(index).statusBean;
                                long convertStart = TimeUtils.now();
                                if (isCutImageEnabled()) {
                                    getFaceRects(statusBean, true, false);
                                }
                                LogUtils.obtain().format("getCutImageArea[%d]:\n%s").v(index, null);
                                Bitmap livingBitmap = FaceScannerHelper.createBitmap2SaveForUpload(imageBufferBean, null, degree, mirrorH, false);
                                if (livingBitmap != null) {
                                    if (FaceConfig.DEBUG) {
                                        FaceScannerHelper.saveBitmap(getAppContext(), livingBitmap, 100, String.format("face_living_%d.jpg", index));
                                    }
                                    byte[] livingBytes = FaceScannerHelper.getBitmapBufferForUpload(livingBitmap);
                                    if (!livingBitmap.isRecycled()) {
                                        livingBitmap.recycle();
                                    }
                                    synchronized (map) {
                                        map.put(index, livingBytes);
                                    }
                                }
                                else {
                                    // A frame that gives no picture still fills its index,
                                    // with null.
                                    synchronized (map) {
                                        map.put(index, null);
                                    }
                                }
                                LogUtils.obtain().format("转换缓存图片 index=%d timespan=%d").v(index, TimeUtils.timeSpan(convertStart));
                            }
                        });
                    }
                    // The worker blocks here, polling every 100 ms, until every living frame index
                    // has stored a buffer (null for a frame that gave no picture) in the map. Only
                    // then are the results gathered.
                    while (true) {
                        synchronized (map) {
                            if (map.size() == livingFrames.size()) {
                                break;
                            }
                        }
                        try {
                            Thread.sleep(100L);
                        }
                        catch (InterruptedException ignore) {
                            Thread.currentThread().interrupt();
                        }
                    }
                    // Reading keys 0..n-1 in order rebuilds the list in frame order however the
                    // tasks finished. Tasks finishing as 2, 0, 1 still yield frames 0, 1, 2, and a
                    // frame without a picture appears as null.
                    livingList = new ArrayList<>(map.size());
                    for (int j = 0; j < map.size(); j++) {
                        livingList.add(map.get(j));
                    }
                    LogUtils.obtain().i("转换缓存图片 总时间 timespan=", TimeUtils.timeSpan(time));
                }
                if (LogUtils.enableLogD()) {
                    LogUtils.obtain().d("time create living bitmap buffer=", TimeUtils.timeSpan(startTime));
                }
                // A missing main image becomes a zero-length array, while the living list stays
                // null when no living frames were taken.
                final byte[] uploadBytes = uploadSrc == null ? new byte[0] : uploadSrc;
                final List<byte[]> bytesList = livingList;
                // Posted to the main looper, so listeners receive getImageBytes on the main
                // thread.
                handler.post(() -> FaceTrackProcessor.this.postImageBytes(uploadBytes, bytesList));
            }
        });

        return true;
    }

    private boolean checkDefinition(FaceFrameInfo frame) {
        // Needs at least one face; the largest face alone decides sharpness.
        if (frame.statusBean == null || frame.statusBean.getFaceInfoList() == null || frame.statusBean.getFaceInfoList().isEmpty()) {
            LogUtils.obtain().e("无人脸");
            return false;
        }
        List<FaceInfo> infos = new ArrayList<>(frame.statusBean.getFaceInfoList().size());
        for (FaceInfo face : frame.statusBean.getFaceInfoList()) {
            infos.add(face);
        }
        if (infos.isEmpty()) {
            LogUtils.obtain().e("无可用的人脸");
            return false;
        }
        FaceInfo biggestFace = null;
        // The largest area wins, and the earlier face wins ties: 100x120 (12000) beats 90x130
        // (11700).
        for (FaceInfo face : infos) {
            if (biggestFace == null) {
                biggestFace = face;
            }
            else {
                if (face.width() * face.height() > biggestFace.width() * biggestFace.height()) {
                    biggestFace = face;
                }
            }
        }
        // Only definitionList[0] is read; a missing or empty array counts as not sharp.
        if (biggestFace == null || biggestFace.definitionList == null || biggestFace.definitionList.length == 0) {
            LogUtils.obtain().v("未获取到清晰度");
            return false;
        }
        // 该模型的清晰度越大说明越清晰  .入参不小于2  才算清晰
        if (biggestFace.definitionList[0] < 2.0F) {
            LogUtils.obtain().v("清晰度不符合要求  小于", 2.0F);
            return false;
        }
        return true;
    }

    @AnyThread
    private Context getAppContext() {
        return context;
    }

    private void postImageBytes(@Nullable byte[] uploadBytes, @Nullable List<byte[]> livingBytesList) {
        LogUtils.obtain().i("postGetImageBytesEvent");
        synchronized (callbacks) {
            // Each listener is called while holding the callbacks lock, the same lock that
            // addCallback and removeCallback take.
            for (ICallback callback : callbacks) {
                callback.getImageBytes(uploadBytes, livingBytesList);
            }
        }
    }

    private boolean notifyPhotoTook() {
        LogUtils.obtain().d("postPhotoTookEvent");
        boolean all = true;
        synchronized (callbacks) {
            for (ICallback callback : callbacks) {
                // &= evaluates every call, unlike &&, so each listener hears the event even after
                // one has refused.
                all &= callback.onPhotoTook();
            }
        }
        return all;
    }

    private void postConsume(FaceFrameInfo frame) {
        synchronized (callbacks) {
            for (ICallback callback : callbacks) {
                callback.onConsume(frame);
            }
        }
    }

    private void notifyFaceScannerStartStatus(boolean succeed) {
        synchronized (callbacks) {
            for (ICallback callback : callbacks) {
                callback.onFaceScannerStartStatus(succeed);
            }
        }
    }

    private void notifyStatusChangedInternal(FaceFrameInfo frame) {
        synchronized (callbacks) {
            for (ICallback callback : callbacks) {
                callback.onStatusChanged(frame);
            }
        }
    }


    public void setMultiFaceAllowed(boolean allowed) {
        multiFaceAllowed = allowed;
    }

    public boolean isMultiFaceAllowed() {
        return multiFaceAllowed;
    }

    @AnyThread
    public boolean isCutImageEnabled() {
        return cutImageEnabled;
    }

    public void setCutImageEnabled(boolean cutImageEnabled) {
        this.cutImageEnabled = cutImageEnabled;
    }

    @AnyThread
    public List<Rect> getFaceRects(StatusBean statusBean, boolean getRectForCut, boolean lastFirst) {
        if (statusBean == null) {
            //noinspection ReturnOfNull
            return null;
        }
        FaceInfo lastAvailableFace = null;
        List<FaceInfo> listface = statusBean.getFaceInfoList();
        if (listface != null && !listface.isEmpty()) {
            List<Rect> listRect = new ArrayList<>(listface.size());
            for (FaceInfo face : listface) {
                // The first face is always taken. After it, with lastFirst true, a face replaces
                // the choice only if it is available, so an unusable face repeats the previous
                // rect. Faces [A ok, B not, C ok] give the rects of A, A, C; with lastFirst false
                // they give A, B, C. getRectForCut chooses the tight rect over the wide one.
                if (lastAvailableFace == null) {
                    lastAvailableFace = face;
                }
                else {
                    if (!lastFirst || face.available) {
                        lastAvailableFace = face;
                    }
                }
                listRect.add(getRectForCut ? getFaceRectTight(lastAvailableFace) : getFaceRectWide(lastAvailableFace));
            }
            return listRect;
        }
        // An absent or empty face list gives an empty list, while a null statusBean gives null.
        return new ArrayList<>(0);
    }

    @AnyThread
    public Rect getFaceRect(StatusBean statusBean, boolean getRectForCut, boolean lastFirst) {
        if (statusBean == null) {
            //noinspection ReturnOfNull
            return null;
        }
        FaceInfo lastAvailableFace = null;
        List<FaceInfo> listface = statusBean.getFaceInfoList();
        if (listface != null && !listface.isEmpty()) {
            for (FaceInfo face : listface) {
                // Keeps the largest face, seeded with the first one. A later face replaces it only
                // when its area is strictly larger and, with lastFirst true, it is available.
                // Faces [A 100x100 not ok, B 80x80 ok] give A, because B is smaller.
                if (lastAvailableFace == null) {
                    lastAvailableFace = face;
                }
                else {
                    if (!lastFirst || face.available) {
                        if (!(face.width() * face.height() > lastAvailableFace.width() * lastAvailableFace.height())) {
                            continue;
                        }
                        lastAvailableFace = face;
                    }
                }
            }
            return getRectForCut ? getFaceRectTight(lastAvailableFace) : getFaceRectWide(lastAvailableFace);
        }
        // An absent or empty face list gives null, the same as a null statusBean.
        return null;
    }

    @AnyThread
    public Rect getFaceRectWide(FaceInfo face) {
        if (face == null) {
            //noinspection ReturnOfNull
            return null;
        }
        int w = face.width();
        int h = face.height();
        // Widens by an eighth of the width on each side, raises the top by half the height and
        // lowers the bottom by a tenth. Face (100,100,300,340), which is 200 by 240, gives
        // (75,-20,325,364). The result is not clamped, so edges can go negative.
        int left = face.left - w / 8;
        int right = face.right + w / 8;
        int top = (int) (face.top - h * 2.0F / 4.0F);
        int bottom = face.bottom + h / 10;
        return new Rect(left, top, right, bottom);
    }

    @AnyThread
    public Rect getFaceRectTight(FaceInfo face) {
        if (face == null) {
            //noinspection ReturnOfNull
            return null;
        }
        int w = face.width();
        int h = face.height();
        // Same sides as the wide rect, but only a tenth of the height above and a twentieth below:
        // face (100,100,300,340) gives (75,76,325,352).
        int left = face.left - w / 8;
        int right = face.right + w / 8;
        int top = (int) (face.top - h * 1.0F / 10.0F);
        int bottom = face.bottom + h / 20;
        return new Rect(left, top, right, bottom);
    }

    /**
     * Listener contract. onPhotoTook is asked first and can veto a capture, getImageBytes later
     * brings the encoded bytes on the main thread, onConsume sees each frame passed to onFrame,
     * onStatusChanged sees each evaluated frame, and onFaceScannerStartStatus sees the scanner's
     * start and stop reports.
     */
    @MainThread
    @KeepNotProguard
    public interface ICallback {

        void onConsume(@NonNull FaceFrameInfo frame);

        void onStatusChanged(@NonNull FaceFrameInfo frame);

        boolean onPhotoTook();// 最先通知,这里的返回结果会影响是否生成图片

        /**
         * uploadBytes and livingBytesList may be null
         */

        void getImageBytes(@Nullable byte[] uploadBytes, @Nullable List<byte[]> livingBytesList);

        void onFaceScannerStartStatus(boolean succeed);
    }

    /**
     * Bridges scanner events into this processor. Raw frames go to onConsume, status frames go
     * through evaluateFaces to onStatusChanged, action updates go to the capture logic, and start
     * or stop reports go to listeners and the restart logic.
     */
    public class FaceStatusCallbackImpl implements IFaceStatusCallback {
        @Override
        public void onFrame(FrameInfo rawFrame) {
            // The scanner is expected to deliver FaceFrameInfo; any other FrameInfo would fail
            // this cast.
            forwardFrame((FaceFrameInfo) rawFrame);
        }

        @Override
        public void onStarted() {
            LogUtils.obtain().i("onStarted");
            // The scanner is up, so any pending start retry is cancelled.
            handler.removeMessages(MSG_START);
            notifyFaceScannerStartStatus(true);
        }

        @Override
        public void onStopped() {
            LogUtils.obtain().i("onStoped");
            notifyFaceScannerStartStatus(false);
            // A stop while contexts are still linked triggers a restart. unlink and release empty
            // the map first, so their stops are not undone.
            if (!linkedContexts.isEmpty()) {
                startScanning();
            }
        }

        @Override
        public void onFaceStatusChanged(FaceFrameInfo frame) {
            // The status is evaluated before listeners see the frame. With living on, a frame
            // without faces discards its buffered living data and calls clearCachedFrames.
            evaluateFaces(frame);// 检测人脸状态
            if (isLiving()) {
                if (frame.statusBean == null || frame.statusBean.getFaceInfoList() == null || frame.statusBean.getFaceInfoList().isEmpty()) {
                    frame.livingData = null;
                    scanner.clearCachedFrames();
                }
            }
            if (LogUtils.enableLogV()) {
                if (frame.statusBean != null && frame.statusBean.getFaceInfoList() != null) {
                    int f = 0;
                    for (FaceInfo face : frame.statusBean.getFaceInfoList()) {
                        LogUtils.obtain().format("getfaceItem[%d]:\n%s ").v(f, face);
                        f++;
                    }
                }
            }
            notifyStatusChangedInternal(frame);
        }

        @Override
        public void onFaceStatusUpdated(FaceFrameInfo frame) {
            // A frame that is not status 3 or lacks action data clears photoTaken, which re-arms
            // capture for the next good frame.
            if (frame.statusBean == null || frame.actionBean == null || frame.statusBean.getFaceStatus() != 3) {
                photoTaken = false;
                return;
            }
            // Track type to action type: 4 pairs with 1, 2 with 2, 8 with 3 and 16 with 4. Type 0
            // needs no action. With thresholds of 1 and a gap of 0, the first matching action
            // fires. A failed blink capture lets the loop continue, while the other action branches
            // return once their threshold is reached.
            for (int action : trackTypes) {
                if (action == 4 && frame.actionBean.getType() == 1) {
                    blinkCount++;
                    // The counter is reset before the capture attempt, so a refused capture needs
                    // a fresh blink event.
                    if (blinkCount >= BLINK_TIMES && actionGap >= MIN_ACTION_GAP) {
                        blinkCount = 0;
                        if (takePhoto(frame)) {
                            photoTaken = true;
                            LogUtils.obtain().i("眨眼 动作捕获成功");
                            return;
                        }
                        LogUtils.obtain().v("动作 被忽略");
                    }
                }
                else if (action == 2 && frame.actionBean.getType() == 2) {
                    mouthCount++;
                    if (mouthCount >= OPEN_MOUTH_TIMES && actionGap >= MIN_ACTION_GAP) {
                        mouthCount = 0;
                        if (takePhoto(frame)) {
                            photoTaken = true;
                            LogUtils.obtain().i("张嘴 动作捕获成功");
                        }
                        else {
                            LogUtils.obtain().v("动作 被忽略");
                        }
                        return;
                    }
                }
                else if (action == 8 && frame.actionBean.getType() == 3) {
                    shakeCount++;
                    if (shakeCount >= SHAKE_TIMES && actionGap >= MIN_ACTION_GAP) {
                        shakeCount = 0;
                        if (takePhoto(frame)) {
                            photoTaken = true;
                            LogUtils.obtain().i("摇头 动作捕获成功");
                        }
                        else {
                            LogUtils.obtain().v("动作 被忽略");
                        }
                        return;
                    }
                }
                else if (action == 16 && frame.actionBean.getType() == 4) {
                    nodCount++;
                    if (nodCount >= NOD_TIMES && actionGap >= MIN_ACTION_GAP) {
                        nodCount = 0;
                        if (takePhoto(frame)) {
                            photoTaken = true;
                            LogUtils.obtain().i("摇头 动作捕获成功");
                        }
                        else {
                            LogUtils.obtain().v("动作 被忽略");
                        }
                        return;
                    }
                }
                else if (action == 0 && actionGap >= MIN_ACTION_GAP) {
                    // Type 0 captures on any status-3 frame with action data, whatever action type
                    // it reports.
                    if (takePhoto(frame)) {
                        photoTaken = true;
                        LogUtils.obtain().d("无动作要求  直接捕获");
                    }
                    else {
                        LogUtils.obtain().v("动作 被忽略");
                    }
                }
                // Stops checking further track types once a capture has succeeded.
                if (photoTaken) {
                    break;
                }
            }
            // Reached after a type-0 capture (via break) or when nothing was captured. Like the
            // other branches, a capture keeps photoTaken set until a frame with status other than
            // 3 arrives, so a refused or repeated action takes no second photo.
        }

        public void forwardFrame(FaceFrameInfo frame) {
            // Hands the raw frame to listeners without evaluating it.
            postConsume(frame);
        }

    }
}
