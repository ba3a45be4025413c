package com.garvoza.facetrack.facescaner.garvoza;

import com.garvoza.base.NativeBase;
import com.garvoza.base.bean.KeepNotProguard;

@KeepNotProguard
public class NativeImpl extends NativeBase {
    static {
        // The library is loaded on first use of the class. If it is missing, an
        // UnsatisfiedLinkError is thrown.
        System.loadLibrary("faceScanner");
    }

    /**
     * GarvoZaImpl passes a direct buffer of 50,176 bytes, which getResult later fills.
     */
    public native int shareBuffer(Object buffer, int size);

    /**
     * GarvoZaImpl passes the frame index as this second argument and as the pointer of the other
     * calls.
     */
    public native int detector_face_area(long pointer, long time);

    public native float[] detector_face_point(long pointer);

    public native NativeFaceInfo[] getFaceInfoList(long pointer);

    public native int getResult(long pointer);

    public native float[] calc3dAngle(float[] landmarkPoints);

    public native int[] scaleFacePoint(float[] faceInfo, int size);

    public native int init(int level, int cores, String path, String fileHaarFacedetection, String fileMatData);

    public native int release();

}
