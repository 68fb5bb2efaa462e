/*
 * Tracks the camera device through its open, disconnect and error callbacks, keeping the open
 * device in a field. Every callback releases a one-permit semaphore, which getLock exposes so
 * callers can wait for the open or close to finish.
 */
package com.fennotra.react.android.camcard;

import android.hardware.camera2.CameraDevice;

import androidx.annotation.NonNull;

import java.util.concurrent.Semaphore;

public abstract class CameraStateCallback extends CameraDevice.StateCallback {
    private CameraDevice cameraDevice;
    /**
     * One permit; each callback below releases it.
     */
    private Semaphore cameraOpenCloseLock = new Semaphore(1);

    public abstract void onOpenCompleted();

    @Override
    public void onOpened(@NonNull CameraDevice cameraDevice) {
        System.out.println("State Callback - Camera On Opened");
        cameraOpenCloseLock.release();
        // The device is stored before onOpenCompleted so getCamera returns it inside that hook.
        this.cameraDevice = cameraDevice;
        onOpenCompleted();
    }

    @Override
    public void onDisconnected(@NonNull CameraDevice cameraDevice) {
        System.out.println("State Callback - Camera On Disconnected");
        cameraOpenCloseLock.release();
        // On disconnect or error the device is closed and cleared, so getCamera returns null
        // afterwards.
        cameraDevice.close();
        this.cameraDevice = null;
    }

    @Override
    public void onError(@NonNull CameraDevice cameraDevice, int error) {
        System.out.println("State Callback - Camera On Error");
        System.out.println("Camera State Callback Error: " + error);
        cameraOpenCloseLock.release();
        cameraDevice.close();
        this.cameraDevice = null;
    }

    public CameraDevice getCamera() {
        return this.cameraDevice;
    }

    public Semaphore getLock() {
        return this.cameraOpenCloseLock;
    }
}
