package com.garvoza.facetrack;

import java.util.Arrays;

/**
 * Test frames: an NV21 (yuv420sp) camera frame with a dark ground and a bright elliptic face,
 * dark eyes at 35% of its height (left and right of centre) and a dark mouth at 75%.
 * Closed eyes and a closed mouth are drawn as skin. Face boxes are in frame pixels; keep them on
 * multiples of 8 so that the scanner's shrinking keeps the face symmetric.
 */
public final class SyntheticFace {
    public static final int GROUND = 30;
    public static final int SKIN = 200;
    public static final int DARK = 40;

    private SyntheticFace() {
    }

    /** A w x h NV21 frame (w, h even) with the face in the box (left, top, faceW, faceH). */
    public static byte[] nv21(int w, int h, int left, int top, int faceW, int faceH, boolean eyesOpen, boolean mouthOpen) {
        return nv21(w, h, left, top, faceW, faceH, eyesOpen, mouthOpen, 0, 0);
    }

    /**
     * The same with the eyes and mouth drawn featuresUp pixels higher in the face, as a bowed head
     * shows them: the scanner then reads a lower pitch (nodding is pitch falling over frames while
     * the face moves down), and featuresAside pixels to the right, as a head turned in place shows them.
     */
    public static byte[] nv21(int w, int h, int left, int top, int faceW, int faceH, boolean eyesOpen, boolean mouthOpen, int featuresUp, int featuresAside) {
        byte[] frame = new byte[w * h * 3 / 2];
        Arrays.fill(frame, 0, w * h, (byte) GROUND);
        Arrays.fill(frame, w * h, frame.length, (byte) 128);
        float cx = left + faceW / 2f, cy = top + faceH / 2f;
        for (int y = top; y < top + faceH && y < h; y++) {
            for (int x = left; x < left + faceW && x < w; x++) {
                float dx = (x + .5f - cx) / (faceW / 2f), dy = (y + .5f - cy) / (faceH / 2f);
                if (x >= 0 && y >= 0 && dx * dx + dy * dy <= 1) {
                    frame[y * w + x] = (byte) SKIN;
                }
            }
        }
        top -= featuresUp;
        left += featuresAside;
        if (eyesOpen) {
            rect(frame, w, h, left + faceW * .2f, top + faceH * .35f - faceW * .04f, faceW * .2f, faceW * .08f);
            rect(frame, w, h, left + faceW * .6f, top + faceH * .35f - faceW * .04f, faceW * .2f, faceW * .08f);
        }
        if (mouthOpen) {
            rect(frame, w, h, left + faceW * .35f, top + faceH * .75f - faceW * .125f, faceW * .3f, faceW * .25f);
        }
        return frame;
    }

    private static void rect(byte[] frame, int w, int h, float left, float top, float rw, float rh) {
        for (int y = Math.round(top); y < Math.round(top + rh); y++) {
            for (int x = Math.round(left); x < Math.round(left + rw); x++) {
                if (x >= 0 && y >= 0 && x < w && y < h) {
                    frame[y * w + x] = (byte) DARK;
                }
            }
        }
    }
}
