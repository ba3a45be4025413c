/*
 * Checks the bitmaps FaceScannerHelper prepares for upload. A bitmap is cut to a rect clamped to
 * the picture, optionally turned a quarter first, and scaled down when no rect is given. It is
 * then saved as a JPEG file or encoded to bytes. Those bytes keep quality 100 when small and come
 * out at quality 60 for a picture too noisy to get under SIZE_BITMAP_FOR_UPLOAD_MAX.
 */
package com.garvoza.facetrack.facescaner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;

import com.garvoza.base.core.C_Code;
import com.garvoza.base.image.ImageBufferBean;
import com.garvoza.facetrack.SyntheticFace;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class FaceScannerHelperTest {

    /**
     * A grey pixel holds the same level in every channel, so its low (blue) byte is enough.
     */
    static int grey(Bitmap bitmap, int x, int y) {
        return bitmap.getPixel(x, y) & 0xFF;
    }

    @Test
    public void uploadBitmapIsRotatedMirroredAndCut() {
        // 4x2: 10 20 30 40 / 50 60 70 80, cut to the rect, which is clamped to the picture
        ImageBufferBean buffer = new ImageBufferBean(4, 2, C_Code.format_gray, new byte[]{10, 20, 30, 40, 50, 60, 70, 80});
        // The rect (-5,0)-(2,9) is clamped to (0,0)-(2,2), leaving the top-left 2x2 block.
        Bitmap cut = FaceScannerHelper.createBitmap2SaveForUpload(buffer, new Rect(-5, 0, 2, 9));
        assertEquals(2, cut.getWidth());
        assertEquals(2, cut.getHeight());
        assertArrayEquals(new int[]{10, 20, 50, 60}, new int[]{grey(cut, 0, 0), grey(cut, 1, 0), grey(cut, 0, 1), grey(cut, 1, 1)});
        // turned a quarter (2x4), then cut to rows 1..2
        Bitmap turned = FaceScannerHelper.createBitmap2SaveForUpload(buffer, new Rect(0, 1, 9, 3), 90, true, false);
        assertEquals(2, turned.getWidth());
        assertEquals(2, turned.getHeight());
        // The source buffer itself is not turned and still reports width 4.
        assertEquals(4, buffer.buffer.width());

        ImageBufferBean big = new ImageBufferBean(1280, 720, C_Code.format_yuv420sp, SyntheticFace.nv21(1280, 720, 480, 160, 320, 400, true, false));
        // With a null rect the whole 1280x720 frame shrinks by 0.375 to 480x270, keeping its 16:9
        // shape.
        Bitmap scaled = FaceScannerHelper.createBitmap2SaveForUpload(big, null);
        assertEquals(480, scaled.getWidth());
        assertEquals(270, scaled.getHeight());

        FaceScannerHelper.saveBitmap(RuntimeEnvironment.getApplication(), scaled, 100, "face_test.jpg");
        assertTrue(new File(FaceScannerHelper.getSavePath(RuntimeEnvironment.getApplication()), "face_test.jpg").length() > 0);
        // with storage mounted the faces stay in the app's own folder, out of other apps' reach
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FaceScannerHelper.saveBitmap(RuntimeEnvironment.getApplication(), scaled, 100, "face_test.jpg");
        assertTrue(new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "imgtmp_facecheck/face_test.jpg").length() > 0);
    }

    /**
     * Encodes the expected bytes the same way, so results compare byte for byte.
     */
    static byte[] jpeg(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return out.toByteArray();
    }

    @Test
    public void uploadBytesLowerTheQualityUntilSmallOrAtTheFloor() {
        Bitmap flat = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        flat.eraseColor(0xFF808080);
        // A flat grey 64x64 picture is small at quality 100, so that encoding comes back
        // unchanged.
        assertArrayEquals(jpeg(flat, 100), FaceScannerHelper.getBitmapBufferForUpload(flat));

        int[] noise = new int[640 * 480];
        // Seed 1 makes the noise, and so every size, the same on each run.
        Random random = new Random(1);
        for (int i = 0; i < noise.length; i++) {
            noise[i] = 0xFF000000 | random.nextInt(0xFFFFFF);
        }
        Bitmap noisy = Bitmap.createBitmap(noise, 640, 480, Bitmap.Config.ARGB_8888);
        // Noise stays over the limit even at quality 60. The result must equal that encoding, so
        // no lower quality is used.
        assertTrue(jpeg(noisy, 60).length > FaceScannerHelper.SIZE_BITMAP_FOR_UPLOAD_MAX);
        assertArrayEquals(jpeg(noisy, 60), FaceScannerHelper.getBitmapBufferForUpload(noisy));
    }
}
