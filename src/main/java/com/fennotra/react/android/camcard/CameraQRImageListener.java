/*
 * Holds the camera id, handler and context for QR frames and computes how far a captured frame
 * must be rotated to appear upright, from the display rotation and the sensor's mounting angle.
 */
package com.fennotra.react.android.camcard;

import android.app.Activity;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.Surface;

public class CameraQRImageListener implements ImageReader.OnImageAvailableListener {

    private static final String LOG_TAG = CameraQRImageListener.class.getCanonicalName();
    /**
     * Maps display rotation to a base angle in degrees, which getRotationCompensation adds to the
     * sensor orientation.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();

    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }

    private Activity activity = null;
    private Context context = null;
    private Handler backgroundHandler = null;
    private QRDetector detector = null;
    private String cameraId = null;
    private boolean isWorking = false;

    public CameraQRImageListener(Activity activity, Context context, Handler backgroundHandler, String cameraId) {
        this.activity = activity;
        this.backgroundHandler = backgroundHandler;
        this.context = context;
        this.cameraId = cameraId;
        System.out.println("QR Camera Id: " + cameraId);
    }

    public void stopHandler() {
        // Removes any queued QRDetector from the background handler.
        backgroundHandler.removeCallbacks(detector);
    }

    /**
     * Throws CameraAccessException when the camera's characteristics cannot be read.
     */
    private int getRotationCompensation(String cameraId, Activity activity, Context context) throws CameraAccessException {

        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int rotationCompensation = ORIENTATIONS.get(rotation);
        CameraCharacteristics cameraCharacteristics = ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).getCameraCharacteristics(cameraId);
        int sensorOrientation = cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);

        // For display rotation 0 (base 90) and a sensor at 90, this gives (90 + 90 + 270) % 360 =
        // 90.
        rotationCompensation = (rotationCompensation + sensorOrientation + 270) % 360;

        // A result that is not a right angle is only logged. The value is returned unchanged.
        switch (rotationCompensation) {
            case 0:
            case 90:
            case 180:
            case 270:
                break;
            default:
                Log.e(LOG_TAG, "Bad rotation value: " + rotationCompensation);
        }
        return rotationCompensation;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {

    }

    private class QRDetector implements Runnable {
        @Override
        public void run() {


        }
    }

}
