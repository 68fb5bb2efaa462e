/*
 * STAND-IN for the CamCard business-card recognition SDK (com.intsig.sdk), which no package
 * registry serves. It has only the members this app calls. The real engine is licensed by an app
 * key; this stand-in accepts no key, so InitEngine always refuses and nothing reaches recognition.
 * Like an engine that was never initialised, RecognizeCard finds no contact and DetectCardEdge no
 * edges.
 */
package com.intsig.sdk;

import android.content.Context;

import java.io.File;

public class BCRSDK {

    /** InitEngine: a template file is missing. */
    public static final int ERROR_TEMPLATES_MISSING = -1;
    /** InitEngine: the app key was refused. */
    public static final int ERROR_KEY_REFUSED = -2;
    /** RecognizeCard: the engine is not initialised. */
    public static final int ERROR_NOT_INITIALIZED = -3;

    private static final BCRSDK INSTANCE = new BCRSDK();

    public interface OnUpdateCallback {
        void onEngineUpdate(String from, String to);
    }

    public interface ResultCallback {
        boolean onRecognize(int code, ContactInfo contactInfo);

        boolean onImageProcessed(int code, String path);

        boolean onReceivePrecisedResult(int code, ContactInfo contactInfo);
    }

    public static BCRSDK getInstance() {
        return INSTANCE;
    }

    /**
     * Checks the template files, then the app key; no key is valid for this stand-in.
     */
    public int InitEngine(Context context, File directory, String allTemplates, String addressTemplates, String appKey, OnUpdateCallback callback) {
        if (!new File(allTemplates).isFile() || !new File(addressTemplates).isFile()) {
            return ERROR_TEMPLATES_MISSING;
        }
        return ERROR_KEY_REFUSED;
    }

    /**
     * Reports no contact, as the engine does before a successful InitEngine.
     */
    public void RecognizeCard(byte[] image, int[] languages, boolean precise, boolean trimmed, ResultCallback callback) {
        callback.onRecognize(ERROR_NOT_INITIALIZED, null);
    }

    /**
     * Finds no card edges (null), as the engine does before a successful InitEngine.
     */
    public int[] DetectCardEdge(byte[] nv21, int width, int height) {
        return null;
    }
}
