/*
 * Turns ImageBufferBean frames into bitmaps and JPEG bytes for upload, and writes frame buffers to
 * JPEG files. An upload bitmap starts from a clone of the frame's mat. It is then either rotated,
 * mirrored and cropped to a face rectangle, or downscaled and rotated when no rectangle is given.
 * Each intermediate bitmap is recycled once a new one replaces it. getBitmapBufferForUpload then
 * compresses the result in steps toward a byte limit. The saveBitmap overloads chain from a whole
 * FaceFrameInfo down to one Bitmap written under the folder from getSavePath.
 */
package com.garvoza.facetrack.facescaner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Environment;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.core.C_Mat;
import com.garvoza.base.image.ImageBufferBean;
import com.garvoza.base.utils.LogUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@WorkerThread
@KeepNotProguard
public class FaceScannerHelper {

	/**
	 * Lower bound on JPEG quality: the compression loop stops once quality has dropped to this
	 * value.
	 */
	public static final int QUALITY_BITMAP_FOR_UPLOAD_MIN = 50;
	/**
	 * Target upper size in bytes (30 KB) for the compressed upload image.
	 */
	public static final int SIZE_BITMAP_FOR_UPLOAD_MAX = 30 * 1024;

	@Nullable
	public static Bitmap createBitmap2SaveForUpload(ImageBufferBean buffer, @Nullable Rect cutRect) {
		return createBitmap2SaveForUpload(buffer, cutRect, 0);
	}

	@Nullable
	public static Bitmap createBitmap2SaveForUpload(ImageBufferBean buffer, @Nullable Rect cutRect, float rotate) {
		return createBitmap2SaveForUpload(buffer, cutRect, rotate, false, false);
	}

	@Nullable
	public static Bitmap createBitmap2SaveForUpload(ImageBufferBean buffer, @Nullable Rect cutRect, float rotate, boolean mirrorH, boolean mirrorV) {
		// Without a crop rectangle the mirror flags are ignored, and the scaling overload is used
		// instead.
		if (cutRect == null) {
			return createBitmap2SaveForUpload(buffer, rotate);
		}
		C_Mat matSrc = buffer.buffer.clone();
		int widthSrc = matSrc.width(), heightSrc = matSrc.height();
		LogUtils.obtain().format("createBitmap2SaveForUpload by face  \n" +
				"width=%d height=%d  " +
				" rotate=%.1f mirrorH=%s mirrorV=%s " +
				"IMAGE_UPLOAD_WIDTH=%d IMAGE_UPLOAD_HEIGHT=%d cutRect={%s} ").i(widthSrc, heightSrc,
				rotate, mirrorH, mirrorV,
				480, 640,
				cutRect);
		Bitmap bitmapIn = null;
		Bitmap  bitmapOut = null;
		try {
			bitmapIn = matSrc.createBitmap();
			//水平翻转
			float scaleW = mirrorH ? -1 : 1;
			//垂直翻转
			float scaleH = mirrorV ? -1 : 1;
			LogUtils.obtain().format("scaleW=%f   scaleH=%f").i(scaleW, scaleH);
			// Rotation is applied before mirroring, so the flip acts on the rotated axes.
			Matrix matrix = new Matrix();
			//旋转
			matrix.postRotate(rotate);
			//翻转
			matrix.postScale(scaleW, scaleH);
			Bitmap bitmapTmp = Bitmap.createBitmap(bitmapIn, 0, 0, widthSrc, heightSrc, matrix, true);

			// The crop is clamped to the transformed bitmap, whose size can differ from the source
			// after rotation. A rect with left -10, top 20, right 500 and bottom 700 on a 480 by
			// 640 result becomes 0, 20, 480, 640, a 480 by 620 crop.
			int left = cutRect.left, right = cutRect.right, top = cutRect.top, bottom = cutRect.bottom;
			if (left < 0) {
				left = 0;
			}
			if (right > bitmapTmp.getWidth()) {
				right = bitmapTmp.getWidth();
			}
			if (top < 0) {
				top = 0;
			}
			if (bottom > bitmapTmp.getHeight()) {
				bottom = bitmapTmp.getHeight();
			}
			int widthFinal = right - left;
			int heightFinal = bottom - top;

			LogUtils.obtain().format("bitmap resize bitmap size={%d,%d}   裁剪后:" +
							"cut{left=%d  right=%d  top=%d  bottom=%d  widthfinal=%d heightfinal=%d}")
					.i(bitmapTmp.getWidth(), bitmapTmp.getHeight(),
							left, right, top, bottom, widthFinal, heightFinal);
			// 按裁剪区域创建位图
			bitmapOut = Bitmap.createBitmap(bitmapTmp, left,  top, widthFinal, heightFinal);
			// createBitmap can return its source bitmap unchanged, so the temporary bitmap is
			// recycled only when it is a different object from the output.
			if (bitmapOut != bitmapTmp && bitmapTmp != null && !bitmapTmp.isRecycled()) {
				bitmapTmp.recycle();
			}
		} catch (Exception e) {
			// Any failure, such as a crop of zero or negative width, is logged and the method
			// returns null.
			LogUtils.obtain().error(e);
			bitmapOut = null;
		} finally {
			// bitmapIn is recycled here whether or not the crop succeeded.
			if (bitmapIn != null && !bitmapIn.isRecycled()) {
				bitmapIn.recycle();
			}
		}
		return bitmapOut;
	}

