/*
 * Runs a face liveness capture screen and sends the captured frame for verification. onResume
 * looks up the overlay views, attaches a layout listener and, once camera and storage permissions
 * are held, creates a CameraViewFragment that reports back through the fragment callbacks.
 * getPreviewSize sizes the preview box from the camera aspect ratio. The layout listener then
 * places the circular hole and progress ring and pushes the matching face area and size limits
 * into the fragment's TrackConfig. getFaceStatus turns status codes into hints, and getImageBytes
 * writes the frame to a temp file, calls FaceAuthService and finishes with the returned JSON.
 */
package com.garvoza.facescanner.demo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentTransaction;

import com.garvoza.base.utils.LogUtils;
import com.garvoza.facescanner.demo.view.CameraViewFragment;
import com.garvoza.facescanner.demo.view.CircleProgress;
import com.garvoza.facescanner.demo.view.FrameLayoutWithHole;
import com.garvoza.facetrack.FaceTrackManager;
import com.garvoza.facetrack.bean.TrackConfig;
import com.garvoza.facetrack.ui.FaceOverlapFragment;

import io.dcloud.H5E20CCC5.R;
import io.dcloud.H5E20CCC5.faceauth.dialog.LoadingDialog;
import io.dcloud.H5E20CCC5.faceauth.service.FaceAuthService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.RuntimePermissions;

/**
 * Pairs with CameraActivityPermissionsDispatcher, through which showCamera is reached only once
 * the camera and storage permissions are held.
 */
@RuntimePermissions
public class CameraActivity extends AppCompatActivity implements FaceOverlapFragment.IFragmentCallBack, FaceOverlapFragment.IFrameCallBack {
    /**
     * Null until showCamera runs; the lifecycle and button handlers check it before use.
     */
    public CameraViewFragment mFragment;
    public LinearLayout ll_frame_content;
    public FrameLayout frame_content;
    public TextView txthintFaceStatus;
    public TextView txthintAction = null;
    public FrameLayoutWithHole viewHole;
    public CircleProgress circleProgress;

    public FaceTrackManager faceTrackManager;
    public String token;
    public String sfzh;
    public int previewWidth = -1; //相机方向的preview 旋转前
    public int previewHeight = -1; //相机方向 旋转前
    public int surfacePreviewWidth = -1; //屏幕方向 屏幕方向的宽度 旋转后
    public int surfacePreviewHeight = -1; //屏幕方向 屏幕方向的高度 旋转后
    /**
     * Both start at 1 and are replaced by getPreviewSize; the layout listener compares them with
     * its cached values to detect a resize.
     */
    public int aimCameraViewWidth = 1; //目标显示区域的width，屏幕方向
    public int aimCameraViewHeight = 1; //目标显示区域的height，屏幕方向
    /**
     * Diameter in pixels of the circular hole. It drives both the hole radius and the preview box
     * width in getPreviewSize.
     */
    public int holeSize;
    public Toast mToast = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        // Either extra may be null. sfzh is used only on the default faceAuth path, and token only
        // on the checkSecondProofByFaceAuth path.
        sfzh = getIntent().getStringExtra("sfzh");
        token = getIntent().getStringExtra("token");
        holeSize = getResources().getDimensionPixelSize(R.dimen.dp_197);

        findViewById(R.id.btn_exit).setOnClickListener(v -> {
            Intent intent = new Intent();
            // Every setResult call here uses RESULT_OK, so callers tell the outcomes apart by the
            // json extra. The exit button returns a fixed status -1 JSON.
            intent.putExtra("json", "{\"status\":-1}");
            setResult(RESULT_OK, intent);
            finish();
        });
        findViewById(R.id.btnStart).setOnClickListener(v -> {
            if (mFragment != null) {
                mFragment.start();
            }
        });

