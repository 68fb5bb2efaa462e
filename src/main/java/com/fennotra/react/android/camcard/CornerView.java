/*
 * Leaves all drawing of the overlay to a callback set through setCallback; until one is set, only
 * the plain View drawing runs.
 */
package com.fennotra.react.android.camcard;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Transparent view over the camera preview; its callback draws the card guide.
 */
public class CornerView extends View {

    private CornerViewCallback callback;

    public CornerView(Context context) {
        this(context, null);
    }

    public CornerView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setCallback(CornerViewCallback callback) {
        this.callback = callback;
    }

    /**
     * View's own drawing runs first, so whatever the callback draws on the same canvas lies on top
     * of it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (callback != null) {
            callback.onRender(canvas);
        }
    }
}
