/*
 * Holds device-level settings in two plain private preferences files. One holds the trackable
 * account id set and its initialized flag; the other holds call recording options and a map from a
 * recording source string to a local file path. Account tracking allows every non-blank id until
 * the first updateTrackedSim, then only ids in the stored set. The recording methods are
 * independent getter and setter pairs that open the file on every call, write with apply, and fall
 * back to false or the voice-recognition audio source when nothing is stored.
 */
package com.fennotra.react.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class StandaloneSharedPreferences {

    private static final String LOG_TAG = StandaloneSharedPreferences.class.getSimpleName();

    private static final String PREFERENCES_NAME_SIM = "StandaloneSim";
    private static final String PREFERENCES_KEY_SIM = "StandaloneSimCards";
    private static final String PREFERENCES_KEY_SIM_INITIALIZED = "StandaloneSimCardsInitialized";

    /**
     * Besides the four fixed keys, this file stores one entry per source string given to
     * setCallRecordingLocalRecord, so source strings share a key space with those settings.
     */
    private static final String PREFERENCES_NAME_CALL_RECORDING = "StandaloneCallRecording";
    private static final String PREFERENCES_KEY_CALL_RECORDING_CAN_STOP = "StandaloneCallRecordingCanStop";
    private static final String PREFERENCES_KEY_CALL_RECORDING_AUTOMATIC = "StandaloneCallRecordingAutomatic";
    private static final String PREFERENCES_KEY_CALL_RECORDING_ERROR = "StandaloneCallRecordingError";
    private static final String PREFERENCES_KEY_CALL_SOURCE = "StandaloneCallRecordingSource";

    /**
     * Looks up the path saved under this exact source string. Returns null for a blank source, a
     * null context or when nothing was saved.
     */
    public static String getLocalRecordingBySource(@NonNull Context context, String source) {
        if(context == null || !StringUtils.hasText(source)) return null;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return null;

        return sharedPreferences.getString(source,null);
    }

    /**
     * Stores path under the key source, replacing any earlier path for the same source. A blank
     * source or path returns false without writing, and true only means apply queued the write.
     */
    public static boolean setCallRecordingLocalRecord(@NonNull Context context, @NonNull String source, @NonNull String path) {
        if(context == null || !StringUtils.hasText(source) || !StringUtils.hasText(path)) return false;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return false;

        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        preferencesEditor.putString(source, path);
        preferencesEditor.apply();
        return true;
    }

    /**
     * Returns the stored MediaRecorder.AudioSource int, or VOICE_RECOGNITION when none has been
     * saved or context is null.
     */
    public static int getCallRecordingSource(@NonNull Context context) {
        if(context == null) return MediaRecorder.AudioSource.VOICE_RECOGNITION;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return MediaRecorder.AudioSource.VOICE_RECOGNITION;

        return sharedPreferences.getInt(PREFERENCES_KEY_CALL_SOURCE, MediaRecorder.AudioSource.VOICE_RECOGNITION);
    }

    /**
     * Stores the int as given, with no range check. getCallRecordingSource returns it unchanged.
     */
    public static void setCallRecordingSource(@NonNull Context context, int source) {
        if(context == null) return;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;

        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putInt(PREFERENCES_KEY_CALL_SOURCE, source);
        preferencesEditor.apply();
    }

    /**
     * The flag stays set until this is called again with false; deleteTracked clears only the
     * account file and leaves it alone.
     */
    public static void setCallRecordingError(@NonNull Context context, boolean recordingError) {
        if(context == null) return;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;

        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.putBoolean(PREFERENCES_KEY_CALL_RECORDING_ERROR, recordingError);
        preferencesEditor.apply();
    }

    /**
     * Reads false when nothing has been stored or context is null.
     */
    public static boolean recordingHasError(@NonNull Context context) {
        if(context == null) return false;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return false;

        return sharedPreferences.getBoolean(PREFERENCES_KEY_CALL_RECORDING_ERROR, false);
    }

    /**
     * Reads false until updateCallRecordingAutomatic has stored true.
     */
    public static boolean isCallRecordingAutomatic(@NonNull Context context) {
        if (context == null) return false;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return false;

        return sharedPreferences.getBoolean(PREFERENCES_KEY_CALL_RECORDING_AUTOMATIC, false);
    }

    public static void updateCallRecordingAutomatic(@NonNull Context context, boolean isAutomatic) {
        if (context == null) return;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;

        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        preferencesEditor.putBoolean(PREFERENCES_KEY_CALL_RECORDING_AUTOMATIC, isAutomatic);
        preferencesEditor.apply();
    }

    /**
     * Writes the flag that canManuallyStopRecording reads back.
     */
    public static void updateOrgSettingForManualStop(@NonNull Context context, boolean canStop) {
        if (context == null) return;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return;

        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();

        preferencesEditor.putBoolean(PREFERENCES_KEY_CALL_RECORDING_CAN_STOP, canStop);
        preferencesEditor.apply();
    }

    /**
     * Defaults to false, so stopping is refused until a true value has been stored.
     */
    public static boolean canManuallyStopRecording(@NonNull Context context) {
        if (context == null) return false;

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_CALL_RECORDING, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return false;

        return sharedPreferences.getBoolean(PREFERENCES_KEY_CALL_RECORDING_CAN_STOP, false);
    }

    /**
     * Clears only the account file; recording settings and saved paths in the other file remain.
     */
    public static void deleteTracked(@NonNull Context context) {
        if (context == null) {
            return;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_SIM, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.clear();
        preferencesEditor.apply();
    }

    /**
     * Blank ids return false. Before the first update, any other id returns true; afterwards only
     * members of the stored set do.
     */
    public static boolean isTracked(@NonNull Context context, String accountId) {
        if (context == null || !StringUtils.hasText(accountId)) {
            return false;
        }

        if(!StandaloneSharedPreferences.isInitialized(context)) {
            return true; //assume all can be tracked until we know for sure
        }

        final Set<String> set = StandaloneSharedPreferences.getTrackedSims(context);
        if(set == null) {
            return true; //assume all can be tracked until we know for sure
        }

        return set.contains(accountId);
    }

    /**
     * Edits a copy, since the instance returned by getStringSet must not be changed, and writes it
     * back with the flag set. Even removing an absent id switches isTracked from allow-all to set
     * membership. Example: with {"x"} stored, untracking "x" leaves an empty set, so every id is
     * then refused.
     */
    public static void updateTrackedSim(@NonNull Context context, String accountId, boolean tracked) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME_SIM, Context.MODE_PRIVATE);
        final Set<String> set = new HashSet<>( preferences.getStringSet(PREFERENCES_KEY_SIM, new HashSet<>()) );
        final SharedPreferences.Editor preferencesEditor = preferences.edit();

        if(tracked) {
            set.add(accountId);
        } else {
            set.remove(accountId);
        }
        Log.d(LOG_TAG, "Data: " + set);

        preferencesEditor.putBoolean(PREFERENCES_KEY_SIM_INITIALIZED, true);
        preferencesEditor.putStringSet(PREFERENCES_KEY_SIM, set);
        preferencesEditor.apply();
    }

    /**
     * Returns null only for a null context, and an empty set when no ids have been stored.
     */
    public static Set<String> getTrackedSims(@NonNull Context context) {
        if (context == null) return null;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_SIM, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return Collections.emptySet();

        return sharedPreferences.getStringSet(PREFERENCES_KEY_SIM, Collections.emptySet());
    }

    /**
     * Becomes true on the first updateTrackedSim and returns to false after deleteTracked.
     */
    public static boolean isInitialized(@NonNull Context context) {
        if (context == null) {
            return false;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_NAME_SIM, Context.MODE_PRIVATE);
        if(sharedPreferences == null) {
            return true; // means we can track all, it doesn't appear to have anything set
        }

        return sharedPreferences.getBoolean(PREFERENCES_KEY_SIM_INITIALIZED, false);
    }

}
