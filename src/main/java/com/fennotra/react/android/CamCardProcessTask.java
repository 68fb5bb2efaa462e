/*
 * Runs business card recognition off the main thread. doInBackground decodes the base64 image from
 * its first argument and passes the bytes to the BCRSDK engine, whose onRecognize callback hands
 * the ContactInfo to the subclass through resultsCompleted.
 */
package com.fennotra.react.android;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.intsig.sdk.BCRSDK;
import com.intsig.sdk.ContactInfo;

public abstract class CamCardProcessTask extends AsyncTask<String, Void, Void> {

  private static final String LOG_TAG = CamCardProcessTask.class.getCanonicalName();

  // Language codes passed to the card recognition engine
  private static final int[] SUPPORTED_LANGUAGES = new int[]{
    5, 6, 46, 47, 11, 48, 49, 50, 61, 52, 22, 23, 53, 54, 59, 55, 56
  };

  protected abstract void resultsCompleted(final ContactInfo info);

  @Override
  protected Void doInBackground(final String... strings) {

    // Exactly one argument is expected, so execute must be called with the encoded image or this
    // index throws.
    final String encodedImage = strings[0];
    byte[] decoded = Base64.decode(encodedImage, Base64.DEFAULT);
    BCRSDK.getInstance().RecognizeCard(decoded, SUPPORTED_LANGUAGES, true, false, new BCRSDK.ResultCallback() {

      @Override
      public boolean onRecognize(int i, ContactInfo contactInfo) {

        Log.d(LOG_TAG, "On Recognize: " + i);

        resultsCompleted(contactInfo);
        return true;
      }

      @Override
      public boolean onImageProcessed(int i, String s) {
        Log.d(LOG_TAG, "On Image Processed: " + i);
        Log.d(LOG_TAG, "On Image Processed: " + s);
        return true;
      }

      @Override
      public boolean onReceivePrecisedResult(int i, ContactInfo contactInfo) {
        Log.d(LOG_TAG, "On Receive Precise: " + i);
        return true;
      }
    });
    // The task yields no value, so results reach callers only through resultsCompleted, not
    // through onPostExecute.
    return null;
  }
}
