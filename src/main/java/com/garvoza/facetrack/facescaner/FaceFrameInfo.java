/*
 * Per-frame record for face scanning that extends the base FrameInfo with a definition score,
 * per-stage timings, a detection scale factor, status and action beans, two further image buffers
 * and an optional list of frames. Its fields are public and are filled in by whichever stage
 * produces them. toString prints the base class's fields first and then every field added here.
 */
package com.garvoza.facetrack.facescaner;

import com.garvoza.base.algorithm.FrameInfo;
import com.garvoza.base.bean.KeepNotProguard;
import com.garvoza.base.image.ImageBufferBean;

import java.util.List;

@KeepNotProguard
public class FaceFrameInfo extends FrameInfo<ImageBufferBean> {

	public double definition;           //照片清晰度

	public long timespanPretreatment;   //图片预处理耗时
	public long timespanCheckDefinition;//算法检测照片清晰度耗时
	public long timespanCheckFace;      //人脸检测耗时整个过程
	/**
	 * Volatile, so a value written on one thread is seen by readers on other threads; it defaults
	 * to 1.
	 */
	public volatile float scaleDiv = 1; //人脸检测缩放比例

	public StatusBean statusBean;
	public ActionBean actionBean;

	public ImageBufferBean bufferProcess;
	public ImageBufferBean bufferCorrectly;

	public List<FaceFrameInfo> livingData;

	/**
	 * Resets the numeric fields to the same defaults as their initializers; the object fields stay
	 * null.
	 */
	public FaceFrameInfo() {
		timespanPretreatment = 0;
		definition = 0;
		timespanCheckDefinition = 0;
		timespanCheckFace = 0;
		scaleDiv = 1;
	}

	public long getTimespanPretreatment() {
		return timespanPretreatment;
	}

	public long getTimespanCheckDefinition() {
		return timespanCheckDefinition;
	}

	public long getTimespanCheckFace() {
		return timespanCheckFace;
	}

	public float getScaleDiv() {
		return scaleDiv;
	}

	public void setScaleDiv(float scaleDiv) {
		this.scaleDiv = scaleDiv;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(100);
		// A null livingData prints a size of 0 instead of throwing.
		sb.append("FrameInfo:\n")
				.append("base:\n").append(super.toString()).append("\n")
				.append("this:\n")
				.append("definition=").append(definition).append("\n")
				.append("timespanPretreatment=").append(timespanPretreatment).append("\n")
				.append("timespanCheckDefinition=").append(timespanCheckDefinition).append("\n")
				.append("timespanCheckFace=").append(timespanCheckFace).append("\n")
				.append("scaleDiv=").append(scaleDiv).append("\n")
				.append("statusBean=").append(statusBean).append("\n")
				.append("actionBean=").append(actionBean).append("\n")
				.append("bufferProcess=").append(bufferProcess).append("\n")
				.append("bufferCorrectly=").append(bufferCorrectly).append("\n")
				.append("livingData size=").append(livingData == null ? 0 : livingData.size()).append("\n");
		return sb.toString();
	}
}
