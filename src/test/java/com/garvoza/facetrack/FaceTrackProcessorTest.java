/*
 * Runs FaceTrackProcessor on synthetic 640x480 NV21 frames with a TrackConfig of two face areas
 * and size limits, and checks the statuses, actions and photos it produces. The callback counts
 * photos and keeps the uploaded bytes and living list. Tests set living, track types, 3D pose,
 * cropping or rotation before start(), which makes the model folder, loads the model, links and
 * waits until started. feed wraps one frame in a FaceFrameInfo, hands it to update and waits for
 * the scanner to go idle, so each returned frame already carries its result. tearDown releases and
 * waits for the scanner to stop.
 */
package com.garvoza.facetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Looper;

import com.garvoza.base.algorithm.BaseAlgorithmProcess;
import com.garvoza.base.core.C_Code;
import com.garvoza.base.core.C_Mat;
import com.garvoza.base.core.Imgproc;
import com.garvoza.base.image.ImageBufferBean;
import com.garvoza.facetrack.bean.TrackConfig;
import com.garvoza.facetrack.facescaner.FaceFrameInfo;
import com.garvoza.facetrack.facescaner.FaceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FaceTrackProcessorTest {
    static final int W = 640, H = 480;
    Context app;
    FaceTrackProcessor processor;
    final List<FaceFrameInfo> frames = new ArrayList<>();
    byte[] upload;
    List<byte[]> living;
    int photos;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        processor = new FaceTrackProcessor(app);
        TrackConfig config = new TrackConfig();
        config.areaFaceLarge = new Rect(40, 20, 600, 460);
        config.areaFaceSmall = new Rect(240, 180, 400, 300);
        config.minSize = 30000;
        config.maxSize = 150000;
        processor.setTrackConfig(config);
        processor.addCallback(new FaceTrackProcessor.ICallback() {
            public void onConsume(FaceFrameInfo frame) {
            }

            public void onStatusChanged(FaceFrameInfo frame) {
                frames.add(frame);
            }

            public boolean onPhotoTook() {
                photos++;
                return true;
            }

            public void getImageBytes(byte[] uploadBytes, List<byte[]> livingBytesList) {
                upload = uploadBytes;
                living = livingBytesList;
            }

            public void onFaceScannerStartStatus(boolean succeed) {
            }
        });
    }

    @After
    public void tearDown() throws InterruptedException {
        // the native engine is one per process: the next test starts only once this one has stopped
        processor.release();
        await(() -> ((BaseAlgorithmProcess) processor.scanner).stopped);
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            // idle() runs the main looper's due tasks without moving its clock.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.getAsBoolean());
    }

    void start() throws Exception {
        // Robolectric lists asset folders recursively ("ncnn/MatData.yaml"), so the copy needs the subfolder
        assertTrue(new File(app.getFilesDir(), "model/ncnn").mkdirs());
        assertTrue(processor.initModel(app.getFilesDir() + "/model/", true));
        processor.link(app);
        await(processor::isStart);
    }

    FaceFrameInfo feed(byte[] nv21) throws Exception {
        FaceFrameInfo frame = new FaceFrameInfo();
        frame.setBufferSrc(new ImageBufferBean(W, H, C_Code.format_yuv420sp, nv21));
        // update must accept the frame, or the wait below would check nothing new.
        assertTrue(processor.update(frame));
        await(() -> !((BaseAlgorithmProcess) processor.scanner).isProcessing());
        return frame;
    }

    static byte[] face(boolean eyesOpen) {
        // The face box is 240x304 at (200,96) in the 640x480 frame.
        return SyntheticFace.nv21(W, H, 200, 96, 240, 304, eyesOpen, false);
    }

    @Test
    public void blinkWithLivingFramesGivesPhoto() throws Exception {
        processor.setCheck3DEnabled(true);
        processor.setLiving(true, 2);
        processor.setTrackTypes(4);
        start();
        // The first open-eye frame gives status 6 and the closed-eye frame gives status 3.
        assertEquals(6, feed(face(true)).statusBean.getFaceStatus());
        FaceFrameInfo closed = feed(face(false));
        assertEquals(3, closed.statusBean.getFaceStatus());
        FaceInfo info = closed.statusBean.getFaceInfoList().get(0);
        assertEquals(136, info.landmarks.length);
        assertTrue(info.poseOf3d && Math.abs(info.pitchOf3d) < 10 && Math.abs(info.yawOf3d) < 10 && Math.abs(info.rollOf3d) < 5);
        // The frame is shrunk by 4 for scanning, so the face's edges at 200 and 440 become 50 and
        // 110; 109 is within the tolerance of 1.
        assertEquals(4, closed.getScaleDiv(), 0);
        assertEquals(50, info.left, 1);
        assertEquals(109, info.right, 1);
        FaceFrameInfo open = feed(face(true));
        // Reopening the eyes completes the blink and gives action type 1.
        assertEquals(1, open.actionBean.getType());
        await(() -> upload != null);
        assertEquals((byte) 0xFF, upload[0]);
        // The upload begins with FF D8, the JPEG start-of-image marker.
        assertEquals((byte) 0xD8, upload[1]);
        // Three living entries are expected, the last of them holding data.
        assertEquals(3, living.size());
        assertNotNull(living.get(2));
    }

    @Test
    public void livingFrameThatGivesNoPictureStillLetsThePhotoThrough() throws Exception {
        processor.setLiving(true, 2);
        processor.setTrackTypes();
        start();
        feed(face(true));
        FaceFrameInfo frame = feed(face(true));
        assertEquals(3, frame.statusBean.getFaceStatus());
        // an empty camera frame among the buffered living frames gives no picture
        FaceFrameInfo empty = new FaceFrameInfo();
        // A 0x0 frame gives no picture; it is appended as the third living frame.
        empty.setBufferSrc(new ImageBufferBean(0, 0, C_Code.format_yuv420sp, SyntheticFace.nv21(0, 0, 0, 0, 0, 0, false, false)));
        frame.livingData.add(empty);
        processor.setTrackTypes(0);
        // With no action asked, calling the status callback directly on a status 3 frame leads to
        // the photo.
        processor.statusCallback.onFaceStatusUpdated(frame);
        await(() -> upload != null);
        assertEquals(3, living.size());
        assertNotNull(living.get(1));
        // The empty frame's slot holds null, while the earlier slot still has data and the upload
        // goes through.
        assertNull(living.get(2));
    }

    @Test
    public void anActionGivesOnePhotoUntilTheFaceIsLost() throws Exception {
        processor.setTrackTypes(4);
        start();
        // two blinks with the face kept in place
        feed(face(true));
        feed(face(false));
        feed(face(true));
        feed(face(false));
        feed(face(true));
        // Two blinks with the face kept in place give only one photo.
        assertEquals(1, photos);
        // the face is lost; then, with no action asked, the face takes one photo
        feed(SyntheticFace.nv21(W, H, 0, 0, 0, 0, false, false));
        processor.setTrackTypes(0);
        feed(face(true));
        feed(face(true));
        // After a blank frame loses the face, two face frames with no action asked give the second
        // photo.
        assertEquals(2, photos);
    }

    @Test
    public void openThenClosedMouthGivesPhotoCutToTheFace() throws Exception {
        processor.setTrackTypes(2);
        processor.setCutImageEnabled(true);
        start();
        FaceFrameInfo open = feed(SyntheticFace.nv21(W, H, 200, 96, 240, 304, true, true));
        assertEquals(3, open.statusBean.getFaceStatus());
        assertEquals(0, open.actionBean.getType());
        // An open mouth first gives no action; closing it gives type 2.
        assertEquals(2, feed(face(true)).actionBean.getType());
        await(() -> upload != null);
        // Living was never enabled, so no living list is passed.
        assertNull(living);
        // the face's wide rect (43,-14)-(116,106) of the shrunk frame, back in frame pixels and clamped
        Bitmap photo = BitmapFactory.decodeByteArray(upload, 0, upload.length);
        assertEquals(116 * 4 - 43 * 4, photo.getWidth());
        // Scaled by 4, the rect spans (116-43)*4 = 292 wide; its top of -14 is clamped to 0, so
        // the height is 106*4 = 424.
        assertEquals(106 * 4, photo.getHeight());
    }

    @Test
    public void nodGivesPhoto() throws Exception {
        processor.setCheck3DEnabled(true);
        processor.setTrackTypes(16);
        start();
        // pitch falls from 0 to about -8 while the face moves down, then holds
        int[] up = {0, 8, 16, 20, 20, 20};
        FaceFrameInfo frame = null;
        for (int i = 0; i < up.length; i++) {
            frame = feed(SyntheticFace.nv21(W, H, 200, 96 + 8 * i, 240, 304, true, false, up[i], 0));
            // The top moves 8 pixels a frame; the first five frames report action 0 and the sixth
            // reports 4.
            assertEquals(i < 5 ? 0 : 4, frame.actionBean.getType());
        }
        assertTrue(frame.statusBean.getFaceInfoList().get(0).pitchOf3d < -6);
        await(() -> upload != null);
    }

    @Test
    public void turnedFramesAreScannedUprightAndFlatOnesHaveNoFace() throws Exception {
        processor.setImageViewPreActionConfig(90, false, false);
        processor.setCheck3DEnabled(true);
        start();
        FaceInfo info = feed(face(true)).statusBean.getFaceInfoList().get(0);
        // (200,96) 240x304 turned clockwise in 480x640, shrunk by 4
        assertEquals(new Rect(20, 50, 95, 109), new Rect(info.left, info.top, info.right, info.bottom));
        FaceFrameInfo flat = feed(SyntheticFace.nv21(W, H, 0, 0, 0, 0, false, false));
        assertEquals(0, flat.statusBean.getFaceStatus());
        // A frame with no face gives status 0 and no action at all.
        assertNull(flat.actionBean);
        // a front camera at 270 degrees: the frame comes a quarter turn clockwise off the upright, mirrored picture
        C_Mat raw = new C_Mat(H, W, C_Code.format_yuv420sp, SyntheticFace.nv21(H, W, 120, 168, 240, 304, true, false));
        assertTrue(Imgproc.rotate90(raw));
        processor.setImageViewPreActionConfig(270, true, false);
        FaceInfo front = feed(raw.getBytes()).statusBean.getFaceInfoList().get(0);
        // Both eyes are measured open and the pitch stays near 0, so the face was scanned upright.
        assertTrue(front.eyeLeftHeight > 2 && front.eyeRightHeight > 2 && Math.abs(front.pitchOf3d) < 5);
    }

    @Test
    public void withoutModelFilesTheEngineFindsNothing() throws Exception {
        // The folder does not exist; the processor still links and starts.
        processor.initModel(app.getFilesDir() + "/none/", false);
        processor.link(app);
        await(processor::isStart);
        // With no model loaded, a clear face frame still gives status 0.
        assertEquals(0, feed(face(true)).statusBean.getFaceStatus());
    }
}
