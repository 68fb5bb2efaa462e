package com.fennotra.react.android.standalone;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microsoft.azure.storage.StorageCredentialsSharedAccessSignature;
import com.microsoft.azure.storage.blob.CloudBlockBlob;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Moves recording files between local storage and blob storage using a shared access signature
 * token. Failures never escape: they are logged and reported as null or false.
 */
public class AzureStorageManager {

    private final static String LOG_TAG = AzureStorageManager.class.getSimpleName();

    /**
     * Returns the absolute path of the downloaded file. Returns null if the recording directory is
     * unavailable or any step of the transfer throws.
     */
    public static String download(@NonNull Context context, @NonNull String token, @NonNull String blobUrl, @NonNull String localUrl) {
        StorageCredentialsSharedAccessSignature credentials = new StorageCredentialsSharedAccessSignature(token);

        File directory = StandaloneCallUtil.getDirectoryForRecording(context);
        if (directory == null) {
            return null;
        }

        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        String formatted = formatter.format(new Date());
        // The timestamp suffix keeps repeated downloads for the same localUrl apart. "abc" becomes
        // "abc_<yyyy-MM-dd-HH-mm-ss>.3gp", so two downloads within the same second share one file
        // name.
        String fileName = localUrl + "_" + formatted;
        File file = new File(directory + File.separator + fileName + ".3gp");
        try {
            CloudBlockBlob blob = new CloudBlockBlob(URI.create(blobUrl), credentials);
            // The length is only logged; it does not gate the download.
            long blobLength = blob.getProperties().getLength();
            Log.d(LOG_TAG, "Blob Length: " + blobLength);
            long start = System.currentTimeMillis();
            blob.downloadToFile(file.getAbsolutePath());
            long end = System.currentTimeMillis();
            // Integer division truncates, so a 1900 ms download logs as 1 second.
            Log.d(LOG_TAG, "Download Blob Took " + ((end - start) / 1000) + " seconds");
            Log.d(LOG_TAG, "Downloaded: " + file.getAbsolutePath());

            return file.getAbsolutePath();
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }

        return null;
    }

    /**
     * Returns true only when uploadFromFile returns without throwing. Unlike download, failures
     * here are also reported to Crashlytics.
     */
    public static boolean upload(@NonNull String token, @NonNull String blobUrl, @NonNull String localUrl) {
        StorageCredentialsSharedAccessSignature credentials = new StorageCredentialsSharedAccessSignature(token);
        try {
            CloudBlockBlob blob = new CloudBlockBlob(URI.create(blobUrl), credentials);
            blob.uploadFromFile(localUrl);

            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        return false;
    }

}
