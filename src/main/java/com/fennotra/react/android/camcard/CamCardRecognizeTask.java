/*
 * Runs the CamCard engine on one still card picture off the main thread and wraps the contact it
 * finds in a CamCardResponse. The engine reports through callbacks that write into a one-slot
 * array, and the task reads that slot as soon as RecognizeCard returns. A precise result replaces
 * the first one only when it is not null.
 */
package com.fennotra.react.android.camcard;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.intsig.sdk.BCRSDK;
import com.intsig.sdk.ContactInfo;

/**
 * Recognises a still picture of a card with the CamCard engine. The result is null when no
 * contact was found.
 */
public class CamCardRecognizeTask extends AsyncTask<byte[], Void, CamCardResponse> {

    private static final String LOG_TAG = CamCardRecognizeTask.class.getSimpleName();
    // The same engine language codes as CamCardProcessTask
    private static final int[] SUPPORTED_LANGUAGES = new int[]{
            5, 6, 46, 47, 11, 48, 49, 50, 61, 52, 22, 23, 53, 54, 59, 55, 56
    };

    private final Activity activity;

    public CamCardRecognizeTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected CamCardResponse doInBackground(byte[]... images) {
        // Only the first image is recognised; a null activity, no image or a null first image
        // gives a null result.
        if (activity == null || images.length == 0 || images[0] == null) {
            return null;
        }
        // A one-slot array, because the anonymous callback can only reach effectively final
        // locals; it holds the latest contact reported.
        final ContactInfo[] recognised = new ContactInfo[1];
        BCRSDK.getInstance().RecognizeCard(images[0], SUPPORTED_LANGUAGES, true, false, new BCRSDK.ResultCallback() {
            @Override
            public boolean onRecognize(int code, ContactInfo contactInfo) {
                Log.d(LOG_TAG, "On Recognize: " + code);
                recognised[0] = contactInfo;
                return true;
            }

            @Override
            public boolean onImageProcessed(int code, String path) {
                return true;
            }

            @Override
            public boolean onReceivePrecisedResult(int code, ContactInfo contactInfo) {
                if (contactInfo != null) {
                    recognised[0] = contactInfo;
                }
                return true;
            }
        });
        // Only contacts reported before RecognizeCard returns count, and a null contact becomes a
        // null result rather than an empty response.
        return recognised[0] == null ? null : new CamCardResponse(recognised[0]);
    }
}
