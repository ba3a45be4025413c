/*
 * Builds a framework biometric prompt with a title, a description and a cancel button, then maps
 * its outcomes onto IonFingerCallback. Success goes to onSucceeded, an unmatched touch to onFailed
 * and hints to onHelp. Both errors and the cancel button go to onCancel. Every callback runs on
 * the context's main executor. The CancellationSignal comes from the caller, who can use it to
 * stop the prompt.
 */
package cn.com.norronix.zjessc.fingerprintcompat;

import android.content.Context;
import android.content.DialogInterface;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * Fingerprint verification through the framework's BiometricPrompt (Android 9+).
 */
@RequiresApi(28)
public class BiometricPromptApi28 implements IBiometricPromptImpl {

    public Context context;
    public IonFingerCallback callback;

    public BiometricPromptApi28(Context context, IonFingerCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    public void authenticate(@NonNull CancellationSignal cancellationSignal) {
        // The builder requires a negative button, and pressing it reports onCancel, the same as an
        // error.
        BiometricPrompt prompt = new BiometricPrompt.Builder(context)
                .setTitle("指纹验证")
                .setDescription("请验证已有指纹")
                .setNegativeButton("取消", context.getMainExecutor(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callback.onCancel();
                    }
                })
                .build();
        // Errors end the session, so they are reported as onCancel. onAuthenticationFailed only
        // means that one touch did not match while the prompt is still listening.
        prompt.authenticate(cancellationSignal, context.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                callback.onCancel();
            }

            @Override
            public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                // Appending an empty string means a null hint arrives as the text "null" rather
                // than as null.
                callback.onHelp(helpString + "");
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                callback.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                callback.onFailed();
            }
        });
    }
}
