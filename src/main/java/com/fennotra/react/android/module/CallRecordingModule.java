/*
 * Bridges call-recording features to React Native JavaScript. It reports and stores the recording
 * source kept in shared preferences, uploads a recorded file after getting an authorization for
 * the tracked call, tells whether a call's recording exists, and passes settings toggles through
 * to preferences. A receiver registered on the local broadcast manager in the constructor turns
 * local "recording completed" broadcasts into a "LocalRecordingCompleted" JavaScript event; it is
 * unregistered when the catalyst instance is destroyed. getRecording prefers a local file found by
 * source id and falls back to the remote blob URL. upload and getRecording both take recording
 * lengths in seconds from getDurationForRecording.
 */
package com.fennotra.react.android.module;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.fennotra.react.android.StandaloneSharedPreferences;
import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.standalone.AzureStorageManager;
import com.fennotra.react.android.standalone.CallClient;
import com.fennotra.react.android.standalone.StandaloneCallUtil;
import com.fennotra.react.android.standalone.recording.CallRecordPlayer;

import java.io.File;

public class CallRecordingModule extends ReactContextBaseJavaModule {

    private static final String LOG_TAG = "CallRecordingModule";
    private static final String REACT_MODULE_NAME = "CallRecordingModule";

    /**
     * Public so the code that sends the broadcast can use the same action. The filter built in the
     * constructor matches only this string.
     */
    public static final String ACTION_LOCAL_RECORDING_COMPLETED = "StandaloneLocalRecordingCompleted";

    /**
     * Created once per module instance; the same object must be handed to unregisterReceiver in
     * onCatalystInstanceDestroy, or the unregister call does not match the registration.
     */
    public CallRecordingBroadcastReceiver receiver = null;

    /**
     * Kept so the inner receiver class can reach the JavaScript event emitter.
     */
    private ReactApplicationContext reactContext = null;

    public CallRecordingModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;

