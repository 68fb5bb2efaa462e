/*
 * Shows the Google Play in-app review prompt at most once per caller-supplied period. The
 * constructor creates a ReviewManager and calls init, which asynchronously requests a ReviewInfo;
 * the completion handler stores it in the info field, and the failure handler clears it.
 * askForReview first asks shouldAskForReview, which keeps the next allowed prompt time in
 * SharedPreferences. It then launches the review flow only if that time has passed and a
 * ReviewInfo, a manager and a foreground activity are all present. A prompt asked for before the
 * request finishes is therefore skipped.
 */
package com.fennotra.react.android.module;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.Task;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.joda.time.DateTime;

public class ReviewModule extends ReactContextBaseJavaModule {
    private static final String LOG_TAG = ReviewModule.class.getName();

    // React Module Name
    private static final String MODULE_NAME = "ReviewModule";
    private static final String PREFERENCES_NAME = "STReviewDate";
    private static final String PREFERENCES_KEY = "STReviewDate";

    private ReviewManager manager = null;
    /**
     * The ReviewInfo is shared between the async callbacks and askForReview. It stays null until
     * requestReviewFlow completes successfully, and a failure resets it to null.
     */
    private ReviewInfo info = null;

    // Constructor
    public ReviewModule(ReactApplicationContext context) {
        super(context);
        manager = ReviewManagerFactory.create(getReactApplicationContext());

        // Initialize
        init();
    }

    /**
     * The constructor calls this. Calling it again issues a new request, whose result replaces
     * info when it completes.
     */
    public void init() {
        // Skip if Manager is null
        if (manager == null) {
            return;
        }

        // Request Info
        final Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(this::handleComplete);
        request.addOnFailureListener(this::handleFailure);
        request.addOnSuccessListener(this::handleSuccess);
    }

    @ReactMethod
    public void askForReview(final int defaultCyclePeriod) {
        Log.d(LOG_TAG, "Ask for a Review");
        Log.d(LOG_TAG, "Default Period Cycle: " + defaultCyclePeriod);

        // Check whether or not we should ask for a review
        if (shouldAskForReview(defaultCyclePeriod)) {
            Log.d(LOG_TAG, "Permission to Ask for a Review.");

            final Activity activity = getCurrentActivity();

            // shouldAskForReview has already moved the stored deadline forward by the time this
            // check runs. A launch skipped here for lack of info or an activity still waits a full
            // period before the next chance.
            if (manager != null && info != null && activity != null) {
                final Task<Void> request = manager.launchReviewFlow(activity, info);
                request.addOnCompleteListener(task -> Log.d(LOG_TAG, "Review Completed"));
                request.addOnFailureListener(e -> FirebaseCrashlytics.getInstance().recordException(e));
            }
        } else {
            Log.d(LOG_TAG, "No Review Permission.");
        }
    }

    private void handleComplete(final Task<ReviewInfo> task) {
        Log.d(LOG_TAG, "Review Complete");

        // Only a successful task supplies a result, so a failed completion leaves info as it was.
        // The failure listener clears it separately.
        if (task != null && task.isSuccessful()) {
            info = task.getResult();
        }
    }

    private void handleFailure(final Exception exception) {
        Log.e(LOG_TAG, "Review Failed");
        Log.e(LOG_TAG, exception.getMessage(), exception);

        info = null;
    }

    private void handleSuccess(final ReviewInfo info) {
        Log.d(LOG_TAG, "Review Success");
    }

    /**
     * The value is in minutes, because it goes to plusMinutes. The first call stores now plus the
     * period and returns false. For example, with 1440, the first call sets a deadline 24 hours
     * ahead. A call 25 hours later finds that deadline past, stores a new deadline 24 hours from
     * that moment and returns true. A call at hour 10 returns false and writes nothing. The
     * preferences file used here is "STReview", keyed by PREFERENCES_KEY.
     */
    private boolean shouldAskForReview(final int defaultCyclePeriod) {

        // Grab Shared Preferences
        final SharedPreferences preferences = getReactApplicationContext().getSharedPreferences("STReview", Context.MODE_PRIVATE);
        if (preferences == null) {
            return false;
        }

        // Grab Future Moment in Time
        final DateTime futureDateTime = DateTime.now().plusMinutes(defaultCyclePeriod);

        // Check Shared Preferences for Timestamp
        final Long currentTime = preferences.getLong(PREFERENCES_KEY, -1L);

        if (currentTime == -1L) {
            // Update Shared Preferences - Add Future Time Period
            final SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(PREFERENCES_KEY, futureDateTime.getMillis());
            editor.apply();

            // Return
            return false;
        } else {
            // Create Instance for Stored Time
            final DateTime currentDateTime = new DateTime(currentTime);
            Log.d(LOG_TAG, "Current Time from Preferences: " + currentDateTime.toString());

            // Stored Time has Passed
            if (currentDateTime.isBefore(DateTime.now())) {
                // Update Shared Preferences - Add Future Time Period
                final SharedPreferences.Editor editor = preferences.edit();
                editor.putLong(PREFERENCES_KEY, futureDateTime.getMillis());
                editor.apply();

                // Ask for Review
                return true;
            }
        }

        // Not yet Time to Ask
        return false;
    }

    @NonNull
    @Override
    public String getName() {
        return MODULE_NAME;
    }
}
