/*
 * A TextureView whose measured size shrinks to the largest box of a set width-to-height ratio that
 * fits in the space the parent offers. setAspectRatio stores the ratio and triggers a new layout,
 * and onMeasure applies it. When either ratio term is zero, the full offered size is used.
 */
package com.fennotra.react.android.camcard;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * A {@link TextureView} that can be adjusted to a specified aspect ratio.
 */
public class AutoFitTextureView extends TextureView {

    private int ratioWidth = 0;
    private int ratioHeight = 0;

    public AutoFitTextureView(Context context) {
        this(context, null);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public AutoFitTextureView(Context context, AttributeSet attributeSet, int defaultStyle) {
        super(context, attributeSet, defaultStyle);
    }

    @Override
    protected void onMeasure(int widthMeasure, int heightMeasure) {
        super.onMeasure(widthMeasure, heightMeasure);

        int width = View.MeasureSpec.getSize(widthMeasure);
        int height = View.MeasureSpec.getSize(heightMeasure);

        if (this.ratioWidth == 0 || this.ratioHeight == 0) {
            setMeasuredDimension(width, height);
        } else {
            // Integer math truncates. Example: offered 1080x1920 with ratio 3:4, 1920*3/4 = 1440
            // exceeds 1080, so the width stays 1080 and the height becomes 1080*4/3 = 1440.
            if (width < height * this.ratioWidth / this.ratioHeight) {
                setMeasuredDimension(width, width * this.ratioHeight / this.ratioWidth);
            } else {
                setMeasuredDimension(height * this.ratioWidth / this.ratioHeight, height);
            }
        }
    }

    public void setAspectRatio(int width, int height) {
        // Zero is accepted and turns off the ratio constraint in onMeasure.
        if (width < 0 || height < 0) {
            throw new IllegalArgumentException("Size cannot be negative.");
        }

        this.ratioWidth = width;
        this.ratioHeight = height;

        requestLayout();
    }
}
