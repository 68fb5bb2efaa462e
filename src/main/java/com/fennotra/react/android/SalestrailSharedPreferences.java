/*
 * Keeps a set of account ids that may be tracked in a plain private preferences file, plus a flag
 * that is set on the first update. Until updateTrackedSim has run once, isTracked allows every
 * non-blank id. After that, only ids in the stored set are allowed, so an empty set then refuses
 * all.
 */
package com.fennotra.react.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SalestrailSharedPreferences {

    private static final String LOG_TAG = SalestrailSharedPreferences.class.getSimpleName();

    private static final String PREFERENCES_ST_NAME_SIM = "SalestrailSim";
    private static final String PREFERENCES_ST_KEY_SIM = "SalestrailSimCards";
    private static final String PREFERENCES_ST_KEY_SIM_INITIALIZED = "SalestrailSimCardsInitialized";

    /**
     * Clears both the id set and the initialized flag, which returns isTracked to allowing every
     * non-blank id.
     */
    public static void deleteTracked(@NonNull Context context) {
        if (context == null) {
            return;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_ST_NAME_SIM, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.clear();
        preferencesEditor.apply();
    }

    /**
     * Example: after updateTrackedSim(ctx, "a", true) and then (ctx, "a", false), the set is empty
     * but the flag is set, so every id is refused.
     */
    public static boolean isTracked(@NonNull Context context, String accountId) {
        if (context == null || !StringUtils.hasText(accountId)) {
            return false;
        }

        if(!SalestrailSharedPreferences.isInitialized(context)) {
            return true; //assume all can be tracked until we know for sure
        }

        final Set<String> set = SalestrailSharedPreferences.getTrackedSims(context);
        if(set == null) {
            return true; //assume all can be tracked until we know for sure
        }

        return set.contains(accountId);
    }

    /**
     * Edits a copy because the set returned by getStringSet must not be changed in place. Removing
     * an id that was never added still sets the flag, which switches isTracked from allow-all to
     * set membership.
     */
    public static void updateTrackedSim(@NonNull Context context, String accountId, boolean tracked) {
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_ST_NAME_SIM, Context.MODE_PRIVATE);
        final Set<String> set = new HashSet<>( preferences.getStringSet(PREFERENCES_ST_KEY_SIM, new HashSet<>()) );
        Log.d(LOG_TAG, "Update Tracked SIM");
        Log.d(LOG_TAG, "Account: " + accountId);
        Log.d(LOG_TAG, "Tracked: " + tracked);
        final SharedPreferences.Editor preferencesEditor = preferences.edit();

        if(tracked) {
            set.add(accountId);
        } else {
            set.remove(accountId);
        }
        Log.d(LOG_TAG, "Data: " + set);

        preferencesEditor.putBoolean(PREFERENCES_ST_KEY_SIM_INITIALIZED, true);
        preferencesEditor.putStringSet(PREFERENCES_ST_KEY_SIM, set);
        preferencesEditor.apply();
    }

    /**
     * Returns null only for a null context, and an empty set when no ids have been stored.
     */
    public static Set<String> getTrackedSims(@NonNull Context context) {
        if (context == null) return null;
        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_ST_NAME_SIM, Context.MODE_PRIVATE);
        if (sharedPreferences == null) return Collections.emptySet();

        return sharedPreferences.getStringSet(PREFERENCES_ST_KEY_SIM, Collections.emptySet());
    }

    /**
     * Becomes true only once updateTrackedSim writes the flag; deleteTracked resets it to false.
     */
    public static boolean isInitialized(@NonNull Context context) {
        if (context == null) {
            return false;
        }

        final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFERENCES_ST_NAME_SIM, Context.MODE_PRIVATE);
        if(sharedPreferences == null) {
            return true; // means we can track all, it doesn't appear to have anything set
        }

        return sharedPreferences.getBoolean(PREFERENCES_ST_KEY_SIM_INITIALIZED, false);
    }

}
