/*
 * Drives FaceTrackProcessor's status callback with hand-built faces and checks the status code the
 * callback writes back into each frame's StatusBean. Each test starts from a 400x400 large area, a
 * 150..250 small area and an area range of 20000 to 60000. The other tests check that
 * setTrackConfig rejects badly nested areas and keeps the previous config, and how getFaceRect and
 * getFaceRects widen face boxes.
 */
package com.garvoza.facetrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.garvoza.facetrack.bean.TrackConfig;
import com.garvoza.facetrack.facescaner.FaceFrameInfo;
import com.garvoza.facetrack.facescaner.FaceInfo;
import com.garvoza.facetrack.facescaner.StatusBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The status rules of evaluateFaces, reached as the scanner reaches them, and the config checks. */
@RunWith(RobolectricTestRunner.class)
public class FaceTrackRulesTest {
    FaceTrackProcessor processor;

    @Before
    public void setUp() {
        processor = new FaceTrackProcessor(RuntimeEnvironment.getApplication());
        processor.setTrackConfig(config(new Rect(0, 0, 400, 400), new Rect(150, 150, 250, 250), 20000, 60000));
    }

    static TrackConfig config(Rect large, Rect small, int min, int max) {
        TrackConfig config = new TrackConfig();
        config.areaFaceLarge = large;
        config.areaFaceSmall = small;
        config.minSize = min;
        config.maxSize = max;
        return config;
    }

    static FaceInfo face(int left, int top, int right, int bottom) {
        FaceInfo face = new FaceInfo();
        face.left = left;
        face.top = top;
        face.right = right;
        face.bottom = bottom;
        return face;
    }

    /** 200x200 inside (100,100)-(299,299): area 40000 */
    static FaceInfo good() {
        return face(100, 100, 299, 299);
    }

    /**
     * Feeds one frame through the same callback the scanner calls, then reads back the status the
     * callback stored in the bean. The scaleDiv set here changes the size checks.
     */
    int status(float scaleDiv, FaceInfo... faces) {
        StatusBean bean = new StatusBean();
        bean.setFaceInfoList(new ArrayList<>(Arrays.asList(faces)));
        FaceFrameInfo frame = new FaceFrameInfo();
        frame.statusBean = bean;
        frame.setScaleDiv(scaleDiv);
        processor.statusCallback.onFaceStatusChanged(frame);
        return bean.getFaceStatus();
    }

    @Test
    public void facesAreJudgedByCountAreaSizeAndPose() {
        // The codes this test expects are 0 with no face, 3 for one acceptable face, and 5 for two
        // faces while multiple faces are not allowed.
        assertEquals(0, status(1));
        assertEquals(3, status(1, good()));
        assertEquals(5, status(1, good(), good()));
        processor.setMultiFaceAllowed(true);
        // one acceptable face is enough; the failing one is not marked available
        FaceInfo outside = face(0, 100, 199, 299);
        FaceInfo ok = good();
        assertEquals(3, status(1, outside, ok));
        assertTrue(ok.available && !outside.available);
        // not strictly inside the large area / not covering the small one
        assertEquals(4, status(1, outside));
        // This box is inside the large area, but its left edge 160 lies right of the small area's
        // 150.
        assertEquals(4, status(1, face(160, 100, 359, 299)));
        // far and close, measured after scaling; distance wins over area
        assertEquals(2, status(1, face(140, 140, 260, 260)));
        // At scale 1.3 the 200-pixel sides count as 260, and 67600 exceeds the 60000 maximum.
        assertEquals(1, status(1.3f, good()));
        // 310x310 is 96100, too big. This box also leaves the large area, yet the size code 1 is
        // reported, not 4.
        assertEquals(1, status(1, face(-10, -10, 299, 299)));
        // pose limits: pitch -20..10, yaw and roll -15..15
        FaceInfo up = good();
        up.poseOf3d = true;
        up.pitchOf3d = 15;
        assertEquals(7, status(1, up));
        processor.setTrackTypes(16);
        // Under track types 16 the same pitch of 15 passes.
        assertEquals(3, status(1, up));
        FaceInfo turned = good();
        turned.poseOf3d = true;
        turned.yawOf3d = 40;
        assertEquals(7, status(1, turned));
        processor.setTrackTypes(8);
        // Track types 8 lets the yaw of 40 pass, but roll is still checked, and 16 is past 15.
        assertEquals(3, status(1, turned));
        turned.rollOf3d = 16;
        assertEquals(7, status(1, turned));
        // living needs as many buffered frames as configured
        processor.setLiving(true, 2);
        // One frame against the two required gives 6, even for an acceptable face.
        assertEquals(6, status(1, good()));
    }

    @Test
    public void trackConfigMustNestSmallStrictlyInsideLarge() {
        // Kept so each rejection can be shown to leave this same instance in place.
        TrackConfig before = processor.getConfig();
        // Rejected in turn: null, a config with neither area, and a small area whose left edge 0
        // touches the large area's left edge.
        TrackConfig[] wrong = {null, config(null, null, 0, 10),
                config(new Rect(0, 0, 100, 100), new Rect(0, 10, 50, 50), 10, 10)};
        for (TrackConfig config : wrong) {
            try {
                processor.setTrackConfig(config);
                fail(String.valueOf(config));
            } catch (RuntimeException expected) {
                assertSame(before, processor.getConfig());
            }
        }
        // A null large area is accepted when a small area is given.
        TrackConfig open = config(null, new Rect(0, 0, 1, 1), 1, 1);
        processor.setTrackConfig(open);
        assertSame(open, processor.getConfig());
    }

    @Test
    public void faceRectsPreferTheLargestAvailableFace() {
        StatusBean bean = new StatusBean();
        FaceInfo small = face(100, 100, 179, 199);
        small.available = true;
        FaceInfo big = face(0, 0, 159, 199);
        bean.setFaceInfoList(Arrays.asList(small, big));
        // The available small face (100,100)-(179,199) gives (90,90)-(189,204): 10 added at left,
        // top and right, and 5 at the bottom.
        assertEquals(new Rect(90, 90, 189, 204), processor.getFaceRect(bean, true, true));
        // With both flags false the result comes from the larger face (0,0)-(159,199): 20 added at
        // the sides and bottom, 100 at the top.
        assertEquals(new Rect(-20, -100, 179, 219), processor.getFaceRect(bean, false, false));
        List<Rect> rects = processor.getFaceRects(bean, false, true);
        // Both rects are equal and span the small face's columns 90..189, widened 50 at the top
        // and 10 at the bottom.
        assertEquals(Arrays.asList(new Rect(90, 50, 189, 209), new Rect(90, 50, 189, 209)), rects);
        assertEquals(0, processor.getFaceRects(new StatusBean(), true, true).size());
    }
}
