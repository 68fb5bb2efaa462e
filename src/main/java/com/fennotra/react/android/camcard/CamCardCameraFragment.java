/*
 * Runs a camera2 pipeline for the first back-facing camera, with every camera callback and image
 * listener posted to one background HandlerThread that lives from onResume to onPause. Opening is
 * asynchronous: once the surface exists, openCamera sets up the two ImageReaders and opens the
 * device, and the open callback builds the capture session. The preview request feeds both the
 * screen and the small preview reader. A detected card then runs lockFocus, precapture and
 * captureStillPicture in that order, driven by the capture callback's state. The session, the
 * reused preview request and the capture callback are shared by all of these steps, and
 * resumeCamera and onPause rely on them.
 */
package com.fennotra.react.android.camcard;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

/**
 * The business-card camera screen: a camera2 preview whose frames go to CameraPreviewImageListener
 * for edge detection. Once the card lies still, focus is locked (CameraCaptureSessionCallback) and a
 * still picture goes to CameraStillImageListener for recognition.
 */
public class CamCardCameraFragment extends Fragment {

    private static final String LOG_TAG = CamCardCameraFragment.class.getSimpleName();
    // Edge detection works on small frames; larger ones only cost time
    private static final int PREVIEW_FRAME_WIDTH = 640;
    /**
     * This size is used three times: for the preview reader, for the texture's buffer and, turned,
     * for the view's aspect ratio.
     */
    private static final int PREVIEW_FRAME_HEIGHT = 480;

    private AutoFitTextureView textureView;
    private CornerView cornerView;
    /**
     * All camera work is posted to this thread's handler. Both fields are null while the fragment
     * is paused.
     */
    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    private ImageReader previewReader;
    private ImageReader stillReader;
    private CameraStateCallback stateCallback;
    /**
     * Set only once the session is configured, and null again after closeCamera; resumeCamera
     * checks it before doing anything.
     */
    private CameraCaptureSession session;
    /**
     * The one preview builder is reused for the focus and precapture triggers, so a trigger set on
     * it stays in every later build until it is reset.
     */
    private CaptureRequest.Builder previewRequest;
    private CameraCaptureSessionCallback captureCallback;
    private CameraPreviewImageListener previewListener;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        textureView = new AutoFitTextureView(inflater.getContext());
        cornerView = new CornerView(inflater.getContext());
        layout.addView(textureView);
        layout.addView(cornerView);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume needs a new thread, because onPause quits the old one.
        backgroundThread = new HandlerThread("CamCardCamera");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
        // When the surface already exists, the listener below would never fire, so the camera is
        // opened right away.
        if (textureView.isAvailable()) {
            openCamera();
        } else {
            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                @Override
                public void onSurfaceTextureAvailable(@NonNull SurfaceTexture texture, int width, int height) {
                    openCamera();
                }

                @Override
                public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture texture, int width, int height) {
                }

