package cn.com.norronix.zjessc.fingerprintcompat;

public interface IonFingerCallback {

    /**
     * The fingerprint was recognised.
     */
    void onSucceeded();

    /**
     * One touch was not recognised; the sensor keeps listening.
     */
    void onFailed();

    void onHelp(String msg);

    /**
     * The verification ended without success (cancelled, locked out, no fingerprint enrolled...).
     */
    void onCancel();
}
