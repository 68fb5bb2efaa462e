package com.fennotra.react.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 *
 * Class to interact with the Shared Preferences as they relate to the
 * Caller Id Service.
 *
 */
public class CallerIdPreferences {

    /* Preference Fields */
    private static final String CALLER_ID_PREFERENCES_NAME = "CallerIdPreferences";
    /**
     * All three keys live in one file. None of these methods check context for null, so a null
     * context throws.
     */
    private static final String CALLER_ID_ALLOWED = "CallerIdAllowed";
    private static final String CALLER_ID_POSITION = "CallerIdPosition";
    private static final String CALLER_ID_Y_POSITION = "CallerIdYPosition";

    /**
     *
     * Method to read and return the value for whether the caller id is allowed.
     *
     * @param context - the context of the running application
     * @return true if it is allowed, false if not
     */
    public static boolean isAllowed(Context context) {
        // Caller id stays off until update stores a value.
        return context.getSharedPreferences(CALLER_ID_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getBoolean(CALLER_ID_ALLOWED, false);
    }

    /**
     *
     * Method to read and return the value for the position of the caller id.
     *
     * @param context - the context of the running application
     * @return top or bottom
     */
    public static String getPosition(Context context) {
        // Falls back to "Top" when no position has been stored.
        return context.getSharedPreferences(CALLER_ID_PREFERENCES_NAME, Context.MODE_PRIVATE)
                .getString(CALLER_ID_POSITION, "Top");
    }

    /**
     *
     * Method to store the allowed and position properties for the caller id.
     *
     * @param context - the context of the running application
     * @param allowed - whether the application can use caller id
     * @param position - top or bottom of the caller id view
     */
    public static void update(Context context, boolean allowed, String position) {
        // Allowed and position are written in one apply, so readers see both change together.
        SharedPreferences sharedPreferences = context.getSharedPreferences(CALLER_ID_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(CALLER_ID_ALLOWED, allowed);
        editor.putString(CALLER_ID_POSITION, position);
        editor.apply();
    }

    /**
     *
     * Method to read and return the value for the Y coordinate that the caller id should start.
     *
     * @param context - the context of the running application
     * @return value for where the caller id should start
     */
    public static int getYPosition(Context context) {
        // -1 means no position is stored. CallerIdService maps it to 0, so a stored -1 is treated
        // the same as none.
        return context.getSharedPreferences(CALLER_ID_PREFERENCES_NAME, Context.MODE_PRIVATE).getInt(CALLER_ID_Y_POSITION, -1);
    }

    /**
     *
     * Method to store the latest value for the Y position of the caller id.
     *
     * @param context - the context of the running application
     * @param y - the new value for the Y property
     */
    public static void updateYPosition(Context context, int y) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(CALLER_ID_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // Called on every drag release, so the last drop position wins.
        editor.putInt(CALLER_ID_Y_POSITION, y);
        editor.apply();
    }
}
