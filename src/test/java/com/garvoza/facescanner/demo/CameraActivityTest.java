/*
 * Drives the app's launcher CameraActivity end to end under Robolectric, with a FaceAuthServer on
 * a loopback port and a fake front camera at 90 degrees that is fed synthetic NV21 preview frames.
 * setUp must run before launch, which builds the activity, waits for the camera fragment, fires
 * the surface callbacks and then takes the opened camera. Each feed pushes one frame and waits
 * until the static processor's scanner is idle, so hints, the progress ring and the activity
 * result can be read right after it. tearDown stops the server, releases the processor and clears
 * the static instances.
 */
package com.garvoza.facescanner.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.garvoza.base.algorithm.BaseAlgorithmProcess;
import com.garvoza.facetrack.FaceTrackManager;
import com.garvoza.facetrack.FaceTrackProcessor;
import com.garvoza.facetrack.SyntheticFace;
import com.garvoza.facetrack.ui.CameraConfigurationUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import io.dcloud.H5E20CCC5.R;
import io.dcloud.H5E20CCC5.faceauth.server.FaceAuthServer;
import io.dcloud.H5E20CCC5.faceauth.service.FaceAuthService;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
    /** Preview 320x240; the scanner turns it upright into a 240x320 picture (the transpose, see frame()). */
    static final int PW = 320, PH = 240;
    Application app;
    HttpServer server;
    CameraActivity activity;
    /**
     * Set by surface() after the surface callbacks have run; feed needs it.
     */
    Camera camera;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; serverUrl is static, so the activity's uploads
        // go to this server.
        server = FaceAuthServer.start(0);
        FaceAuthService.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        app = RuntimeEnvironment.getApplication();
        // Granting the permissions up front lets the activity start without a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 90;
        // The only camera registered is id 0, facing front, with orientation 90.
        ShadowCamera.addCameraInfo(0, front);
        // Robolectric lists asset folders recursively ("ncnn/MatData.yaml"), so the model copy needs the subfolder
        assertTrue(new File(app.getFilesDir(), "scannerModel/ncnn").mkdirs());
    }

    @After
    public void tearDown() throws InterruptedException {
        server.stop(0);
        if (FaceTrackProcessor.instance != null) {
            FaceTrackProcessor.instance.release();
            // Waiting until the scanner has stopped before the static instances are cleared keeps
            // the next test's processor from starting while this engine is still running.
            await(() -> ((BaseAlgorithmProcess) FaceTrackProcessor.instance.scanner).stopped);
        }
        FaceTrackProcessor.instance = null;
        FaceTrackManager.instance = null;
        ShadowCamera.clearCameraInfo();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // At most 3000 rounds, each advancing the main looper's clock by 20 ms and sleeping 5 ms
        // of real time; the assertion after the loop fails if the condition never held.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Starts the app's launcher activity with the extras, waits for the model, then the device makes the preview surface. */
    void launch(String... extras) throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Extras come in key,value pairs; an odd count would throw on extras[i + 1].
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // The class comes from the manifest's launch intent; the cast below fails if it is not a
        // CameraActivity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        activity = (CameraActivity) Robolectric.buildActivity(launcher, intent).setup().get();
        // The fragment must be enabled before surface() reads its SurfaceView.
        await(() -> activity.mFragment.isEnable());
        surface();
        // the screen sizes the preview to the hole, then sets its face areas from the new layout
        await(() -> activity.ll_frame_content.getWidth() == activity.aimCameraViewWidth);
    }

    /** The device makes the camera fragment's preview surface. */
    void surface() {
        SurfaceView view = activity.mFragment.cameraSurfaceView;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied so that a callback changing the holder's list cannot disturb
        // the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.OPAQUE, view.getWidth(), view.getHeight());
        }
        // Read only after the callbacks, because creating the surface is what opens the camera.
        camera = activity.mFragment.getCamera();
    }

    /**
     * A preview frame whose upright picture (240x320, the camera's frame turned and mirrored: its
     * transpose) has the face in the box (left, top, w, h), its eyes and mouth up pixels higher
     * (a bowed head) and aside pixels to the right (a head turned in place), turned by roll degrees.
     */
    static byte[] frame(int left, int top, int w, int h, boolean eyesOpen, int up, int aside, double roll) {
        // The upright picture is 240 wide and 320 high, with the face box in its coordinates.
        byte[] upright = SyntheticFace.nv21(PH, PW, left, top, w, h, eyesOpen, false, up, aside);
        byte[] frame = upright.clone();
        // Roll turns about the centre of the face box in upright coordinates: cx along its width,
        // cy along its height.
        double c = StrictMath.cos(StrictMath.toRadians(roll)), s = StrictMath.sin(StrictMath.toRadians(roll)), cx = left + w / 2.0, cy = top + h / 2.0;
        for (int y = 0; y < PH; y++) {
            for (int x = 0; x < PW; x++) {
                // For frame pixel (x, y) the upright point is (y, x) turned about (cx, cy). With
                // roll 0, c = 1 and s = 0, so u = y and v = x, and frame[y*PW+x] =
                // upright[x*PH+y], the plain transpose.
                long u = Math.round(cx + (y - cx) * c + (x - cy) * s), v = Math.round(cy - (y - cx) * s + (x - cy) * c);
                // Points that fall outside the upright picture take the GROUND value. The loop
                // rewrites only the first PW*PH bytes, the luma plane; the chroma bytes after it
                // stay as cloned.
                frame[y * PW + x] = u >= 0 && v >= 0 && u < PH && v < PW ? upright[(int) (v * PH + u)] : (byte) SyntheticFace.GROUND;
            }
        }
        return frame;
    }

    static byte[] face(boolean eyesOpen) {
        // A 112x144 box at (64,88) is centred in 240x320: 64+56 = 120 and 88+72 = 160.
        return frame(64, 88, 112, 144, eyesOpen, 0, 0, 0);
    }

    void feed(byte[] nv21) throws Exception {
        // The bytes go to the preview callback that the activity registered on the shadow camera.
        shadowOf(camera).invokePreviewCallback(nv21);
        await(() -> !((BaseAlgorithmProcess) FaceTrackProcessor.instance.scanner).isProcessing());
    }

    String hint() {
        return activity.txthintFaceStatus.getText().toString();
    }

    String string(int id) {
        return activity.getString(id);
    }

    /** After the action the photo goes to the server and the activity finishes with its answer. */
    Intent result() throws Exception {
        // The activity finishes only after the server has answered.
        await(activity::isFinishing);
        // the loading dialog was shown while the server answered, and is gone
        Dialog loading = ShadowDialog.getLatestDialog();
        assertNotNull(loading);
        assertFalse(loading.isShowing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void blinkSendsPhotoWithIdNumberAndReturnsServerJson() throws Exception {
        launch("sfzh", "330102199001011234");
        // living frames, then a blink
        feed(face(true));
        feed(face(true));
        feed(face(false));
        feed(face(true));
        String json = result().getStringExtra("json");
        // photoWidth and photoHeight match the 240x320 upright picture.
        assertTrue(json, json.startsWith("{\"status\":1,\"sfzh\":\"330102199001011234\",\"photoWidth\":240,\"photoHeight\":320,"));
    }

    @Test
    public void secondProofSendsTokenAfterNod() throws Exception {
        // With this "from" value and a token extra, the JSON carries the token.
        launch("from", "checkSecondProofByFaceAuth", "token", "t-42", "sfzh", "330102199001011234");
        // a nod: the face moves down while its pitch falls, then holds
        int[] up = {0, 4, 8, 10, 10, 10};
        for (int i = 0; i < up.length; i++) {
            // The face box moves down 4 pixels a frame, from top 88 to 108, while the features
            // rise 0, 4, 8 and then hold at 10.
            feed(frame(64, 88 + 4 * i, 112, 144, true, up[i], 0, 0));
        }
        String json = result().getStringExtra("json");
        assertTrue(json, json.startsWith("{\"status\":1,\"token\":\"t-42\","));
    }

    @Test
    public void headTurnedInPlaceGetsPoseHintAndStraightGetsPromptBack() throws Exception {
        launch("sfzh", "330102199001011234");
        feed(face(true));
        feed(face(true));
        assertEquals(string(R.string.blink_eye_or_head_shaking_tips), hint());
        // Features shifted 11 pixels to the right inside an unmoved box read as a turned head.
        feed(frame(64, 88, 112, 144, true, 0, 11, 0));
        assertEquals(string(R.string.adjust_pose_tips), hint());
        feed(face(true));
        assertEquals(string(R.string.blink_eye_or_head_shaking_tips), hint());
    }

    @Test
    public void stopHidesHintsStartShowsThemExitReturnsStatusMinusOne() throws Exception {
        launch("sfzh", "330102199001011234");
        assertEquals(View.VISIBLE, activity.txthintAction.getVisibility());
        activity.findViewById(R.id.btnStop).performClick();
        // Stop hides both hint texts; the UI may update later, so the test waits rather than
        // checking at once.
        await(() -> activity.txthintFaceStatus.getVisibility() == View.INVISIBLE && activity.txthintAction.getVisibility() == View.INVISIBLE);
        activity.findViewById(R.id.btnStart).performClick();
        await(() -> activity.txthintFaceStatus.getVisibility() == View.VISIBLE && activity.txthintAction.getVisibility() == View.VISIBLE);
        activity.findViewById(R.id.btn_exit).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Exit finishes with RESULT_OK and a status of -1 in the JSON.
        assertEquals("{\"status\":-1}", shadowOf(activity).getResultIntent().getStringExtra("json"));
    }

    @Test
    public void hintsFollowTheFaceAndRingFollowsLivingFrames() throws Exception {
        launch("sfzh", "330102199001011234");
        assertEquals("请将人脸放入圈内", activity.txthintAction.getText().toString());
        feed(face(true));
        assertEquals(string(R.string.record_living), hint());
        // The ring stands at 50 after the first living frame and at 100 after the second.
        assertEquals(50, activity.circleProgress.score, 0.1);
        feed(face(true));
        assertEquals(string(R.string.blink_eye_or_head_shaking_tips), hint());
        assertEquals(100, activity.circleProgress.score, 0.1);
        // A 64x80 box is too small for the area and brings the close-up hint.
        feed(frame(88, 128, 64, 80, true, 0, 0, 0));
        assertEquals(string(R.string.adjust_close_tips), hint());
        // A 208x272 box is too large and brings the step-back hint.
        feed(frame(16, 40, 208, 272, true, 0, 0, 0));
        assertEquals(string(R.string.adjust_far_tips), hint());
        // Same size as the normal face, but at top 8 it lies outside the designated area.
        feed(frame(64, 8, 112, 144, true, 0, 0, 0));
        assertEquals(string(R.string.face_is_not_in_the_designated_area), hint());
        // A 25 degree roll of an otherwise normal face brings the pose hint.
        feed(frame(64, 88, 112, 144, true, 0, 0, 25));
        assertEquals(string(R.string.adjust_pose_tips), hint());
        // An empty box draws no face at all.
        feed(frame(0, 0, 0, 0, true, 0, 0, 0));
        assertEquals(string(R.string.no_find_face_tips), hint());
    }

    @Test
    public void rebuiltCameraViewLetsTheReopenedCameraGoAndHintsFollowTheFaceAgain() throws Exception {
        launch("sfzh", "330102199001011234");
        // the fragment's view is taken down and built again, as when it comes back from the back stack
        FragmentManager fragments = activity.getSupportFragmentManager();
        fragments.beginTransaction().detach(activity.mFragment).commitNow();
        // Detaching and then attaching rebuilds the fragment's view, which creates a new
        // SurfaceView.
        fragments.beginTransaction().attach(activity.mFragment).commitNow();
        await(() -> activity.mFragment.isEnable());
        // onResume reopened the camera; the new surface opens it once more and releases that one
        Camera reopened = activity.mFragment.getCamera();
        surface();
        assertTrue(shadowOf(reopened).isReleased());
        feed(face(true));
        assertEquals(string(R.string.record_living), hint());
    }

    @Test
    public void serverRefusalFinishesWithoutJson() throws Exception {
        launch();
        // no id number: the server answers 400 and the activity returns no json
        activity.getImageBytes(new byte[]{(byte) 0xFF, (byte) 0xD8}, null);
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The server's refusal still finishes with RESULT_OK but sets no result intent.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void actionHintFollowsTrackTypesAndRingFollowsStatusWithoutLiving() throws Exception {
        launch("sfzh", "330102199001011234");
        FaceTrackManager manager = activity.faceTrackManager;
        int[] types = {2, 4, 8, 16};
        // Each track type pairs by index with the action tip that status 3 shows for it.
        int[] tips = {R.string.open_mouse_tips, R.string.blink_eye_tips, R.string.head_shaking_tips, R.string.head_nod_tips};
        for (int i = 0; i < types.length; i++) {
            manager.setTypeOfTrack(types[i]);
            activity.getFaceStatus(3);
            assertEquals(string(tips[i]), hint());
        }
        activity.getFaceStatus(5);
        // Status 5 brings the too-many-faces hint.
        assertEquals(string(R.string.too_many_face_tips), hint());
        manager.setLivingConfig(false, 0);
        activity.getFaceStatus(3);
        // With living off, status 3 fills the ring, which is read after one second of main-looper
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(100, activity.circleProgress.score, 0.1);
        activity.getFaceStatus(0);
        // Status 0 puts the ring back to 0.
        assertEquals(0, activity.circleProgress.score, 0.1);
    }

    @Test
    public void previewAndPictureSizesAreTheSupportedOnesClosestToTheScreen() {
        // the device offers previews 320x240 and 640x480, pictures also 800x600
        Camera.Parameters parameters = Camera.open(0).getParameters();
        // For 800x600 the larger 640x480 preview is chosen; for 470x320 it is 320x240, and the
        // picture size matches 800x600 exactly.
        assertEquals(new Point(640, 480), CameraConfigurationUtils.getBestPreviewSize(parameters, new Point(800, 600)));
        assertEquals(new Point(320, 240), CameraConfigurationUtils.getBestPreviewSize(parameters, new Point(470, 320)));
        assertEquals(new Point(800, 600), CameraConfigurationUtils.getAcceptablePictureSize(parameters, new Point(800, 600)));
    }
}
