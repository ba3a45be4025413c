/*
 * Converts between Android bitmaps, packed 3-byte RGB arrays, ARGB int arrays and the base
 * library's C_Mat images. bitmap2RGB turns a bitmap into RGB bytes, and convertRGBByteToIntColor
 * with rgb2Bitmap turns such bytes back into a bitmap. createBitmap renders an ImageBufferBean by
 * converting a clone of its mat to RGB. The static init flag is the only shared state. The
 * conversion methods log their elapsed time only when verbose logging is enabled.
 */
package com.garvoza.facetrack;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.AnyThread;

import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.core.C_Code;
import com.garvoza.base.core.C_Mat;
import com.garvoza.base.core.Imgproc;
import com.garvoza.base.image.ImageBufferBean;
import com.garvoza.base.utils.LogUtils;
import com.garvoza.base.utils.TimeUtils;

import java.nio.ByteBuffer;

@AnyThread
@KeepNotProguard
public abstract class ImageHelper {

	public static final boolean USE_JNI = true;

	/**
	 * Set by staticLoadCVLibraries and never reset here, so every later call returns true at once
	 * without logging.
	 */
	public static boolean init;

	public static double getDefinitionByOpencv(final C_Mat buffer) {
		// A null mat yields -1, and every other input reaches the final return of 0.
		if (buffer == null) {
			return -1;
		} else if (buffer.format() != C_Code.format_gray) {  //不是灰度图做处理
			Imgproc.convertToGray(buffer.clone());
		}
		LogUtils.obtain().e("请完善清晰度...");
		return 0;
	}

	/**
	 * 静态加载依赖项目C
	 *
	 * @param context 上下文对象
	 * @return 始终为 {@code true}
	 */
	public static boolean staticLoadCVLibraries(Context context) {
		if (init) {
			return true;
		}
		LogUtils.obtain().tag("OpenCVLoader").i("Open CV Libraries loaded..." + true);
		init = true;
		return init;
	}

	public static byte[] getBitmapRGBPixel(Bitmap bitmap) {
		return ImageHelper.bitmap2RGB(bitmap);
	}

	public static Bitmap createBitmap(final ImageBufferBean buffer) {
		if (buffer == null) {
			return null;
		}
		C_Mat matBuffer = buffer.buffer.clone();
		Imgproc.convertToRgb(matBuffer);
		return matBuffer.createBitmap();
	}

	/**
	 * Byte 数组转 Bitmap
	 *
	 * @param rgb    像素数组
	 * @param width  图片宽度
	 * @param height 图片高度
	 */
	public static Bitmap rgb2Bitmap(byte[] rgb, int width, int height) {
		long timeStart = TimeUtils.currentTime();
		// A null result means rgb was empty; a null rgb array throws inside the conversion before
		// this check.
		int[] colors = convertRGBByteToIntColor(rgb);
		if (colors == null) {
			return null;
		}

		// The stride equals width, so colors is read row by row and must hold at least
		// width*height values.
		Bitmap bmp = Bitmap.createBitmap(colors, 0, width, width, height, Bitmap.Config.ARGB_8888);
		if (LogUtils.enableLogV()) LogUtils.obtain().v("time rgb2Bitmap ", TimeUtils.elapsedTime(timeStart));
		return bmp;
	}

	public static int[] convertRGBByteToIntColor(byte[] rgb) {
		// ARGB_8888
		int length = rgb.length;
		if (length == 0) {
			return null;
		}
		long timeStart = TimeUtils.currentTime();

		// Rounds up for a partial pixel: 7 bytes give 3 colors, 6 bytes give 2.
		int colorLength = length % 3 != 0 ? length / 3 + 1 : length / 3;
		int[] color = new int[colorLength];

		int alpha = 0xFF;
		int red = 0;
		int green = 0;
		int blue = 0;
		// 每次要处理3个元素的，当出现不是3的整倍数时，就需要单独进行处理
		if (length % 3 != 0) {
			int index = 0;
			int i;
			for (i = 0; i < colorLength - 1; i++) {
				// Masking with 0xFF turns the signed byte into 0..255, so byte -1 becomes 255
				// instead of sign-extending into the alpha and other channels.
				red = rgb[index++] & 0xFF;
				green = rgb[index++] & 0xFF;
				blue = rgb[index++] & 0xFF;
				color[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
			}
			// The trailing 1 or 2 bytes are never read and the extra slot is opaque black; with 7
			// bytes, colors 0 and 1 use bytes 0 to 5 and byte 6 is dropped.
			color[i] = 0xFF000000;
		} else {
			int index = 0;
			for (int i = 0; i < colorLength; i++) {
				red = rgb[index++] & 0xFF;
				green = rgb[index++] & 0xFF;
				blue = rgb[index++] & 0xFF;
				color[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
			}
		}
		if (LogUtils.enableLogV()) {
			LogUtils.obtain().v("time convertRGBByteToIntColor ", TimeUtils.elapsedTime(timeStart));
		}
		return color;
	}

	/**
	 * Bitmap 转 Byte数组
	 */
	public static byte[] bitmap2RGB(Bitmap image) {
		long timeStart = TimeUtils.currentTime();
		int bytes = image.getByteCount();

		ByteBuffer buffer = ByteBuffer.allocate(bytes); //Create a new buffer
		image.copyPixelsToBuffer(buffer); //Move the byte data to the buffer

		byte[] temp = buffer.array(); //Get the underlying array

		// Each 4-byte pixel keeps its first three bytes, and the fourth is dropped; for an
		// ARGB_8888 bitmap these are R, G, B and alpha. Two pixels (8 bytes) give 6 bytes.
		byte[] pixs = new byte[temp.length / 4 * 3];

		int i = 0;

		for (int j = 0; i < temp.length / 4; j += 3) {
			int index = i * 4;
			pixs[j] = temp[index];

			pixs[(j + 1)] = temp[(index + 1)];

			pixs[(j + 2)] = temp[(index + 2)];
			i++;
		}
		if (LogUtils.enableLogV()) LogUtils.obtain().v("time bitmap2RGB ", TimeUtils.elapsedTime(timeStart));
		return pixs;
	}
}