        findViewById(R.id.btnStop).setOnClickListener(v -> {
            if (mFragment != null) {
                mFragment.stop();
            }
        });
        // Configured once here; getFaceStatus and onLivingDataCatch later read back its track
        // types and living flag.
        faceTrackManager = FaceTrackManager.getInstance(getApplicationContext());
        faceTrackManager.setTypeOfTrack(4, 16);                     //眨眼、点头
        faceTrackManager.useCamera(true);
        faceTrackManager.setAllowFaceMultiple(false);
        faceTrackManager.setCutImageByFace(false);                  //不进行裁剪
        faceTrackManager.setCheck3D(true);
        faceTrackManager.setLivingConfig(true, 2);
        faceTrackManager.allowMultiThread(true);
    }

    @Override
    public void onDestroy() {
        // Clears the activity reference the fragment holds as its frame callback before the
        // activity goes away.
        if (mFragment != null) {
            mFragment.setFrameCallBack(null);
        }
        if (mToast != null) {
            mToast.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        LogUtils.obtain().i("onPause");
        // The preview is stopped whenever the activity leaves the foreground and restarted in
        // onResume.
        if (null != mFragment) {
            mFragment.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtils.obtain().i("onResume");
        super.onResume();

        // On the first resume mFragment is still null, so nothing starts here; the fragment is
        // created by the permission check inside showFaceAndVoiceCheckView.
        if (null != mFragment) {
            mFragment.start();
        }
        // Resets the ring without animation, so a returning user starts from an empty score.
        if (circleProgress != null) {
            circleProgress.setScore(0, false);
        }
        showFaceAndVoiceCheckView();
    }

    /**
     * Precondition: frame_content and the hint views must already be looked up, since the
     * container id comes from frame_content and onEnable writes to the hint views;
     * showFaceAndVoiceCheckView does that before the permission check. Each call builds and swaps
     * in a new fragment.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE})
    public void showCamera() {
        mFragment = new CameraViewFragment();
        mFragment.setCameraPreviewStopAfterFaceIsChecked(false); //判断到人脸后，不希望停止预览，
        mFragment.setFrameCallBack(this);
        mFragment.setFragmentCallBack(this);
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(frame_content.getId(), mFragment, mFragment.getTag());
        // Allows the commit after state has been saved, since this can run from a permission
        // result or a resume without throwing IllegalStateException.
        t.commitAllowingStateLoss();
        mFragment.changeAppBrightness(255,this);
        onEnable(mFragment.isEnable());
        this.mFragment.showDebugInfo(false);                          //在ui上显示相机信息
    }

    public void showFaceAndVoiceCheckView() {
        // Runs on every resume, so the old listener is removed before the fresh lookup to avoid
        // registering the same listener twice.
        if (ll_frame_content != null) {
            ll_frame_content.getViewTreeObserver().removeOnGlobalLayoutListener(ll_frame_contentOnGlobalLayoutListener);
        }
        ll_frame_content = findViewById(R.id.ll_frame_content_f);
        ll_frame_content.getViewTreeObserver().addOnGlobalLayoutListener(ll_frame_contentOnGlobalLayoutListener);

        frame_content = findViewById(R.id.frame_content_f);
        txthintFaceStatus = findViewById(R.id.txt_hint_face_status_f);
        viewHole = findViewById(R.id.view_hole_f);
        circleProgress = findViewById(R.id.progress_circular_f);
        txthintAction = findViewById(R.id.txt_hint_action_f);
        // Hints start empty. The action hint is set only when a fragment exists after the
        // permission check, that is, when the permissions were already held.
        showTvHeaderTips(null);
        txthintAction.setText(null);
        CameraActivityPermissionsDispatcher.showCameraWithPermissionCheck(this);
        if (mFragment != null) {
            txthintAction.setText("请将人脸放入圈内");
        }
    }

    /**
     * Copies the container's size onto the video frame. When the target size or container position
     * has changed, it lays out the hole, progress ring and status text, then derives the face area
     * and size limits for tracking. It runs on every global layout pass, so the old* fields cache
     * the last geometry that was applied.
     */
    public ViewTreeObserver.OnGlobalLayoutListener ll_frame_contentOnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public int oldW = -1;
        public int oldH = -1;
        public int oldTop = -1;
        public int oldLeft = -1;

        @Override
        public void onGlobalLayout() {
            // Nothing can be configured before the fragment exists; the geometry is applied on a
            // later layout pass.
            if (mFragment == null) {
                return;
            }
            ViewGroup.LayoutParams params = ll_frame_content.getLayoutParams();
            ViewGroup.LayoutParams paramsVideo = frame_content.getLayoutParams();
            paramsVideo.width = params.width;
            paramsVideo.height = params.height;

            int left = ll_frame_content.getLeft();
            int top = ll_frame_content.getTop();

            int w = aimCameraViewWidth;
            int h = aimCameraViewHeight;
            // Change is judged on the aim size from getPreviewSize and the container position, not
            // on the copied layout params, so repeated passes with the same geometry stop here.
            boolean changed = (w != oldW) || (h != oldH) || (left != oldLeft) || (top != oldTop);
            if (!changed) {
                return;
            }
            frame_content.setLayoutParams(paramsVideo);

            // The cache is updated before the later early returns. If the face area or config
            // checks fail, the same geometry is not tried again until size or position changes.
            oldW = w;
            oldH = h;
            oldLeft = left;
            oldTop = top;
            Point point = getScreenPoint();
            // holeSize / 2 and point.x / 2 are integer divisions done before widening to float. A
            // 591 px hole gives a radius of 295, not 295.5, and the hole centre sits on the
            // horizontal middle of the real screen width.
            float hole = holeSize / 2;
            float holeX = point.x / 2;
            // The hole centre sits a dp_17 margin plus one radius below the container's y, so the
            // hole's top edge is dp_17 below the container.
            float holeY = ll_frame_content.getY() + hole + getResources().getDimensionPixelSize(R.dimen.dp_17);
            viewHole.setHoleInfo(holeX, holeY, hole);

            int progressStroke = getResources().getDimensionPixelSize(R.dimen.dp_7);
            ViewGroup.LayoutParams circularProgressParams = circleProgress.getLayoutParams();
            // The ring's radius is the hole radius plus the stroke width, so the stroke sits just
            // outside the hole; radius 295 and stroke 21 give a 632 px square.
            circularProgressParams.width = circularProgressParams.height = Float.valueOf((hole + progressStroke) * 2).intValue();
            circleProgress.setLayoutParams(circularProgressParams);

            // Offsets by radius plus stroke, so the ring's centre coincides with the hole centre.
            circleProgress.setX(holeX - hole - progressStroke);
            circleProgress.setY(holeY - hole - progressStroke);
            txthintFaceStatus.setY(ll_frame_content.getY() + getResources().getDimensionPixelSize(R.dimen.dp_17));

            // rFace is the hole's bounding box moved into the container's coordinates. It is
            // widened by dp_10 on each side, with dp_17 added to the top and dp_83 to the bottom.
            Rect rFace = new Rect();
            rFace.left = Float.valueOf(holeX - hole - ll_frame_content.getLeft()).intValue() - getResources().getDimensionPixelSize(R.dimen.dp_10);
            rFace.right = Float.valueOf(holeX + hole - ll_frame_content.getLeft()).intValue() + getResources().getDimensionPixelSize(R.dimen.dp_10);
            rFace.top = Float.valueOf(holeY - hole - ll_frame_content.getTop() - frame_content.getTop()).intValue() + getResources().getDimensionPixelSize(R.dimen.dp_17);
            rFace.bottom = Float.valueOf(holeY + hole - ll_frame_content.getTop() - frame_content.getTop()).intValue() + getResources().getDimensionPixelSize(R.dimen.dp_83);
            // rSmall keeps the middle fifth of rFace's width by insetting 40% from each side: a
            // 611 px wide rFace loses 244 px per side and leaves 123 px. Vertically it spans from
            // dp_100 to dp_133 below the hole's top.
            Rect rSmall = new Rect(rFace.left + Float.valueOf(rFace.width() * 0.4f).intValue(),
                    Float.valueOf(holeY - hole - ll_frame_content.getTop() - frame_content.getTop()).intValue() + getResources().getDimensionPixelSize(R.dimen.dp_100),
                    rFace.right - Float.valueOf(rFace.width() * 0.4f).intValue(),
                    Float.valueOf(holeY - hole - ll_frame_content.getTop() - frame_content.getTop()).intValue() + getResources().getDimensionPixelSize(R.dimen.dp_133));
            // Stops when the hole falls left of the container or the layout has not yet produced
            // real sizes, leaving the previous TrackConfig in place.
            if (rSmall.left < 0 || rSmall.right < 0 || rSmall.width() <= 0 || rSmall.height() <= 0 || rFace.width() <= 0 || rFace.height() <= 0) {
                return;
            }
            //大人脸要求画框
            rFace = scaleFaceArea(rFace);
            //小人脸要求画框，目前没用
            rSmall = scaleFaceArea(rSmall);
            TrackConfig trackConfig = mFragment.getTrackConfig();
            if (null == trackConfig) {
                return;
            }
            trackConfig.areaFaceLarge = rFace;
            trackConfig.areaFaceSmall = null;
            // scaleFaceArea edits the rectangle in place, so rCircle holds the scaled hole square
            // even though the return value is ignored.
            Rect rCircle = new Rect(0, 0, Float.valueOf((hole * 2f)).intValue(), Float.valueOf((hole * 2f)).intValue());
            scaleFaceArea(rCircle);
            float areaFaceSize = rCircle.width() * rCircle.height();
            // The face size limits are 80% and 20% of the scaled circle's area: a 100 x 100 scaled
            // circle gives 10000, so maxSize is 8000 and minSize is 2000.
            trackConfig.maxSize = Float.valueOf(areaFaceSize * 0.8f).intValue();
            trackConfig.minSize = Float.valueOf(areaFaceSize * 0.2f).intValue();
            // A circle that scales to zero area would give zero limits. In that case the config is
            // not pushed and the overlay views are not made visible here.
            if (trackConfig.maxSize <= 0 || trackConfig.minSize <= 0) {
                return;
            }

            mFragment.setTrackConfig(trackConfig);
            circleProgress.setVisibility(View.VISIBLE);
            viewHole.setVisibility(View.VISIBLE);
            txthintFaceStatus.setVisibility(View.VISIBLE);
        }
    };

    //将视频的区域换乘竖屏方向
    private final Rect scaleFaceArea(Rect rect) {
        if (mFragment == null) {
            return rect;
        }
        Point p = new Point(rect.left, rect.top);
        p = mFragment.scalePoint(p, aimCameraViewWidth, aimCameraViewHeight);
        rect.left = p.x;
        rect.top = p.y;

        p = new Point(rect.right, rect.bottom);
        p = mFragment.scalePoint(p, aimCameraViewWidth, aimCameraViewHeight);
        rect.right = p.x;
        rect.bottom = p.y;
        return rect;
    }

    @Override
    public boolean onPhotoTook() {
        toast("捕捉到了照片...等待数据处理完");
        mFragment.stop();
        return true;
    }

    @Override
    public void getImageBytes(final byte[] data, List<byte[]> faceList) {
        // The dialog stays up until the service callback or the IOException handler cancels it.
        // Only data is sent; faceList is not used.
        LoadingDialog.showDialogForLoading(this, "人脸认证中。。。。。。", false);
        File file;
        try {
            // The frame bytes go to a temp file in the cache dir, because both service calls take
            // a File. It is deleted once the service has answered.
            file = File.createTempFile("faceFile",".tmp",getCacheDir());
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                fos.close();
            }
            FaceAuthService service = new FaceAuthService();
            final Intent intent = new Intent();
            // The from extra chooses the endpoint: checkSecondProofByFaceAuth sends the token, and
            // any other value or none sends sfzh to faceAuth.
            if("checkSecondProofByFaceAuth".equals(getIntent().getStringExtra("from"))){
                service.checkSecondProofByFaceAuth(token, file, new FaceAuthService.FaceAuthCallback() {
                    @Override
                    public void callback(boolean success, String json) {
                        LoadingDialog.cancelDialogForLoading();
                        file.delete();
                        // On failure or a null body the result carries no json extra at all.
                        if(success&&json!=null) {
                            intent.putExtra("json", json);
                            setResult(RESULT_OK, intent);
                        }else{
                            setResult(RESULT_OK);
                        }
                        finish();
                    }
                });
            }else{
                service.faceAuth(sfzh, file, new FaceAuthService.FaceAuthCallback() {
                    @Override
                    public void callback(boolean success, String json) {
                        LoadingDialog.cancelDialogForLoading();
                        file.delete();
                        if(success&&json!=null) {
                            intent.putExtra("json",json);
                            setResult(RESULT_OK,intent);
                        }else{
                            setResult(RESULT_OK);
                        }
                        finish();
                    }
                });
            }
            // Registered after the asynchronous call, so the file is also removed at JVM exit if
            // the callback never runs.
            file.deleteOnExit();
        } catch (IOException e) {
            e.printStackTrace();
            LoadingDialog.cancelDialogForLoading();
            Toast.makeText(this,"人脸认证发生错误",Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void getFaceStatus(int status) {
        LogUtils.obtain().i("getFaceStatus ", status);
        if (status == 1) {
            showTvHeaderTips(getResources().getString(R.string.adjust_far_tips));
        } else if (status == 2) {
            showTvHeaderTips(getResources().getString(R.string.adjust_close_tips));
        } else if (status == 3) {
            showTvHeaderTips(null);
            // Action codes 2, 4, 16 and 8 map to the open_mouse, blink_eye, head_nod and
            // head_shaking hints.
            List<Integer> types = faceTrackManager.getTypeOfTrack();
            if (null == types || types.isEmpty()) {
                showTvHeaderTips(null);
            } else if (types.size() == 1) {
                int action = types.get(0);
                if (action == 2) {
                    showTvHeaderTips(getResources().getString(R.string.open_mouse_tips));
                } else if (action == 4) {
                    showTvHeaderTips(getResources().getString(R.string.blink_eye_tips));
                } else if (action == 16) {
                    showTvHeaderTips(getResources().getString(R.string.head_nod_tips));
                } else if (action == 8) {
                    showTvHeaderTips(getResources().getString(R.string.head_shaking_tips));
                } else {
                    showTvHeaderTips(null);
                }
            } else if (types.size() == 2 &&
                    types.contains(4) &&
                    types.contains(16)) {
                showTvHeaderTips(getResources().getString(R.string.blink_eye_or_head_shaking_tips));
            } else {
                LogUtils.obtain().e("如果有多种动作组合 请自定义文字");
                toast("如果有多种动作组合 请自定义文字");
            }
        } else if (status == 0) {
            showTvHeaderTips(getResources().getString(R.string.no_find_face_tips));
        } else if (status == 5) {
            showTvHeaderTips(getResources().getString(R.string.too_many_face_tips));
        } else if (status == 4) {
            showTvHeaderTips(getResources().getString(R.string.face_is_not_in_the_designated_area));
        } else if (status == 6) {
            showTvHeaderTips(getResources().getString(R.string.record_living));
        } else if (status == 7) {
            showTvHeaderTips(getResources().getString(R.string.adjust_pose_tips));
        } else {
            showTvHeaderTips(getResources().getString(R.string.no_find_face_tips));
        }
        // Without living detection the ring shows the result at once: status 3 resets to 0 and
        // then animates to 100, and every other status resets to 0. With living enabled,
        // onLivingDataCatch drives the ring instead.
        if (circleProgress != null && !faceTrackManager.enableLiving()) {
            if (status == 3) {
                circleProgress.setScore(0, false);
                circleProgress.setScore(100, true);
            } else {
                circleProgress.setScore(0, false);
            }
        }
    }

    @Override
    public void onEnable(boolean isEnable) {
        if (isEnable) {
            txthintFaceStatus.setVisibility(View.VISIBLE);
            txthintAction.setVisibility(View.VISIBLE);
        } else {
            txthintFaceStatus.setVisibility(View.INVISIBLE);
            txthintAction.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void getPreviewSize(int previewWidth, int previewHeight) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        Point point = getScreenPoint();
        // smallIsWidth is true for portrait or square screens. setUiSwapHV tells the fragment
        // whether width and height were exchanged.
        boolean smallIsWidth = point.x <= point.y;
        if (smallIsWidth && previewWidth > previewHeight) {
            mFragment.setUiSwapHV(true);
            previewWidth = this.previewHeight;
            previewHeight = this.previewWidth;
        } else {
            mFragment.setUiSwapHV(false);
        }
        this.surfacePreviewWidth = previewWidth;
        this.surfacePreviewHeight = previewHeight;

        float rate = (float) previewWidth / previewHeight;

        // Half of frame_content's top is taken off the hole diameter. In landscape the same value
        // becomes the box height, reduced by y instead of x, and the width follows from the rate.
        int width = holeSize - frame_content.getTop() / 2;
        aimCameraViewWidth = width - Float.valueOf(frame_content.getX()).intValue();
        aimCameraViewHeight = Float.valueOf(aimCameraViewWidth / rate).intValue();
        if (smallIsWidth) {
            aimCameraViewWidth = width - Float.valueOf(frame_content.getX()).intValue();
            aimCameraViewHeight = Float.valueOf(aimCameraViewWidth / rate).intValue();
        } else {
            aimCameraViewHeight = width - Float.valueOf(frame_content.getY()).intValue();
            aimCameraViewWidth = Float.valueOf(aimCameraViewHeight * rate).intValue();
        }
        // Float.intValue clamps an infinite quotient to Integer.MAX_VALUE, which happens when the
        // rate is 0 because the preview width is zero; the method then runs again with the already
        // oriented sizes.
        if (aimCameraViewWidth == Integer.MAX_VALUE || aimCameraViewHeight == Integer.MAX_VALUE) {
            getPreviewSize(previewWidth, previewHeight);
            return;
        }
        LogUtils.obtain().format("getPreviewSize:width=%d height=%d smallIsWidth=%s").d(previewWidth, previewHeight, smallIsWidth);
        ConstraintLayout group_check_face = findViewById(R.id.group_check_face);
        ConstraintLayout.LayoutParams paramsBottom = (ConstraintLayout.LayoutParams) group_check_face.getLayoutParams();
        // A box taller than it is wide gets the larger dp_100 top margin on the check-face group;
        // otherwise the margin is dp_20.
        if (aimCameraViewHeight > aimCameraViewWidth) {
            paramsBottom.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_100);
        } else {
            paramsBottom.topMargin = getResources().getDimensionPixelSize(R.dimen.dp_20);
        }
        group_check_face.setLayoutParams(paramsBottom);
        ViewGroup.LayoutParams params = ll_frame_content.getLayoutParams();
        params.width = aimCameraViewWidth;
        params.height = aimCameraViewHeight;
        // Resizing the container requests a layout pass, where the global layout listener applies
        // the new aim size.
        ll_frame_content.setLayoutParams(params);
    }

    @Override
    public void onLivingDataCatch(int progress, int maxProgress) {
        LogUtils.obtain().v("onLivingDataCatch ", progress, "/", maxProgress);
        if (faceTrackManager.enableLiving()) {
            // Fills the ring proportionally, so 3 of 6 gives a score of 50. The Float division
            // keeps the ratio from truncating to 0.
            circleProgress.setScore(Float.valueOf(progress) / maxProgress * 100);
        }
    }

    public Point mScreenResolution;

    /**
     * Computed once and cached for the activity's life, so later calls return the first reading.
     * On API 17 and up getRealMetrics includes the system bar areas; older devices fall back to
     * getMetrics.
     */
    private Point getScreenPoint() {
        if (mScreenResolution == null) {
            mScreenResolution = new Point();
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            //noinspection ConstantConditions
            Display display = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealMetrics(metrics);
            } else {
                display.getMetrics(metrics);
            }
            mScreenResolution.x = metrics.widthPixels;
            mScreenResolution.y = metrics.heightPixels;
        }
        return mScreenResolution;
    }

    /**
     * Null or empty text also removes the backdrop, so the header shows nothing. Calls are ignored
     * until txthintFaceStatus has been looked up.
     */
    private void showTvHeaderTips(String tips) {
        if (txthintFaceStatus == null) {
            return;
        }
        if (TextUtils.isEmpty(tips)) {
            txthintFaceStatus.setBackground(null);
        } else {
            txthintFaceStatus.setBackgroundColor(Color.parseColor("#66000000"));
        }
        txthintFaceStatus.setText(tips);
    }

    public void toast(String s) {
        toast(s, Toast.LENGTH_SHORT);
    }

    /**
     * Cancels any toast still showing, so a new message replaces it instead of queueing behind it.
     */
    public void toast(String s, int duration) {
        if (mToast != null) {
            mToast.cancel();
        }
        mToast = Toast.makeText(this, s, duration);
        mToast.show();
    }
}
