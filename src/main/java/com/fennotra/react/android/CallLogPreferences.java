/*
 * Keeps a persistent set of call entries in a private SharedPreferences file under a single
 * string-set key. Adding and removing each read the whole current set through getCallSet, change a
 * copy, and store the copy back with apply. An entry is either a plain call ID or, when external
 * target data is given, a composite string built by format.
 */
package com.fennotra.react.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CallLogPreferences {

    private static final String LOG_TAG = CallLogPreferences.class.getName();
    private static final String CALL_LOG_PREFERENCES_NAME = "CallLogPreferences";
    private static final String CALL_LOG_SET = "CallLogSet";

    /**
     * A null context gives an immutable empty set, and a missing key gives a new empty set.
     * Callers that change the result work on a copy, as the two writers below do.
     */
    public static Set<String> getCallSet(Context context) {
        if (null == context) {
            return Collections.emptySet();
        }
        SharedPreferences preferences = context.getSharedPreferences(CALL_LOG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null == preferences) {
            return Collections.emptySet();
        }
        return preferences.getStringSet(CALL_LOG_SET, new HashSet<>());
    }

    public static void addToCallSet(Context context, String callId, String targetExternalId, String targetExternalType) {
        if (null == context) {
            return;
        }
        // Copy, as the set returned by SharedPreferences must not be modified
        Set<String> callSet = new HashSet<>(getCallSet(context));
        // The composite form is used only when both external ID and type have text. For call "42",
        // ID "A7" and type "lead" the entry is "42~~~A7~~~lead"; otherwise it is just "42".
        if (StringUtils.hasText(targetExternalId) && StringUtils.hasText(targetExternalType)) {
            callSet.add(format(callId, targetExternalId, targetExternalType));
        } else {
            callSet.add(callId);
        }
        // If the preferences cannot be obtained, the added entry is dropped and nothing is
        // written.
        SharedPreferences preferences = context.getSharedPreferences(CALL_LOG_PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (null == preferences) {
            return;
        }
        SharedPreferences.Editor editor = preferences.edit();
        editor.putStringSet(CALL_LOG_SET, callSet);
        editor.apply();
    }

    public static void removeFromCallSet(Context context, String callId) {
        if (null == context) {
            return;
        }
        // Copy, as the set returned by SharedPreferences must not be modified
        Set<String> callSet = new HashSet<>(getCallSet(context));
        // Removal matches the stored string exactly, so an entry kept in composite form stays
        // unless that composite string is passed. Nothing is written when the entry is absent.
        if (callSet.contains(callId)) {
            callSet.remove(callId);
            SharedPreferences preferences = context.getSharedPreferences(CALL_LOG_PREFERENCES_NAME, Context.MODE_PRIVATE);
            if (null == preferences) {
                return;
            }
            SharedPreferences.Editor editor = preferences.edit();
            editor.putStringSet(CALL_LOG_SET, callSet);
            editor.apply();
        }
    }

    /**
     * Joins the three parts with "~~~" when both external parts have text; otherwise the call ID
     * comes back unchanged.
     */
    private static String format(String callId, String targetExternalId, String targetExternalType) {
        if (StringUtils.hasText(targetExternalId) && StringUtils.hasText(targetExternalType)) {
            List<String> items = new ArrayList<>();
            items.add(callId);
            items.add(targetExternalId);
            items.add(targetExternalType);
            callId = TextUtils.join("~~~", items);
        }
        return callId;
    }
}
