/*
 * Defines one authenticate operation that takes a non-null Android CancellationSignal.
 */
package cn.com.norronix.zjessc.fingerprintcompat;

import android.os.CancellationSignal;

import androidx.annotation.NonNull;

public interface IBiometricPromptImpl {

    void authenticate(@NonNull CancellationSignal cancellationSignal);

}
