/*
 * Describes one detected face: a pixel box with inclusive top, bottom, left and right edges,
 * optional 3D pose angles, landmark values, eye, mouth, nose and ear measurements, and drawing
 * data. width, height and size are derived from the box. clone returns a copy whose three arrays
 * are independent of this one's.
 */
package com.garvoza.facetrack.facescaner;

import android.graphics.PointF;
import android.graphics.RectF;

import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.utils.LogUtils;

import java.util.Arrays;

@KeepNotProguard
public class FaceInfo implements Cloneable {

	public boolean available = false;
	public float[] definitionList = null;
	public boolean poseOf3d = false;
	public float pitchOf3d = 0.f, yawOf3d = 0.f, rollOf3d = 0.f;

	public int top;
	public int bottom;
	public int left;
	public int right;

	public int[] landmarks;

	public PointF[] listPointsForDraw;
	public int eyeLeftWidth;
	public int eyeLeftHeight;
	public int eyeRightWidth;
	public int eyeRightHeight;
	public float eyeAspectRatio;
	public int eyeLeftHeightMax;
	public int eyeRightHeightMax;
	public int mouthWidth;
	public int mouthHeight;
	public int noseLeft;
	public int noseTop;
	public int noseRight;
	public int noseBottom;
	public int noseHeight;
	public int noseWidth;
	public int earLeftWidth;
	public int earLeftHeight;
	public int earRightWidth;
	public int earRightHeight;
	public RectF rectForDraw;
	public long id;

	/**
	 * @return 人脸高度
	 */
	public int height() {
		// The bounds are inclusive, so top 10 and bottom 19 give a height of 10; width follows the
		// same rule.
		return bottom - top + 1;
	}

	/**
	 * @return 人脸宽度
	 */
	public int width() {
		return right - left + 1;
	}

	/**
	 * @return 面积
	 */
	public int size() {
		// Product of the inclusive width and height: left 0 to right 9 and top 0 to bottom 19 give
		// 10 times 20, which is 200.
		return width() * height();
	}

	@Override
	public String toString() {
		return "FaceInfo{" +
				"id=" + id +
				", left=" + left +
				", top=" + top +
				", right=" + right +
				", bottom=" + bottom +
				", height=" + height() +
				", width=" + width() +
				", \ndefinitionList=" + Arrays.toString(definitionList) +
				", \navailable=" + available +
				", poseOf3d=" + poseOf3d +
				", roll=" + rollOf3d +
				", yaw=" + yawOf3d +
				", pitch=" + pitchOf3d +
				", landmarks=" + Arrays.toString(landmarks) +
				", \nlistPointsForDraw=" + Arrays.toString(listPointsForDraw) +
				", \neyeLeftWidth=" + eyeLeftWidth +
				", eyeLeftHeight=" + eyeLeftHeight +
				", eyeRightWidth=" + eyeRightWidth +
				", eyeLeftHeightMax=" + eyeLeftHeightMax +
				", eyeRightHeightMax=" + eyeRightHeightMax +
				", aspectRatio=" + eyeAspectRatio +
				", \nmouthWidth=" + mouthWidth +
				", mouthHeight=" + mouthHeight +
				", \nnoseLeft=" + noseLeft +
				", noseTop=" + noseTop +
				", noseRight=" + noseRight +
				", noseBottom=" + noseBottom +
				", noseHeight=" + noseHeight +
				", noseWidth=" + noseWidth +
				", earLeftWidth=" + earLeftWidth +
				", earLeftHeight=" + earLeftHeight +
				", earRightWidth=" + earRightWidth +
				", earRightHeight=" + earRightHeight +
				", rectForDraw=" + rectForDraw +
				'}';
	}

	@Override
	public FaceInfo clone() {
		FaceInfo faceInfo = null;
		try {
			faceInfo = (FaceInfo) super.clone();
			// The arrays are cloned so that edits to the copy's landmarks or definitions do not
			// reach the original. The PointF objects inside listPointsForDraw and the rectForDraw
			// object stay shared by both.
			faceInfo.landmarks = landmarks == null ? null : landmarks.clone();
			faceInfo.definitionList = definitionList == null ? null : definitionList.clone();
			faceInfo.listPointsForDraw = listPointsForDraw == null ? null : listPointsForDraw.clone();
		} catch (CloneNotSupportedException e) {
			// On failure the error is logged and null is returned, so callers can receive null.
			LogUtils.obtain().error(e);
		}
		return faceInfo;
	}
}