                @Override
                public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture texture) {
                    // Returning true lets the TextureView release the SurfaceTexture itself.
                    return true;
                }

                @Override
                public void onSurfaceTextureUpdated(@NonNull SurfaceTexture texture) {
                }
            });
        }
    }

    @Override
    public void onPause() {
        // The camera is closed before the thread quits, since its callbacks post to this handler;
        // quitSafely still runs messages that are already due.
        closeCamera();
        backgroundThread.quitSafely();
        backgroundThread = null;
        backgroundHandler = null;
        super.onPause();
    }

    public Activity getLifecycleActivity() {
        return getActivity();
    }

    /**
     * Back to the live preview after a failed recognition: focus unlocked and edge detection anew.
     */
    public void resumeCamera() {
        // Nothing can be resumed before a session is configured, for example when recognition
        // fails before the camera opened.
        if (session == null || previewRequest == null) {
            return;
        }
        // Replaces the preview listener, stopping the old one, so edge detection starts from
        // scratch.
        startEdgeDetection();
        try {
            // A single capture with CANCEL releases the focus lock from lockFocus. The trigger is
            // then set back to IDLE so the repeating request does not cancel on every frame.
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            session.capture(previewRequest.build(), captureCallback, backgroundHandler);
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // The state is set before the repeating request starts, so its results are read as
            // preview frames.
            captureCallback.setCurrentState(CameraCaptureSessionCallback.CAMERA_STATE_PREVIEW);
            session.setRepeatingRequest(previewRequest.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private void openCamera() {
        Activity activity = getActivity();
        // Without a live activity or the camera permission, nothing is opened and no preview
        // appears.
        if (activity == null || ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        try {
            String cameraId = null;
            // The first back-facing lens found is used; a device without one gets no preview at
            // all.
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_BACK) {
                    cameraId = id;
                    break;
                }
            }
            if (cameraId == null) {
                return;
            }
            StreamConfigurationMap map = manager.getCameraCharacteristics(cameraId).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // Picks the largest JPEG size by pixel area, computed as a long. For example,
            // 4032x3024 (12192768 px) wins over 3840x2160 (8294400 px).
            Size largest = Collections.max(Arrays.asList(map.getOutputSizes(ImageFormat.JPEG)),
                    Comparator.comparingLong(size -> (long) size.getWidth() * size.getHeight()));
            // The sensor is landscape and the screen portrait, so the preview's ratio is turned.
            textureView.setAspectRatio(PREVIEW_FRAME_HEIGHT, PREVIEW_FRAME_WIDTH);

            // Each reader allows two images at once, so a new frame can arrive while one is still
            // being read.
            stillReader = ImageReader.newInstance(largest.getWidth(), largest.getHeight(), ImageFormat.JPEG, 2);
            stillReader.setOnImageAvailableListener(new CameraStillImageListener(this), backgroundHandler);
            previewReader = ImageReader.newInstance(PREVIEW_FRAME_WIDTH, PREVIEW_FRAME_HEIGHT, ImageFormat.YUV_420_888, 2);
            // Needs previewReader to exist, so it comes after the reader is created; frames are
            // then handled from the first one on.
            startEdgeDetection();

            stateCallback = new CameraStateCallback() {
                @Override
                public void onOpenCompleted() {
                    createPreviewSession();
                }
            };
            // The callback's semaphore must be taken within 2.5 seconds before opening. The
            // RuntimeException thrown otherwise is not among the exceptions caught below.
            if (!stateCallback.getLock().tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                throw new RuntimeException("Time out waiting to lock camera opening.");
            }
            // Returns at once; the onOpenCompleted override above then builds the session on the
            // background thread.
            manager.openCamera(cameraId, stateCallback, backgroundHandler);
        } catch (CameraAccessException | SecurityException | InterruptedException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private void startEdgeDetection() {
        // Only one preview listener processes frames at a time.
        if (previewListener != null) {
            previewListener.stopProcessing();
        }
        previewListener = new CameraPreviewImageListener(getActivity(), backgroundHandler, cornerView) {
            @Override
            public void cardDetected() {
                // A detected card starts the focus lock. From there the capture callback calls
                // runPreCaptureSequence and captureStillPicture through the overrides below.
                lockFocus();
            }
        };
        previewReader.setOnImageAvailableListener(previewListener, backgroundHandler);
    }

    private void createPreviewSession() {
        // Null when the camera is not open, and then no session is built.
        CameraDevice camera = stateCallback.getCamera();
        if (camera == null) {
            return;
        }
        try {
            SurfaceTexture texture = textureView.getSurfaceTexture();
            // The texture buffer matches the 640x480 frames, so the screen and edge-detection
            // streams share one size.
            texture.setDefaultBufferSize(PREVIEW_FRAME_WIDTH, PREVIEW_FRAME_HEIGHT);
            Surface surface = new Surface(texture);
            previewRequest = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            previewRequest.addTarget(surface);
            // Both targets receive every preview frame, so what is on screen is also what edge
            // detection sees.
            previewRequest.addTarget(previewReader.getSurface());
            captureCallback = new CameraCaptureSessionCallback() {
                @Override
                public void onRunPreCaptureSequence() {
                    runPreCaptureSequence();
                }

                @Override
                public void onCaptureStillPicture() {
                    captureStillPicture();
                }
            };
            // A request can only target surfaces the session was created with. The still reader is
            // therefore listed here even though the preview request does not use it.
            camera.createCaptureSession(Arrays.asList(surface, previewReader.getSurface(), stillReader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(@NonNull CameraCaptureSession configured) {
                            session = configured;
                            // Continuous-picture autofocus keeps the preview sharp until a trigger
                            // locks it.
                            previewRequest.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                            try {
                                // Repeats until it is replaced, or until captureStillPicture stops
                                // it.
                                session.setRepeatingRequest(previewRequest.build(), captureCallback, backgroundHandler);
                            } catch (CameraAccessException ex) {
                                Log.e(LOG_TAG, ex.getMessage(), ex);
                            }
                        }

                        @Override
                        public void onConfigureFailed(@NonNull CameraCaptureSession failed) {
                            Log.e(LOG_TAG, "Camera Preview Session Failed.");
                        }
                    }, backgroundHandler);
        } catch (CameraAccessException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private void lockFocus() {
        try {
            previewRequest.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            // The state is set before the capture, so the results that follow are read as waiting
            // for the lock.
            captureCallback.setCurrentState(CameraCaptureSessionCallback.CAMERA_STATE_WAITING_LOCK);
            // A one-off capture carries the START trigger while the repeating preview keeps
            // running.
            session.capture(previewRequest.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private void runPreCaptureSequence() {
        try {
            // Starts auto-exposure metering so the still picture is taken with settled exposure.
            previewRequest.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            captureCallback.setCurrentState(CameraCaptureSessionCallback.CAMERA_STATE_WAITING_PRECAPTURE);
            session.capture(previewRequest.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private void captureStillPicture() {
        CameraDevice camera = stateCallback.getCamera();
        if (camera == null) {
            return;
        }
        try {
            CaptureRequest.Builder still = camera.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            // Only the still reader is targeted, so the JPEG reaches CameraStillImageListener and
            // not the preview stream.
            still.addTarget(stillReader.getSurface());
            still.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
            // Stops preview frames, so edge detection gets nothing during the still capture;
            // resumeCamera starts them again.
            session.stopRepeating();
            // No capture callback is needed, because the result arrives through the still reader's
            // listener.
            session.capture(still.build(), null, backgroundHandler);
        } catch (CameraAccessException ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
        }
    }

    private void closeCamera() {
        // The listener is stopped first, before its reader is closed underneath it.
        if (previewListener != null) {
            previewListener.stopProcessing();
        }
        if (session != null) {
            session.close();
            session = null;
        }
        if (stateCallback != null && stateCallback.getCamera() != null) {
            // Only the device is closed here; stateCallback is replaced on the next openCamera.
            stateCallback.getCamera().close();
        }
        if (previewReader != null) {
            previewReader.close();
            // The readers are nulled so the next openCamera creates fresh ones.
            previewReader = null;
        }
        if (stillReader != null) {
            stillReader.close();
            stillReader = null;
        }
    }
}
