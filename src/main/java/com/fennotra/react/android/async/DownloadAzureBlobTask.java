/*
 * Downloads a blob off the main thread and hands the result to a subclass callback. doInBackground
 * returns null if the context or any of the three strings is missing; otherwise it returns
 * whatever AzureStorageManager.download gives. onPostExecute then passes that value, null
 * included, to downloadCompleted on the UI thread.
 */
package com.fennotra.react.android.async;

import android.content.Context;
import android.os.AsyncTask;

import com.fennotra.react.android.StringUtils;
import com.fennotra.react.android.standalone.AzureStorageManager;

public abstract class DownloadAzureBlobTask extends AsyncTask<String, Void, String> {
    private Context context;
    private String blobUrl;
    private String sourceId;
    private String token;

    public DownloadAzureBlobTask(Context context, String blobUrl, String sourceId, String token) {
        this.context = context;
        this.blobUrl = blobUrl;
        this.sourceId = sourceId;
        this.token = token;
    }

    @Override
    protected String doInBackground(String... params) {
        // The execute params are ignored, and every input comes from the constructor.
        if(this.context == null) return null;

        if(!StringUtils.hasText(this.blobUrl)) return null;
        if(!StringUtils.hasText(this.sourceId)) return null;
        if(!StringUtils.hasText(this.token)) return null;

        return AzureStorageManager.download(this.context, this.token, this.blobUrl, this.sourceId);
    }

    @Override
    protected void onPostExecute(String uri) {
        downloadCompleted(uri);
    }

    public abstract void downloadCompleted(String uri);
}
