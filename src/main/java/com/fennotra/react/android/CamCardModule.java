/*
 * Exposes one React Native method, bcr, that recognizes a business card from a base64 image in two
 * asynchronous stages. CamCardSetup first initializes the engine against the current Activity,
 * then CamCardRecognize runs recognition and converts the result. Every path in this file resolves
 * the promise with a map holding a "data" array and an "error" entry, and none of them rejects it.
 * The constructor also registers the card and QR receivers on the local broadcast bus, and
 * onCatalystInstanceDestroy unregisters those same instances.
 */
package com.fennotra.react.android;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.intsig.sdk.ContactInfo;
import com.fennotra.react.android.camcard.CamCardModuleReceiver;
import com.fennotra.react.android.camcard.CamCardResponseHandler;
import com.fennotra.react.android.camcard.QRModuleReceiver;

import java.util.Collections;
import java.util.Map;

public class CamCardModule extends ReactContextBaseJavaModule {

  private static final String LOG_TAG = CamCardModule.class.getCanonicalName();
  private static final String REACT_MODULE_NAME = "CamCardModule";

  private final CamCardModuleReceiver receiver;
  private final QRModuleReceiver qrReceiver;

  public CamCardModule(final ReactApplicationContext reactContext) {
    super(reactContext);

    // Only intents sent through LocalBroadcastManager with the exact actions "ModuleCamCard" or
    // "ModuleQRCode" reach these receivers.
    receiver = new CamCardModuleReceiver(reactContext);
    qrReceiver = new QRModuleReceiver(reactContext);
    final LocalBroadcastManager localBc = LocalBroadcastManager.getInstance(reactContext);
    localBc.registerReceiver(receiver, new IntentFilter("ModuleCamCard"));
    localBc.registerReceiver(qrReceiver, new IntentFilter("ModuleQRCode"));
  }

  @Override
  public void onCatalystInstanceDestroy() {
    // A reload creates a new module with new receivers: these go with their instance.
    final LocalBroadcastManager localBc = LocalBroadcastManager.getInstance(getReactApplicationContext());
    localBc.unregisterReceiver(receiver);
    localBc.unregisterReceiver(qrReceiver);
  }

  @Override
  public Map<String, Object> getConstants() {
    // Exports no constants to JavaScript.
    return Collections.emptyMap();
  }

  @ReactMethod
  public void bcr(final String imageBase64, final Promise promise) {

    // Initialization runs against the current Activity. With none in the foreground, no work is
    // started and the promise resolves with an error.
    final Activity activity = this.getCurrentActivity();
    if (activity == null) {
      final WritableMap result = Arguments.createMap();
      result.putArray("data", Arguments.createArray());
      result.putString("error", "No Activity to Recognize Business Card.");
      promise.resolve(result);
      return;
    }

    // The Activity is handed on to both tasks, and the promise travels with it, to be settled by
    // whichever stage ends the run.
    final CamCardSetup setup = new CamCardSetup(activity, promise, imageBase64);
    setup.execute();
  }

  @NonNull
  @Override
  public String getName() {
    return REACT_MODULE_NAME;
  }

  /**
   * First stage: when initialization reports its outcome, it either starts recognition with the
   * stored base64 string or resolves with an empty data array and an initialization error.
   */
  private static class CamCardSetup extends CamCardInitializeTask {

    private final Context context;
    private final Promise promise;
    private final String encoded;

    public CamCardSetup(final Context context, final Promise promise, final String encoded) {
      super(context);

      this.context = context;
      this.promise = promise;
      this.encoded = encoded;
    }

    @Override
    public void initializationCompleted(final boolean success) {

      if (success) {
        new CamCardRecognize(this.context, this.promise).execute(this.encoded);
      } else {
        final WritableArray emptyArray = Arguments.createArray();
        final WritableMap result = Arguments.createMap();
        result.putArray("data", emptyArray);
        result.putString("error", "Failed to Initialize Business Card Engine.");
        this.promise.resolve(result);
      }
    }
  }

  /**
   * Second stage: turns the engine's ContactInfo into the field array built by
   * CamCardResponseHandler. A null result is reported as a poor-quality image, again with an empty
   * data array.
   */
  private static class CamCardRecognize extends CamCardProcessTask {

    private final Context context;
    private final Promise promise;

    public CamCardRecognize(final Context context, final Promise promise) {
      this.context = context;
      this.promise = promise;
    }

    @Override
    public void resultsCompleted(final ContactInfo info) {

      Log.d(LOG_TAG, "Cam Card Results Completed");

      if (info != null) {
        final WritableArray data = CamCardResponseHandler.handleCamCardResult(context, info);
        final WritableMap result = Arguments.createMap();
        result.putArray("data", data);
        // error is written as an explicit null so JavaScript sees the key on success as well as on
        // failure.
        result.putString("error", null);
        this.promise.resolve(result);
      } else {
        final WritableArray emptyArray = Arguments.createArray();
        final WritableMap result = Arguments.createMap();
        result.putArray("data", emptyArray);
        result.putString("error", "Poor Quality. Try to take another photo.");
        this.promise.resolve(result);
      }
    }
  }
}