	@Nullable
	public static Bitmap createBitmap2SaveForUpload(ImageBufferBean buffer, float rotate) {
		C_Mat matSrc = buffer.buffer.clone();

		int widthSrc = matSrc.width();
		int heightSrc = matSrc.height();
		LogUtils.obtain().format("createBitmap2SaveForUpload   " +
						"width=%d height=%d   IMAGE_UPLOAD_WIDTH=%d IMAGE_UPLOAD_HEIGHT=%d ")
				.i(widthSrc, heightSrc, 480, 640);
		Bitmap bitmapOut = null;
		Bitmap bitmapIn = null;
		try {
			bitmapIn = matSrc.createBitmap();
			Matrix matrix = new Matrix();
			float scale = 1;
			// Together the four checks mean that both sides exceed 640, and only then is the image
			// scaled to a width of 480. A 1280 by 960 frame gets scale 0.375 and becomes 480 by
			// 360, while a 640 by 480 frame keeps its size.
			if (widthSrc > 480 && heightSrc > 640 &&
					heightSrc > 480 && widthSrc > 640) {
				scale = 480 * 1.f / widthSrc;
			}
			//缩放
			matrix.postScale(scale, scale);
			//旋转
			matrix.postRotate(rotate);
			// Scaling comes before rotation here, so the rotation acts on the already reduced
			// image.
			bitmapOut = Bitmap.createBitmap(bitmapIn, 0, 0, widthSrc, heightSrc, matrix, true);
			if (bitmapOut != bitmapIn && bitmapIn != null && !bitmapIn.isRecycled()) {
				bitmapIn.recycle();
			}
		} catch (Exception e) {
			LogUtils.obtain().error(e);
			bitmapOut = null;
		}
		return bitmapOut;
	}

	public static byte[] getBitmapBufferForUpload(Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		}

		byte[] datas = null;
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			// Starts at full quality and steps down by 10; when an output is under 100 bytes, the
			// net step shrinks to 5.
			int quality = 100;
			do {
				out.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				//上传质量 越来越低
				quality -= 10;
				if (out.size() < 100) {
					quality += 5;
				}
			} while (quality > QUALITY_BITMAP_FOR_UPLOAD_MIN && out.size() > SIZE_BITMAP_FOR_UPLOAD_MAX);
			// The logged quality is the next step's value, not the one used: if quality 80
			// produced the final stream, 70 is printed. The loop ends once the stream is at most
			// 30 KB or quality has fallen to 50, so with normal steps the lowest quality used is
			// 60.
			LogUtils.obtain().format("stream size=%d   qua=%d").i(out.size(), quality);
			// Returns the last compressed stream even if it is still above the size limit; a null
			// bitmap or an exception gives null.
			datas = out.toByteArray();
		} catch (Exception e) {
			LogUtils.obtain().error(e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					LogUtils.obtain().error(e);
				}
			}
		}
		return datas;
	}

	@SuppressLint("DefaultLocale")
	public static void saveBitmap(Context context, FaceFrameInfo info, String msg) {
		// Writes three files, one per buffer, each named from msg, a role tag and the frame index;
		// the ImageBufferBean overload skips any null buffer.
		saveBitmap(context, info.getBufferSrc(), String.format("%s_src_%d", msg, info.getIndex()));
		saveBitmap(context, info.bufferCorrectly, String.format("%s_Correctly_%d", msg, info.getIndex()));
		saveBitmap(context, info.bufferProcess, String.format("%s_Process_%d", msg, info.getIndex()));
	}

	public static void saveBitmap(Context context, ImageBufferBean buffer, String msg) {
		if (buffer == null) {
			return;
		}
		saveBitmap(context, buffer.buffer, msg);
	}

	public static void saveBitmap(Context context, C_Mat buffer, String msg) {
		// Logs before the null check, so a null mat is still recorded.
		LogUtils.obtain().format("saveBitmap name=%s C_Mat=%s\n").i(msg, buffer);
		if (buffer == null) {
			return;
		}
		Bitmap bitmap = buffer.createBitmap();
		// Saves at full JPEG quality with a .jpg suffix, then recycles the temporary bitmap.
		saveBitmap(context, bitmap, 100, msg + ".jpg");
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	public static void saveBitmap(Context context, Bitmap bitmap, int quality, String name) {
		LogUtils.obtain().format("saveBitmap quality=%d name=%s").i(quality, name);
		try {
			File fDir = new File(getSavePath(context));
			File saveFile = new File(fDir, name);
			// Creates the folder if it is missing and deletes any existing file of the same name,
			// so reusing a name overwrites the earlier image.
			if (!saveFile.getParentFile().exists()) {
				saveFile.getParentFile().mkdirs();
			}
			if (saveFile.exists()) {
				saveFile.delete();
			}
			FileOutputStream out = new FileOutputStream(saveFile);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
				out.flush();
			} finally {
				out.close();
			}
		} catch (FileNotFoundException e) {
			// I/O failures are printed rather than thrown, so the caller cannot tell that a save
			// failed.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**获取保存路径*/
	public static String getSavePath(Context context) {
		File fDir = null;
		// Uses the app's own external files folder when storage is mounted, otherwise the app's
		// external cache, so other apps cannot read the faces. The imgtmp_facecheck folder is
		// created if missing.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			fDir = context.getExternalFilesDir(null);
		} else {
			fDir = context.getExternalCacheDir();
		}
		File temp = new File(fDir.getPath() + File.separator + "imgtmp_facecheck" + File.separator);
		if (!temp.exists()) {
			temp.mkdirs();
		}
		return temp.toString();
	}
}
