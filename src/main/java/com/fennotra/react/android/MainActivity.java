package com.fennotra.react.android;

import com.facebook.react.ReactActivity;

/**
 * The app's one React screen; notifications open it.
 */
public class MainActivity extends ReactActivity {

    @Override
    protected String getMainComponentName() {
        return "Fennotra";
    }
}
