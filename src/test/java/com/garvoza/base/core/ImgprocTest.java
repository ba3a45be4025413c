/*
 * Unit-checks Imgproc on tiny hand-built C_Mat buffers under Robolectric, comparing the raw bytes
 * after each call. Each test applies a run of operations to the same matrix, so every expected
 * array depends on the layout left by the step before it. The cases cover quarter and half turns,
 * flips, cropping, shrinking, conversion between NV21, RGB and gray with the chroma plane kept in
 * step, and the first value returned by getDefinition for a flat image against one with strong
 * edges.
 */
package com.garvoza.base.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImgprocTest {

    /** 3x2 gray image: 1 2 3 / 4 5 6 */
    static C_Mat gray() {
        // Width 3, height 2, one byte per pixel, stored row by row; a rotate90 later leaves the
        // width at 2, which fits this order of arguments.
        return new C_Mat(3, 2, C_Code.format_gray, new byte[]{1, 2, 3, 4, 5, 6});
    }

    @Test
    public void rotatesFlipsCutsAndShrinks() {
        C_Mat mat = gray();
        // The clone is taken before rotating, so the later check that copy still reads 1..6 shows
        // that rotate90 did not write through to it.
        C_Mat copy = mat.clone();
        assertTrue(Imgproc.rotate90(mat));
        assertEquals(2, mat.width());
        assertEquals(2, mat.bottom());
        // A clockwise quarter turn: the columns of 1 2 3 / 4 5 6, each read bottom-up, become rows
        // 4 1 / 5 2 / 6 3.
        assertArrayEquals(new byte[]{4, 1, 5, 2, 6, 3}, mat.getBytes());
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, copy.getBytes());
        assertTrue(Imgproc.rotate270(copy));
        // A counter-clockwise turn reads the columns right to left, top-down: 3 6 / 2 5 / 1 4.
        assertArrayEquals(new byte[]{3, 6, 2, 5, 1, 4}, copy.getBytes());
        C_Mat half = gray();
        assertTrue(Imgproc.rotate180(half));
        assertArrayEquals(new byte[]{6, 5, 4, 3, 2, 1}, half.getBytes());
        assertTrue(Imgproc.flipHorizontal(half));
        // On 6 5 4 / 3 2 1, each row is mirrored to give 4 5 6 / 1 2 3, so flipHorizontal swaps
        // left and right.
        assertArrayEquals(new byte[]{4, 5, 6, 1, 2, 3}, half.getBytes());
        assertTrue(Imgproc.flipVertical(half));
        // Swapping the two rows brings the image back to where it started.
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5, 6}, half.getBytes());
        // With right and bottom exclusive, Rect(1,0,3,2) keeps columns 1 and 2 of both rows, which
        // gives 2 3 / 5 6.
        assertTrue(Imgproc.cutRect(half, new C_Rect(new android.graphics.Rect(1, 0, 3, 2))));
        assertArrayEquals(new byte[]{2, 3, 5, 6}, half.getBytes());
        // Read as (x, y, w, h), a 2x2 box at (1,1) runs past the edge of a 2x2 image and is
        // refused; the div result shows that the bytes stayed as they were.
        assertFalse(Imgproc.cut(half, 1, 1, 2, 2));
        assertTrue(Imgproc.div(half, 2, 2));
        // Shrinking by 2 in both directions averages the 2x2 block: (2+3+5+6)/4 = 4.
        assertArrayEquals(new byte[]{4}, half.getBytes());
    }

    @Test
    public void swapsFormatsBothWays() {
        // NV21 2x2: Y 0, 100, 200, 255 and one V,U pair of grey (128, 128)
        C_Mat yuv = new C_Mat(2, 2, C_Code.format_yuv420sp, new byte[]{0, 100, (byte) 200, (byte) 255, (byte) 128, (byte) 128});
        assertTrue(Imgproc.convertToRgb(yuv));
        assertEquals(C_Code.format_rgb, yuv.format());
        // A chroma pair of 128,128 carries no colour, so each Y value is repeated as R, G and B,
        // and 4 pixels become 12 bytes.
        assertArrayEquals(new byte[]{0, 0, 0, 100, 100, 100, (byte) 200, (byte) 200, (byte) 200, (byte) 255, (byte) 255, (byte) 255}, yuv.getBytes());
        // pure red keeps its colour through NV21
        byte[] red = new byte[12];
        for (int i = 0; i < 12; i += 3) {
            // Only the first byte of each 3-byte pixel is set, giving pure red with G and B at 0.
            red[i] = (byte) 255;
        }
        C_Mat rgb = new C_Mat(2, 2, C_Code.format_rgb, red);
        assertTrue(Imgproc.convertToYuv420sp(rgb));
        // A 2x2 NV21 picture is 4 Y bytes plus one V,U pair, w*h*3/2 = 6 bytes.
        assertEquals(6, rgb.getBytes().length);
        assertTrue(Imgproc.swapFormat(rgb, C_Code.format_rgb));
        byte[] back = rgb.getBytes();
        // The round trip through NV21 is lossy, so the channels are checked against ranges rather
        // than exact values.
        assertTrue((back[0] & 0xFF) > 245 && (back[1] & 0xFF) < 10 && (back[2] & 0xFF) < 10);
        assertTrue(Imgproc.convertToGray(rgb));
        // 76 ±2 fits the common luma weight for red, 0.299 * 255 ≈ 76.
        assertEquals(76, rgb.getBytes()[0] & 0xFF, 2);
        // odd sizes have no NV21 form
        assertFalse(Imgproc.convertToYuv420sp(gray()));
        // the chroma plane turns with the picture
        C_Mat wide = new C_Mat(4, 2, C_Code.format_yuv420sp, new byte[]{1, 1, 2, 2, 1, 1, 2, 2, 10, 11, 20, 21});
        assertTrue(Imgproc.rotate90(wide));
        // After the turn the picture is 2x4 with Y rows 1 1 / 1 1 / 2 2 / 2 2; the chroma pairs
        // move with their blocks, now stacked top and bottom, and keep their V,U order inside each
        // pair.
        assertArrayEquals(new byte[]{1, 1, 1, 1, 2, 2, 2, 2, 10, 11, 20, 21}, wide.getBytes());
        assertTrue(Imgproc.flipHorizontal(wide));
        assertTrue(Imgproc.cut(wide, 0, 2, 2, 2));
        // The cut keeps rows 2 and 3, and with them the lower chroma pair; the earlier horizontal
        // flip of a one-block-wide chroma plane did not swap 20 and 21.
        assertArrayEquals(new byte[]{2, 2, 2, 2, 20, 21}, wide.getBytes());
    }

    @Test
    public void definitionScoresSharpAboveFlat() {
        byte[] flat = new byte[64 * 64];
        java.util.Arrays.fill(flat, (byte) 128);
        // A uniform 64x64 image at 128 has no edges and scores below 2.0.
        assertTrue(Imgproc.getDefinition(new C_Mat(64, 64, C_Code.format_gray, flat))[0] < 2.0f);
        byte[] face = flat.clone();
        for (int y = 8; y < 56; y++) {
            for (int x = 12; x < 52; x++) {
                // Inside a bright 40x48 box (x 12..51, y 8..55), two dark bars at y 21..25 (left
                // of x 28 and right of x 36) and one at y 41..45 (x 25..39) add dark-to-bright
                // edges.
                boolean feature = (y > 20 && y < 26 && (x < 28 || x > 36)) || (y > 40 && y < 46 && x > 24 && x < 40);
                face[y * 64 + x] = (byte) (feature ? 40 : 210);
            }
        }
        assertTrue(Imgproc.getDefinition(new C_Mat(64, 64, C_Code.format_gray, face))[0] >= 2.0f);
    }
}
