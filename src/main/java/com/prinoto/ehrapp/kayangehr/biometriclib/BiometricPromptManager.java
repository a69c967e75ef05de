/*
 * Wraps the platform fingerprint service so a screen can ask whether fingerprint login is
 * possible, then run one authentication behind a modal dialog offering password or cancel. The
 * dialog buttons and the sensor callbacks all race through end. end lets the first one through,
 * cancels the sensor and silences the rest through mDone. authenticate resets mDone, so an
 * instance can run again once a session is over.
 */
package com.prinoto.ehrapp.kayangehr.biometriclib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import com.prinoto.ehrapp.kayangehr.R;

/**
 * 指纹识别: the device's FingerprintManager, with a dialog while it listens. Only the first
 * outcome reaches the callback.
 */
public class BiometricPromptManager {

    private Activity mActivity;
    private FingerprintManager mFingerprintManager;
    /**
     * Set by the first outcome of the current session; read and written by both dialog listeners
     * and the sensor callback.
     */
    private boolean mDone;

    public interface OnBiometricIdentifyCallback {
        void onUsePassword();

        void onSucceeded();

        void onFailed();

        void onError(int code, String reason);

        void onCancel();
    }

    public static BiometricPromptManager from(Activity activity) {
        return new BiometricPromptManager(activity);
    }

    private BiometricPromptManager(Activity activity) {
        mActivity = activity;
        // null on a device without a fingerprint service
        mFingerprintManager = (FingerprintManager) activity.getSystemService(Context.FINGERPRINT_SERVICE);
    }

    /**
     * Callers check this before authenticate, which calls mFingerprintManager without testing it
     * for null.
     */
    public boolean isBiometricPromptEnable() {
        return mFingerprintManager != null && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void authenticate(final OnBiometricIdentifyCallback callback) {
        mDone = false;
        final CancellationSignal cancellationSignal = new CancellationSignal();
        // Not cancelable, so back or an outside tap cannot close the dialog without an outcome;
        // only the two buttons or a sensor result end it.
        final AlertDialog dialog = new AlertDialog.Builder(mActivity)
                .setTitle(R.string.fingerprint_title)
                .setMessage(R.string.fingerprint_touch)
                .setCancelable(false)
                .setPositiveButton(R.string.usepassword, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (end(cancellationSignal)) callback.onUsePassword();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (end(cancellationSignal)) callback.onCancel();
                    }
                })
                .show();
        // With no crypto object, a match only shows that an enrolled finger touched the sensor.
        mFingerprintManager.authenticate(null, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                dialog.dismiss();
                if (end(cancellationSignal)) callback.onSucceeded();
            }

            @Override
            public void onAuthenticationFailed() {
                dialog.dismiss();
                // A single unrecognised finger already ends the session here, so the user gets no
                // second try within it.
                if (end(cancellationSignal)) callback.onFailed();
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                dialog.dismiss();
                if (end(cancellationSignal)) callback.onError(errorCode, String.valueOf(errString));
            }
        }, null);
    }

    /**
     * Returns true once per session. Cancelling the signal stops the sensor listening, and any
     * callback that still arrives afterwards finds mDone set and is dropped.
     */
    private boolean end(CancellationSignal cancellationSignal) {
        if (mDone) {
            return false;
        }
        mDone = true;
        cancellationSignal.cancel();
        return true;
    }
}
