/*
 * Holds two face area rectangles and a max and min size for tracking setup; both sizes default to
 * 0, and toString prints all four fields for logging.
 */
package com.garvoza.facetrack.bean;

import android.annotation.SuppressLint;
import android.graphics.Rect;

public class TrackConfig {

	public Rect areaFaceSmall;
	public Rect areaFaceLarge;

	public int maxSize = 0;
	public int minSize = 0;

	@SuppressLint("DefaultLocale")
	@Override
	public String toString() {
		return String.format("TrackConfig:\n" +
						"areaFaceSmall:%s\n" +
						"areaFaceLarge:%s\n" +
						"maxSize=%s \n" +
						"minSize=%d\n"
				, areaFaceSmall, areaFaceLarge, maxSize, minSize);
	}
}
