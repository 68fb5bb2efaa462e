package com.fennotra.react.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.intsig.sdk.BCRSDK;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 *
 * Class that will initialize the Cam Card SDK. The SDK requires the presence of
 * template files, which are copied from the assets into the internal file storage.
 *
 */
public abstract class CamCardInitializeTask extends AsyncTask<Void, Void, Integer> {

    /* Fields */
    private static final String LOG_TAG = CamCardInitializeTask.class.getCanonicalName();
    /**
     * These template names serve both as asset names and as file names inside the camcard
     * directory.
     */
    private static final String SDK_ALL_TEMPLATES = "IS_BCRAllTemplete.dat";
    private static final String SDK_ADDRESS_TEMPLATES = "IS_BCRTemplete_AddressParse.dat";
    private static final String CAM_CARD_APP_KEY_DEBUG = "YOUR_CAM_CARD_DEBUG_KEY";
    private static final String CAM_CARD_APP_KEY_RELEASE = "YOUR_CAM_CARD_RELEASE_KEY";

    private Context context;

    /**
     *
     * Constructor
     *
     * @param context - the context of the running application
     */
    public CamCardInitializeTask(Context context) {
        this.context = context;
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        // The templates are copied before InitEngine because the engine is given file paths, not
        // assets.
        File directory = createAssetDirectory();

        if (directory == null) {
            return 0;
        }

        String directoryPath = directory.getAbsolutePath();
        copyAsset(directoryPath + "/" + SDK_ALL_TEMPLATES, SDK_ALL_TEMPLATES);
        copyAsset(directoryPath + "/" + SDK_ADDRESS_TEMPLATES, SDK_ADDRESS_TEMPLATES);

        try {
            // The engine's return code is passed on as is. onPostExecute counts only 0 as success.
            return BCRSDK.getInstance().InitEngine(context,
                    directory,
                    directoryPath + "/" + SDK_ALL_TEMPLATES,
                    directoryPath + "/" + SDK_ADDRESS_TEMPLATES,
                    getCamCardKey(),
                    new BCRSDK.OnUpdateCallback() {

                        @Override
                        public void onEngineUpdate(String s, String s1) {
                            Log.d(LOG_TAG, "Cam Card Engine Update...");
                        }
                    });
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            Log.e(LOG_TAG, "Failed to Initialize Cam Card SDK");
            System.out.println("Cam Card Super Fail " + ex.getMessage());
        }

        // Reached only when InitEngine throws, and -1 reports failure.
        return -1;
    }

    @Override
    protected void onPostExecute(Integer result) {
        System.out.println("Cam Card Initialization Result: " + result);
        Log.d(LOG_TAG, "Cam Card Initialized: " + result);
        // A null result counts as a failure as well.
        initializationCompleted(result != null && result == 0);
    }

    /**
     *
     * Method that will create the specified directory where the asset files will be copied to.
     *
     * @return the directory created or found
     */
    private File createAssetDirectory() {
        if (context == null) {
            return null;
        }

        // mkdir creates only the last level, so the app files directory must already exist.
        File directory = new File(context.getFilesDir() + "/camcard/");
        if (!directory.exists()) {
            if (!directory.mkdir()) {
                return null;
            }
        }

        return directory;
    }

    /**
     *
     * Method that will take the asset file name specified and output it to a hard path.
     *
     * @param output - the destination to copy the asset file to
     * @param input - the source asset file to copy
     */
    private void copyAsset(String output, String input) {
        File outputFile = new File(output);
        Log.d(LOG_TAG, "File " + outputFile.getName());
        Log.d(LOG_TAG, "File Size: " + outputFile.getTotalSpace());

        if (outputFile.exists() && outputFile.length() > 0) {
            return;
        }

        FileOutputStream fos = null;
        InputStream is = null;
        try {
            is = context.getResources().getAssets().open(input);
            fos = new FileOutputStream(outputFile);

            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            byte[] data = new byte[1024];
            int bytes = -1;
            while ((bytes = is.read(data)) != -1) {
                fos.write(data, 0, bytes);
            }
        } catch (Exception ex) {
            // A failed copy is only logged, and InitEngine still runs with whatever file is on
            // disk.
            Log.e(LOG_TAG, ex.getMessage(), ex);
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }

                if (is != null) {
                    is.close();
                }
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }
        }
    }

    private String getCamCardKey() {
        // Always returns the release key. The debug key is never read here.
        System.out.println("Using Cam Card Release Key");
        return CAM_CARD_APP_KEY_RELEASE;
    }

    /**
     *
     * Method that will be called when the AsyncTask completes.
     *
     * @param success - whether it executed successfully
     */
    public abstract void initializationCompleted(boolean success);
}
