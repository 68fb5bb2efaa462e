package com.fennotra.react.android.camcard;

import android.graphics.Canvas;

/**
 * Draws over the camera preview each time the CornerView is drawn.
 */
public interface CornerViewCallback {

    void onRender(Canvas canvas);
}
