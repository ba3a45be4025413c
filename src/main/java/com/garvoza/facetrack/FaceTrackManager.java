/*
 * Single shared front for face-tracking setup. Each setter and getter forwards to the
 * FaceTrackProcessor obtained for the context, and init loads the model on a worker thread.
 * Registered ICallback listeners are notified on the main thread: first onIniting, then onInited
 * once loading ends. The initing and inited flags record progress, and the public calls are meant
 * for the main thread.
 */
package com.garvoza.facetrack;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.MainThread;

import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.thread.WorkTask;
import com.garvoza.base.utils.thread.WorkThreadManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 说明: 人脸跟踪的设置与初始化入口，设置交给 {@link FaceTrackProcessor}
 */
@MainThread
public class FaceTrackManager {
    /**
     * volatile, so the double-checked locking in getInstance publishes a fully built manager.
     */
    public static volatile FaceTrackManager instance;
    public final FaceTrackProcessor processor;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final List<ICallback> callbacks = new ArrayList<>(2);
    public volatile boolean initing = false;
    public volatile boolean inited = false;

    public FaceTrackManager(Context context) {
        this.context = context;
        this.processor = FaceTrackProcessor.getInstance(context);
    }

    /**
     * The first caller's context is kept for the life of the instance, and contexts passed later
     * are ignored.
     */
    @KeepNotProguard
    public static FaceTrackManager getInstance(Context context) {
        if (instance == null) {
            synchronized (FaceTrackManager.class) {
                if (instance == null) {
                    instance = new FaceTrackManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 动作类型：0 无动作、2 张嘴、4 眨眼、8 摇头、16 点头
     */
    public void setTypeOfTrack(int... types) {
        processor.setTrackTypes(types);
    }

    public List<Integer> getTypeOfTrack() {
        return processor.getUnmodifiableTrackTypes();
    }

    public void useCamera(boolean useCamera) {
        processor.setUseCamera(useCamera);
    }

    public void setAllowFaceMultiple(boolean allowed) {
        processor.setMultiFaceAllowed(allowed);
    }

    public void setCutImageByFace(boolean cut) {
        processor.setCutImageEnabled(cut);
    }

    /**
     * 计算3D姿态：处理器在 initModel 时把这个值交给扫描器（init 的第四个参数）
     */
    public void setCheck3D(boolean check3D) {
        processor.setCheck3DEnabled(check3D);
    }

    public void setLivingConfig(boolean livingEnabled, int livingFrameCount) {
        processor.setLiving(livingEnabled, livingFrameCount);
    }

    public void allowMultiThread(boolean allowMultiThread) {
        processor.setAllowMultiThread(allowMultiThread);
    }

    public boolean enableLiving() {
        return processor.isLiving();
    }

    public int getMaxSizeOfLiving() {
        return processor.getLivingFrameCount();
    }

    /**
     * 扫描器使用的图像格式（C_Code.format_*），首选在前
     */
    public int[] getBestPreviewFormat() {
        return processor.getImageFormats();
    }

    public boolean isIniting() {
        return initing;
    }

    public boolean isInited() {
        return inited;
    }

    /**
     * 在子线程从 assets 复制模型并初始化扫描器，onIniting/onInited 在主线程回调
     */
    public void init() {
        // A call made while loading is in progress is ignored. After loading ends, init can run
        // again and reload the model, even if it succeeded.
        if (initing) {
            return;
        }
        initing = true;
        // Posting to the main looper makes listeners run on the main thread wherever init was
        // called from.
        handler.post(() -> {
            // Iterates over a copy, so a listener can add or remove callbacks while being notified
            // without a ConcurrentModificationException.
            for (ICallback callback : new ArrayList<>(callbacks)) {
                callback.onIniting();
            }
        });
        // The model directory sits inside the app's private files directory and ends with a
        // separator.
        final String dir = context.getFilesDir().getAbsolutePath() + File.separator + "scannerModel" + File.separator;
        WorkThreadManager.executeCached(new WorkTask() {
            @Override
            public void doWork() {
                // Runs on a WorkThreadManager worker, so loading does not block the main thread.
                final boolean succeed = processor.initModel(dir, true);
                LogUtils.obtain().i("initModel ", succeed);
                handler.post(() -> {
                    // The flags are set on the main thread before the listeners run, so onInited
                    // can call isInited to read the result; after a failure inited is false.
                    inited = succeed;
                    initing = false;
                    for (ICallback callback : new ArrayList<>(callbacks)) {
                        callback.onInited();
                    }
                });
            }
        });
    }

    public void addCallback(ICallback callback) {
        // Null and duplicate listeners are ignored, so each listener is notified once per event.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(ICallback callback) {
        callbacks.remove(callback);
    }

    /**
     * For each init call that is not ignored, listeners get onIniting before onInited.
     */
    @MainThread
    public interface ICallback {
        void onIniting();

        void onInited();
    }
}
