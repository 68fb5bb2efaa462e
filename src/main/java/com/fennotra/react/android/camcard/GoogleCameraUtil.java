package com.fennotra.react.android.camcard;

import android.media.Image;

import java.nio.ByteBuffer;

/**
 * Frame conversions for the CamCard engine, which reads NV21 preview frames.
 */
public final class GoogleCameraUtil {

    private GoogleCameraUtil() {
        // Static helpers only
    }

    /**
     * Copies a YUV_420_888 image into NV21: the full Y plane, then V and U interleaved at half
     * resolution, honouring each plane's row and pixel strides.
     */
    public static byte[] YUV_420_888toNV21(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        byte[] nv21 = new byte[width * height * 3 / 2];
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer yBuffer = planes[0].getBuffer();
        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();
        int offset = 0;
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                nv21[offset++] = yBuffer.get(row * yRowStride + column * yPixelStride);
            }
        }

        ByteBuffer uBuffer = planes[1].getBuffer();
        ByteBuffer vBuffer = planes[2].getBuffer();
        int uvRowStride = planes[1].getRowStride();
        int uvPixelStride = planes[1].getPixelStride();
        for (int row = 0; row < height / 2; row++) {
            for (int column = 0; column < width / 2; column++) {
                int index = row * uvRowStride + column * uvPixelStride;
                nv21[offset++] = vBuffer.get(index);
                nv21[offset++] = uBuffer.get(index);
            }
        }
        return nv21;
    }
}
