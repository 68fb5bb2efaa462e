package com.fennotra.react.android.camcard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;

/**
 * Forwards a card recognised by the camera screen ("ModuleCamCard" local broadcast, extra "Data")
 * to JavaScript as a "ModuleCamCard" event carrying CamCardResponseHandler's fields.
 */
public class CamCardModuleReceiver extends BroadcastReceiver {

    private static final String LOG_TAG = CamCardModuleReceiver.class.getSimpleName();

    private final ReactApplicationContext reactContext;

    public CamCardModuleReceiver(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null || !(intent.getSerializableExtra("Data") instanceof CamCardResponse)) {
            return;
        }
        CamCardResponse response = (CamCardResponse) intent.getSerializableExtra("Data");
        WritableArray fields = CamCardResponseHandler.handleCamCardResult(context, response.getContactInfo());
        // Events are dropped while no JavaScript instance runs.
        if (fields == null || !reactContext.hasActiveCatalystInstance()) {
            return;
        }
        Log.d(LOG_TAG, "Sending Business Card to React Native.");
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("ModuleCamCard", fields);
    }
}
