/*
 * Passes the "Data" text of each broadcast this receiver is registered for, unchanged, through the
 * React context it was built with to the JavaScript device event emitter.
 */
package com.fennotra.react.android.camcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fennotra.react.android.StringUtils;

/**
 * Forwards a scanned QR code ("ModuleQRCode" local broadcast, text in extra "Data") to JavaScript
 * as a "ModuleQRCode" event.
 */
public class QRModuleReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = QRModuleReceiver.class.getSimpleName();

    private final ReactApplicationContext reactContext;

    public QRModuleReceiver(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        String data = intent.getStringExtra("Data");
        // Blank or missing text is dropped, and so is any code that arrives while no JavaScript
        // instance is active, since there is no emitter to take it; nothing is kept for later.
        if (!StringUtils.hasText(data) || !reactContext.hasActiveCatalystInstance()) {
            return;
        }
        Log.d(LOG_TAG, "Sending QR Code to React Native.");
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ModuleQRCode", data);
    }
}
