/*
 * Handles the still photo taken after a card is detected. The JPEG bytes are run through
 * CamCardRecognizeTask and the listener waits for the result. On success the response is broadcast
 * locally and the activity is closed; on failure a dialog offers to resume the camera through the
 * fragment.
 */
package com.fennotra.react.android.camcard;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.Image;
import android.media.ImageReader;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;

public class CameraStillImageListener implements ImageReader.OnImageAvailableListener {
    private static final String LOG_TAG = CameraStillImageListener.class.getCanonicalName();
    private CamCardCameraFragment fragment;

    public CameraStillImageListener(CamCardCameraFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onImageAvailable(ImageReader reader) {
        Log.d(LOG_TAG, "On Still Image Available");
        Image img = reader.acquireNextImage();
        // Plane bytes are copied out before the image is closed, since the buffer is invalid
        // afterwards.
        byte[] imageBytes = getImageBytes(img);
        img.close();
        CamCardRecognizeTask recognizeTask = new CamCardRecognizeTask(fragment.getLifecycleActivity());
        recognizeTask.execute(imageBytes);
        try {
            // get blocks this listener's thread until recognition finishes; exceptions from the
            // task are caught below and printed.
            CamCardResponse camCardResponse = recognizeTask.get();
            if (camCardResponse != null) {
                // Local broadcast with action "ModuleCamCard" carrying the response under "Data",
                // for a receiver registered in the same app.
                Intent localIntent = new Intent("ModuleCamCard");
                localIntent.putExtra("Data", camCardResponse);
                if (null != fragment && null != fragment.getLifecycleActivity()) {
                    LocalBroadcastManager.getInstance(fragment.getLifecycleActivity()).sendBroadcast(localIntent);
                    fragment.getLifecycleActivity().finish();
                }
            } else if (null != fragment && null != fragment.getLifecycleActivity()) {
                // A null response is treated as a poor-quality photo; "Try Again" resumes the
                // camera through the fragment.
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(fragment.getLifecycleActivity());
                alertBuilder.setMessage("Try to use a background that has a high contrast with the business card")
                        .setTitle("Poor Quality")
                        .setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (null != fragment) {
                                    fragment.resumeCamera();
                                }
                            }
                        });
                AlertDialog alertDialog = alertBuilder.create();
                alertDialog.show();
            }
            System.out.println("Cam Card Response: " + camCardResponse);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Returns the whole first plane, which for an encoded still holds the complete image; a null
     * image yields null.
     */
    private byte[] getImageBytes(Image image) {
        if (image != null) {
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        } else {
            return null;
        }
    }
}
