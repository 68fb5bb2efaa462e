package com.fennotra.react.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * Class to interact with the Shared Preferences so as to retrieve
 * required keys and values.
 *
 */
public class CallReceiverPreferences {

    /* Fields */
    private static final String SHARED_PREFERENCES_NAME = "CallReceiverPreferences";
    /**
     * The file holds only this one key, so del clearing the whole file removes just this
     * timestamp.
     */
    private static final String SHARED_PREFERENCES_KEY = "CallReceiverTimestamp";

    /**
     *
     * Method to read and return the timestamp from the Call Receiver.
     *
     * @param context - the context of the running application
     * @return the value stored in the Preferences, or null if none found
     */
    public static Long get(Context context) {
        // A null context reads as no entry, and writes are skipped without an exception.
        if (context == null) {
            return null;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return null;
        }

        // -1 marks a missing entry, so a stored timestamp of -1 also reads back as null.
        long value = sharedPreferences.getLong(SHARED_PREFERENCES_KEY, -1);
        if (value == -1) {
            return null;
        } else {
            return value;
        }
    }

    /**
     *
     * Method to update the timestamp with a new value.
     *
     * @param context - the context of the running application
     * @param timestamp - the new time stamp
     */
    public static void add(Context context, long timestamp) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(SHARED_PREFERENCES_KEY, timestamp);
        // apply writes to disk in the background, but a get right after still sees the new value
        // from memory.
        editor.apply();
    }

    /**
     *
     * Method to delete an entry.
     *
     * @param context - the context of the running application
     */
    public static void del(Context context) {
        if (context == null) {
            return;
        }

        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
    }
}
