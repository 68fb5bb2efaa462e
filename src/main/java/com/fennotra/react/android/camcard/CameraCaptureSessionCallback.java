/*
 * Runs the Camera2 focus-and-exposure handshake before a still capture. Both partial and completed
 * capture results are fed into one state machine keyed by currentState. Callers move it out of
 * PREVIEW with setCurrentState, and subclasses act through two hooks: onRunPreCaptureSequence when
 * exposure still needs metering, and onCaptureStillPicture when the shot should be taken.
 */
package com.fennotra.react.android.camcard;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.util.Log;

import androidx.annotation.NonNull;

public abstract class CameraCaptureSessionCallback extends CameraCaptureSession.CaptureCallback {
    /**
     * Only the first three states are public, because callers set only those; the last two are
     * entered by process itself.
     */
    public static final int CAMERA_STATE_PREVIEW = 0;
    public static final int CAMERA_STATE_WAITING_LOCK = 1;
    public static final int CAMERA_STATE_WAITING_PRECAPTURE = 2;
    private static final int CAMERA_STATE_WAITING_NON_PRECAPTURE = 3;
    private static final int CAMERA_STATE_PICTURE_TAKEN = 4;
    private static final String LOG_TAG = CameraCaptureSessionCallback.class.getCanonicalName();
    private int currentState = CAMERA_STATE_PREVIEW;

    @Override
    public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull TotalCaptureResult result) {
        Log.d(LOG_TAG, "Camera Capture Session Callback - On Capture Completed");
        // Partial and completed results go through the same state check, so whichever arrives
        // first can trigger the capture.
        process(result);
    }

    @Override
    public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
        Log.d(LOG_TAG, "Camera Capture Session Callback - On Capture Progressed");
        process(partialResult);
    }

    public abstract void onRunPreCaptureSequence();

    public abstract void onCaptureStillPicture();

    /**
     * The state is a plain field without synchronization, so writes here and reads in process rely
     * on the caller's threading.
     */
    public void setCurrentState(int currentState) {
        this.currentState = currentState;
    }

    /**
     * Entering PICTURE_TAKEN before calling onCaptureStillPicture makes later results fall to
     * default, so the capture hook runs once per sequence.
     */
    private void process(CaptureResult result) {
        switch (currentState) {
            case CAMERA_STATE_WAITING_LOCK: {
                System.out.println("Google Camera - Capture Callback - Waiting Lock");
                Integer afState = result.get(CaptureResult.CONTROL_AF_STATE);
                // No AF state means the device reports no autofocus, so capture starts at once,
                // and only once.
                if (afState == null) {
                    this.currentState = CAMERA_STATE_PICTURE_TAKEN;
                    onCaptureStillPicture();
                } else if ((CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED == afState) ||
                        (CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED == afState)) {
                    // CONTROL_AE_STATE can be null on some devices
                    Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                    // After a focus lock, a non-converged exposure triggers precapture; the state
                    // stays WAITING_LOCK here, so this check repeats on each result until
                    // something moves it.
                    if (aeState != null && aeState != CaptureResult.CONTROL_AE_STATE_CONVERGED) {
                        onRunPreCaptureSequence();
                    } else {
                        this.currentState = CAMERA_STATE_PICTURE_TAKEN;
                        onCaptureStillPicture();
                    }
                }
                break;
            }
            case CAMERA_STATE_WAITING_PRECAPTURE: {
                // CONTROL_AE_STATE can be null on some devices
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Moves on once metering has started, flash is required, or the device reports no
                // exposure state.
                if (aeState == null ||
                        aeState == CaptureResult.CONTROL_AE_STATE_PRECAPTURE ||
                        aeState == CaptureRequest.CONTROL_AE_STATE_FLASH_REQUIRED) {
                    this.currentState = CAMERA_STATE_WAITING_NON_PRECAPTURE;
                }
                break;
            }
            case CAMERA_STATE_WAITING_NON_PRECAPTURE: {
                // CONTROL_AE_STATE can be null on some devices
                Integer aeState = result.get(CaptureResult.CONTROL_AE_STATE);
                // Captures once metering has left the precapture phase; a missing exposure state
                // also captures at once.
                if (aeState == null || aeState != CaptureResult.CONTROL_AE_STATE_PRECAPTURE) {
                    this.currentState = CAMERA_STATE_PICTURE_TAKEN;
                    onCaptureStillPicture();
                }
                break;
            }
            default:
                break;
        }
    }
}
