/*
 * Maps a scanner type constant to an IFaceScanner. TYPE_GARVOZA and TYPE_DLIB build their
 * implementations from the given context, TYPE_THIRD_PARTY yields null, and any other value throws
 * a RuntimeException.
 */
package com.garvoza.facetrack.facescaner;

import android.content.Context;

import androidx.annotation.MainThread;

import com.garvoza.facetrack.facescaner.garvoza.GarvoZaImpl;
import com.garvoza.facetrack.facescaner.dlib.DlibImpl;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@MainThread
public class FaceScanerFactory {
	public static final int TYPE_GARVOZA = 0;
	public static final int TYPE_DLIB = 1;
	public static final int TYPE_THIRD_PARTY = 2;

	@Retention(RetentionPolicy.SOURCE)
	public @interface ScannerType {

	}

	/**
	 * Each call creates a new scanner, and callers must handle null for the third-party type.
	 */
	public static IFaceScanner createScanner(Context context, @ScannerType int type) {
		switch (type) {
			case TYPE_GARVOZA:
				return new GarvoZaImpl(context);
			case TYPE_DLIB:
				return new DlibImpl(context);
			case TYPE_THIRD_PARTY:
				return null;
			default:
				throw new RuntimeException("尚未实现的 IFaceScanner");
		}
	}
}