        this.receiver = new CallRecordingBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_LOCAL_RECORDING_COMPLETED);
        // Registering here means completion broadcasts reach JavaScript from the moment the module
        // is built, without any call from JavaScript first.
        LocalBroadcastManager.getInstance(reactContext).registerReceiver(receiver, filter);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        // A reload creates a new module with a new receiver: this one goes with its instance.
        LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(receiver);
    }

    @ReactMethod
    public void play(String filePath) {
        Log.d(LOG_TAG, "Play Native: " + filePath);
        // The path is handed to the player as given, with no check that the file exists.
        CallRecordPlayer player = new CallRecordPlayer(getReactApplicationContext());
        player.play(filePath);
    }

    @ReactMethod
    public void getCallRecordingSource(Promise promise) {

        // Nothing can be resolved without a promise, so the call returns quietly.
        if (promise == null) {
            return;
        }

        // This is the value written by updateCallRecordingSource.
        int source = StandaloneSharedPreferences.getCallRecordingSource(getReactApplicationContext());
        Log.d(LOG_TAG, "Get Call Recording Source: " + source);

        // These labels must stay in step with the ones offered by getCallRecordingSources for the
        // same sources.
        switch (source) {
            case MediaRecorder.AudioSource.DEFAULT:
                // Each case resolves a map built by createRecordingSource. For example, a stored
                // MIC value gives {value: MIC, label: "Microphone"}.
                promise.resolve(createRecordingSource("Default", source));
                break;
            case MediaRecorder.AudioSource.MIC:
                promise.resolve(createRecordingSource("Microphone", source));
                break;
            case MediaRecorder.AudioSource.VOICE_CALL:
                promise.resolve(createRecordingSource("Voice Call", source));
                break;
            case MediaRecorder.AudioSource.CAMCORDER:
                promise.resolve(createRecordingSource("Cam Corder", source));
                break;
            case MediaRecorder.AudioSource.VOICE_RECOGNITION:
                promise.resolve(createRecordingSource("Voice Recognition", source));
                break;
            case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
                promise.resolve(createRecordingSource("Voice Communication", source));
                break;
            case MediaRecorder.AudioSource.UNPROCESSED:
                promise.resolve(createRecordingSource("Unprocessed", source));
                break;
            case MediaRecorder.AudioSource.VOICE_PERFORMANCE:
                promise.resolve(createRecordingSource("Voice Performance", source));
                break;
        }
    }

    /**
     * Order of pushes is the order the user sees. "Voice Performance" is offered only on Android
     * 10 (Q) and later. CAMCORDER and UNPROCESSED are never offered, though getCallRecordingSource
     * can still label them.
     */
    @ReactMethod
    public void getCallRecordingSources(Promise promise) {

        if (promise == null) {
            return;
        }

        // JavaScript gets an array of {value, label} maps, each built by createRecordingSource.
        WritableArray list = Arguments.createArray();
        list.pushMap(createRecordingSource("Default", MediaRecorder.AudioSource.DEFAULT));
        list.pushMap(createRecordingSource("Microphone  (turns speaker on)", MediaRecorder.AudioSource.MIC));
        list.pushMap(createRecordingSource("Voice Call", MediaRecorder.AudioSource.VOICE_CALL));
        list.pushMap(createRecordingSource("Voice Communication", MediaRecorder.AudioSource.VOICE_COMMUNICATION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            list.pushMap(createRecordingSource("Voice Performance", MediaRecorder.AudioSource.VOICE_PERFORMANCE));
        }
        list.pushMap(createRecordingSource("Voice Recognition", MediaRecorder.AudioSource.VOICE_RECOGNITION));
        promise.resolve(list);
    }

    @ReactMethod
    public void updateCallRecordingSource(String callerId, int source, Promise promise) {

        Log.d(LOG_TAG, "Update Call Recording Source: " + callerId);
        Log.d(LOG_TAG, "Update Call Recording Source: " + source);

        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        // Puts the chosen source next to the device maker and model in the Crashlytics log, so
        // later crash reports show which source was used on which hardware.
        String message = "Voice Recording: " + source + " for " + manufacturer + " and " + model;
        FirebaseCrashlytics.getInstance().log(message);

        StandaloneSharedPreferences.setCallRecordingSource(getReactApplicationContext(), source);
        StandaloneSharedPreferences.setCallRecordingError(getReactApplicationContext(), false);

        // There is no failure path here: the promise always resolves true.
        promise.resolve(true);
    }

    /**
     * Builds the map shape shared by getCallRecordingSource and getCallRecordingSources: an int
     * "value" holding the MediaRecorder.AudioSource constant and a string "label".
     */
    private WritableMap createRecordingSource(String label, int value) {
        WritableMap map = Arguments.createMap();
        map.putInt("value", value);
        map.putString("label", label);
        return map;
    }

    @ReactMethod
    public void upload(String callId, String filePath, Promise promise) {

        if (promise == null) {
            return;
        }

        if (!StringUtils.hasText(callId) || !StringUtils.hasText(filePath)) {
            Toast.makeText(getReactApplicationContext(), "Upload Failed", Toast.LENGTH_LONG).show();
            promise.resolve(false);
            return;
        }

        Log.d(LOG_TAG, "Upload Record: " + callId);
        Log.d(LOG_TAG, "Upload Record: " + filePath);

        CallClient.StandaloneTrackedCallResponse trackedCallResponse = StandaloneCallUtil.getTrackedCall(getReactApplicationContext(), callId);
        if (trackedCallResponse == null) {
            Toast.makeText(getReactApplicationContext(), "Upload Failed", Toast.LENGTH_LONG).show();
            promise.resolve(false);
            return;
        }

        // ANDROID_ID is sent as the device id. The annotation only silences the lint warning about
        // hardware identifiers.
        @SuppressLint("HardwareIds") String deviceId = Settings.Secure.getString(getReactApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        String sourceId = trackedCallResponse.getSourceId();
        String phoneNumber = trackedCallResponse.getNumber();

        // Duration is in seconds and is 0 when the file can't be read as media. The authorization
        // request is still made in that case.
        int duration = getDurationForRecording(filePath);
        CallClient.StandaloneCallRecordingAuthorizationResponse authorizationResponse = StandaloneCallUtil.getRecordingAuthorization(getReactApplicationContext(), callId, sourceId, phoneNumber, filePath, duration, deviceId);

        if (authorizationResponse == null || !authorizationResponse.isSuccess()) {
            Toast.makeText(getReactApplicationContext(), "Upload Failed", Toast.LENGTH_LONG).show();
            promise.resolve(false);
            return;
        }

        // Only the token and blob URL are used for the upload; the recording id is just logged.
        String authorizationToken = authorizationResponse.getToken();
        String blobUrl = authorizationResponse.getBlobUrl();
        String authorizationId = authorizationResponse.getRecordingId();

        Log.d(LOG_TAG, "Authorization Blob Url:" + blobUrl);
        Log.d(LOG_TAG, "Authorization Recording Id" + authorizationId);

        boolean success = AzureStorageManager.upload(authorizationToken, blobUrl, filePath);
        if (!success) {
            Log.d(LOG_TAG, "Terminate Call Upload. Upload Failed for Call: " + filePath);
            Toast.makeText(getReactApplicationContext(), "Upload Failed", Toast.LENGTH_LONG).show();
            promise.resolve(false);
            return;
        }

        promise.resolve(true);
    }

    @ReactMethod
    public void isUploaded(String callId, Promise promise) {

        if (promise == null) {
            return;
        }

        if (!StringUtils.hasText(callId)) {
            promise.resolve(true);
            return;
        }

        CallClient.StandaloneCallRecording callRecording = StandaloneCallUtil.getCallRecording(getReactApplicationContext(), callId);
        if (callRecording != null) {
            Log.d(LOG_TAG, "Is Uploaded: " + callRecording.toString());
            promise.resolve(true);
            return;
        }

        promise.resolve(false);
    }

    @ReactMethod
    public void isAccessibilityServiceEnabled(Promise promise) {

        if (promise == null) {
            return;
        }

        boolean isEnabled = StandaloneCallUtil.isAccessibilityServiceEnabled(getReactApplicationContext());
        promise.resolve(isEnabled);
    }

    @ReactMethod
    public void checkIfRecordingHasError(Promise promise) {

        if (promise == null) {
            return;
        }

        boolean hasError = StandaloneSharedPreferences.recordingHasError(getReactApplicationContext());
        promise.resolve(hasError);
    }

    @ReactMethod
    public void openAccessibilitySettings() {
        Context ctx = getReactApplicationContext();
        Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
        // Starting an activity from the application context rather than from an activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    @ReactMethod
    public void isAutomaticRecording(Promise promise) {

        if (promise == null) {
            return;
        }

        boolean automatic = StandaloneSharedPreferences.isCallRecordingAutomatic(getReactApplicationContext());
        promise.resolve(automatic);
    }

    @ReactMethod
    public void toggleAutomaticRecording(boolean callRecordingAutomatic) {
        // Writes the flag that isAutomaticRecording later reads. It returns nothing to JavaScript.
        StandaloneSharedPreferences.updateCallRecordingAutomatic(getReactApplicationContext(), callRecordingAutomatic);
    }

    @ReactMethod
    public void toggleOrgSettingForManualStop(boolean canStopCall) {
        StandaloneSharedPreferences.updateOrgSettingForManualStop(getReactApplicationContext(), canStopCall);
    }

    @ReactMethod
    public void getRecording(String callId, String sourceId, final Promise promise) {

        if (promise == null) {
            return;
        }

        if (StringUtils.hasText(sourceId)) {

            String path = getLocalRecording(sourceId);
            if (path != null) {

                Log.d(LOG_TAG, "Found Local Recording: " + path);

                WritableMap map = Arguments.createMap();
                map.putString("url", path);
                map.putInt("length", getDurationForRecording(path));
                map.putString("recordingId", sourceId);
                promise.resolve(map);
                return;
            }
        }

        CallClient.StandaloneCallRecording callRecording = StandaloneCallUtil.getCallRecording(getReactApplicationContext(), callId);
        if (callRecording == null) {
            promise.resolve(null);
            return;
        }

        // The token is appended after "?" as the whole query string of the returned url.
        String url = callRecording.getBlobUrl() + "?" + callRecording.getToken();

        WritableMap map = Arguments.createMap();
        map.putString("url", url);
        // Unlike the local branch, this length is read from the recording record rather than
        // measured from a file.
        map.putInt("length", callRecording.getRecordingSize());
        map.putString("recordingId", callRecording.getRecordingId());

        promise.resolve(map);
    }

    /**
     * Returns null when there is no id, no stored path for it, or the stored file no longer
     * exists. In each of these cases getRecording falls through to the server lookup.
     */
    private String getLocalRecording(String recordingId) {

        if (!StringUtils.hasText(recordingId)) {
            return null;
        }

        Log.d(LOG_TAG, "Get Local Recording: " + recordingId);

        String localRecording = StandaloneSharedPreferences.getLocalRecordingBySource(getReactApplicationContext(), recordingId);
        if (!StringUtils.hasText(localRecording)) {
            return null;
        }

        Log.d(LOG_TAG, "Found Local Recording by Source: " + localRecording);

        File file = new File(localRecording);
        return file.exists() ? localRecording : null;
    }

    /**
     * Converts the metadata duration from milliseconds to whole seconds by integer division, e.g.
     * "125400" gives 125. Missing files, files not readable as media, empty metadata and
     * unparsable values all give 0. The retriever is released on every path.
     */
    private int getDurationForRecording(String recordingPath) {

        if (!StringUtils.hasText(recordingPath)) {
            return 0;
        }

        File file = new File(recordingPath);
        if (!file.exists()) {
            return 0;
        }

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Throws on a file that is not readable as media
            retriever.setDataSource(recordingPath);

            String durationString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if (!StringUtils.hasText(durationString)) {
                return 0;
            }

            int duration = Integer.parseInt(durationString);
            return duration / 1000; // Milliseconds to Seconds
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            return 0;
        } finally {
            // release itself can throw. Catching it here stops an exception from the finally block
            // from replacing the value the method already returned.
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(LOG_TAG, e.getMessage(), e);
            }
        }
    }

    @NonNull
    @Override
    public String getName() {
        return REACT_MODULE_NAME;
    }

    /**
     * An inner (non-static) class so it can use the module's reactContext to emit events.
     */
    private class CallRecordingBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (context == null || intent == null) {
                return;
            }

            String action = intent.getAction();
            if (!StringUtils.hasText(action)) {
                return;
            }

            // The comparison ignores case, but the registered filter has already limited
            // deliveries to this action.
            if (ACTION_LOCAL_RECORDING_COMPLETED.equalsIgnoreCase(action)) {

                // The sender must put the call id under the extra key "CallId". Broadcasts without
                // it are dropped.
                String callId = intent.getStringExtra("CallId");
                if (!StringUtils.hasText(callId)) {
                    return;
                }

                Log.d(LOG_TAG, "Notify Tracked Call for Local Recording: " + callId);
                // JavaScript listeners subscribe to "LocalRecordingCompleted" and receive the call
                // id string as the payload.
                reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("LocalRecordingCompleted", callId);
            }
        }
    }
}
