/*
 * Reports to JavaScript the device's default locale and the languages that speech recognition
 * supports, both as maps of {display, language, tag}. getLanguages stores its promise and sends
 * the ordered broadcast from RecognizerIntent.getVoiceDetailsIntent, with this module's receiver
 * as the final result receiver. The recognizer fills the result extras with supported language
 * tags, and the receiver turns them into an array and resolves the stored promise. One promise is
 * held at a time, and a new getLanguages call overwrites it.
 */
package com.fennotra.react.android.module;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LanguageModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "LanguageModule";
    private static final String LOG_TAG = LanguageModule.class.getName();

    /**
     * Error code used on every rejection from the receiver.
     */
    private static final String REJECT_CODE = "1";

    private Promise promise = null;

    private BroadcastReceiver receiver =  new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(LOG_TAG, "Language Module Broadcast Receiver");

            // The supported languages arrive in the result extras left by the ordered broadcast
            // chain, not in the intent itself.
            Bundle results = getResultExtras(true);

            if (results == null) {
                if (LanguageModule.this.promise != null) {
                    LanguageModule.this.promise.reject(REJECT_CODE, new Exception("No Supported Languages Found"));
                }
                return;
            }

            if (!results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                return;
            }

            ArrayList<String> languageTags = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
            if (languageTags == null && LanguageModule.this.promise != null) {
                LanguageModule.this.promise.reject(REJECT_CODE, new Exception("No Supported Languages Found"));
            }

            List<Locale> languages = new ArrayList<>();

            if (languageTags != null && !languageTags.isEmpty()) {
                for (String languageTag : languageTags) {
                    // Parses a language tag. For example, "en-US" on an English default locale
                    // becomes display "English (United States)", language "English", tag "en-US".
                    Locale locale = Locale.forLanguageTag(languageTag);
                    if (locale != null) {
                        languages.add(locale);
                    }
                }
            }

            WritableArray array = Arguments.createArray();
            if (!languages.isEmpty()) {

                for (Locale language : languages) {

                    // Display names are localized to the device's default locale, not to the
                    // language being described.
                    String local = language.getDisplayName();
                    String displayLanguage = language.getDisplayLanguage();
                    String tag = language.toLanguageTag();

                    WritableMap map = Arguments.createMap();
                    map.putString("display", local);
                    map.putString("language", displayLanguage);
                    map.putString("tag", tag);

                    array.pushMap(map);
                }
            }

            if (LanguageModule.this.promise != null) {
                LanguageModule.this.promise.resolve(array);
            }
            // Cleared so that a later broadcast cannot resolve the same promise again.
            LanguageModule.this.promise = null;
        }
    };

    public LanguageModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void getDefaultLanguage(Promise promise) {

        if (promise == null) {
            return;
        }

        Locale language = Locale.getDefault();

        // Same three keys and meanings as each entry built by the receiver for getLanguages.
        String local = language.getDisplayName();
        String displayLanguage = language.getDisplayLanguage();
        String tag = language.toLanguageTag();

        WritableMap map = Arguments.createMap();
        map.putString("display", local);
        map.putString("language", displayLanguage);
        map.putString("tag", tag);

        promise.resolve(map);
    }

    @ReactMethod
    public void getLanguages(Promise promise) {

        if (promise == null) {
            return;
        }

        this.promise = promise;

        Intent detailsIntent = RecognizerIntent.getVoiceDetailsIntent(getReactApplicationContext());
        // getVoiceDetailsIntent returns null when no voice-details broadcast is available; then no
        // broadcast is sent.
        if (detailsIntent != null) {
            // Passing the receiver as the result receiver makes it run last in the ordered chain.
            // A null scheduler runs it on the main thread, and RESULT_OK is the initial result
            // code.
            getReactApplicationContext().sendOrderedBroadcast(
                    detailsIntent, null, receiver, null, Activity.RESULT_OK, null, null);
        }
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
