/*
 * Checks ImageHelper's conversions from an NV21 buffer to an ARGB_8888 bitmap, from packed RGB
 * bytes to a bitmap, and from RGB bytes to opaque int colors.
 */
package com.garvoza.facetrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.garvoza.base.core.C_Code;
import com.garvoza.base.image.ImageBufferBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageHelperTest {

    @Test
    public void convertsBetweenBuffersBytesAndBitmaps() {
        // This is a 2x2 frame with luma 0, 100, 200 and 255, then one chroma pair of 128
        // (neutral), so each pixel comes out grey at its own luma.
        ImageBufferBean nv21 = new ImageBufferBean(2, 2, C_Code.format_yuv420sp, new byte[]{0, 100, (byte) 200, (byte) 255, (byte) 128, (byte) 128});
        Bitmap bitmap = ImageHelper.createBitmap(nv21);
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());
        assertEquals(0xFF646464, bitmap.getPixel(1, 0));
        assertEquals(0xFFC8C8C8, bitmap.getPixel(0, 1));
        // Converting leaves the source buffer's format unchanged.
        assertEquals(C_Code.format_yuv420sp, nv21.buffer.format());

        byte[] rgb = {0x12, 0x34, 0x56, (byte) 0x80, 0, (byte) 0xFF};
        Bitmap fromRgb = ImageHelper.rgb2Bitmap(rgb, 2, 1);
        assertEquals(0xFF123456, fromRgb.getPixel(0, 0));
        assertEquals(0xFF8000FF, fromRgb.getPixel(1, 0));

        // Seven bytes make two full pixels. The leftover byte still yields a third color, opaque
        // black.
        int[] colors = ImageHelper.convertRGBByteToIntColor(new byte[]{1, 2, 3, 4, 5, 6, 7});
        assertArrayEquals(new int[]{0xFF010203, 0xFF040506, 0xFF000000}, colors);
        // An empty array gives null rather than a bitmap.
        assertNull(ImageHelper.rgb2Bitmap(new byte[0], 1, 1));
    }
}
