/*
 * Implements onFailed and onHelp from IonFingerCallback as empty no-ops, so subclasses need not
 * override them.
 */
package cn.com.norronix.zjessc.fingerprintcompat;

public abstract class SimpleFingerCheckCallback implements IonFingerCallback {

    @Override
    public void onFailed() {

    }

    @Override
    public void onHelp(String msg) {

    }

}
