/*
 * Watches the live preview for a business card and calls cardDetected once the card's edges stay
 * stable for a second. Each preview frame is converted to NV21 into shared fields, and an
 * EdgeDetector runnable is posted to the background handler. That runnable runs the card SDK's
 * edge detection, feeds the corners to GoogleFrameManager and times how long the status stays
 * stable. The attached CornerView calls onRender to draw a dashed guide box and a hint over the
 * preview.
 */
package com.fennotra.react.android.camcard;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.intsig.sdk.BCRSDK;

public abstract class CameraPreviewImageListener implements ImageReader.OnImageAvailableListener, CornerViewCallback {
    // Edge status: 0 no card found, 1 stable card edges
    private int currentEdgeStatus = 0;
    private int previewWidth;
    private int previewHeight;
    /**
     * Time in milliseconds when the status first became stable; 0 means not stable.
     */
    private long firstStableTime = 0;
    /**
     * Set true once a card is detected; after that the detector returns at once, and only the
     * detector's own check can clear it, which it no longer reaches.
     */
    private boolean isWorking = false;
    /**
     * Overwritten by each new frame while the background thread may still be reading it, so
     * detection always uses the latest frame.
     */
    private byte[] previewData;
    private Activity activity;
    private GoogleFrameManager frameManager;
    private Paint paint = new Paint();
    private Path path = new Path();
    private int textSize = 14;
    private int strokeWidth = 6;
    private EdgeDetector edgeDetector;
    private CornerView cornerView;
    private Handler backgroundHandler;

    /**
     * Registers itself as the corner view's render callback and scales text and stroke sizes
     * before any frame arrives.
     */
    public CameraPreviewImageListener(Activity activity, Handler handler, CornerView cornerView) {
        this.activity = activity;
        this.backgroundHandler = handler;
        this.cornerView = cornerView;
        this.cornerView.setCallback(this);
        initializePaint();
    }

    public abstract void cardDetected();

    @Override
    public void onImageAvailable(ImageReader reader) {
        if (edgeDetector == null) {
            edgeDetector = new EdgeDetector();
        }
        // The image is converted and closed right away so the reader's buffer is freed before
        // detection runs.
        Image img = reader.acquireNextImage();
        previewData = GoogleCameraUtil.YUV_420_888toNV21(img);
        previewWidth = img.getWidth();
        previewHeight = img.getHeight();
        img.close();
        // Once a card has been detected, pending detections are cancelled instead of queuing more.
        if (!isWorking) {
            backgroundHandler.post(edgeDetector);
        } else {
            backgroundHandler.removeCallbacks(edgeDetector);
        }
    }

    /**
     * Removes queued detections but does not stop one already running.
     */
    public void stopProcessing() {
        if (null != backgroundHandler) {
            backgroundHandler.removeCallbacks(edgeDetector);
        }
    }

    @Override
    public void onRender(Canvas canvas) {
        // Nothing is drawn until a card has been seen.
        if (0 == currentEdgeStatus) {
            return;
        }
        Paint rectPaint = new Paint();
        rectPaint.setColor(ContextCompat.getColor(activity, android.R.color.white));
        rectPaint.setStrokeWidth(10);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setPathEffect(new DashPathEffect(new float[]{10, 20}, 0));
        rectPaint.setStrokeCap(Paint.Cap.SQUARE);
        // On a 1080×1920 canvas the box spans x 216–864 and y 206–1358, the middle 60% shifted up
        // by 178 pixels.
        final Double left = canvas.getWidth() * 0.2;
        final Double right = canvas.getWidth() * 0.8;
        final Double top = canvas.getHeight() * 0.2 - 178;
        final Double bottom = canvas.getHeight() * 0.8 - 178;
        Rect rect = new Rect(left.intValue(), top.intValue(), right.intValue(), bottom.intValue());
        canvas.drawRect(rect, rectPaint);

        LinearLayout linearLayout = new LinearLayout(activity);
        linearLayout.setBackgroundColor(Color.TRANSPARENT);
        linearLayout.setDrawingCacheEnabled(true);
        String msg = "Looking for Business Card";
        // The hint text shows only for statuses other than 0 and 1, since status 0 returns early.
        if (1 == currentEdgeStatus) {
            msg = "";
        }

        TextView alert = new TextView(activity);
        alert.setGravity(Gravity.CENTER);
        alert.setTextColor(Color.WHITE);
        alert.setText(msg);
        alert.setTextSize(12);
        alert.setVisibility(View.VISIBLE);
        linearLayout.setGravity(Gravity.CENTER);
        linearLayout.addView(alert);
        linearLayout.measure(rect.width(), rect.height());
        linearLayout.layout(rect.left, rect.top, rect.right, rect.bottom);
        // The canvas is rotated a quarter turn about the box centre, so the text bitmap is drawn
        // turned by 90 degrees.
        canvas.rotate(90, rect.centerX(), rect.centerY());
        canvas.drawBitmap(linearLayout.getDrawingCache(), left.intValue(), top.intValue(), null);
    }

    private void initializePaint() {
        Window window = activity.getWindow();
        // Hide the status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.getDecorView();
        Typeface font = Typeface.createFromAsset(activity.getAssets(), "fonts/Raleway-Light.ttf");
        paint.setTypeface(font);
        paint.setStrokeWidth(strokeWidth);
        // At density 3, textSize becomes 42 and strokeWidth 18, though the paint keeps the stroke
        // width 6 set just above.
        textSize = (int) (textSize * activity.getResources().getDisplayMetrics().density);
        strokeWidth = (int) (strokeWidth * activity.getResources().getDisplayMetrics().density);
    }

    private class EdgeDetector implements Runnable {
        @Override
        public void run() {
            // Returns early once a card is detected, so cardDetected is called at most once.
            if (isWorking) return;

            if (frameManager == null) {
                // Created on the first run with the frame size seen then; later frames of another
                // size reuse it.
                frameManager = new GoogleFrameManager(previewWidth, previewHeight, cornerView);
            }
            int[] edgePoints = BCRSDK.getInstance().DetectCardEdge(previewData, previewWidth, previewHeight);
            if (edgePoints != null && edgePoints.length > 0) {
                int previousStatus = currentEdgeStatus;
                currentEdgeStatus = frameManager.addFrame(edgePoints);
                if (previousStatus == 0)
                    frameManager.makeSureAnimation();
                // Any status other than 1 restarts the stability timer.
                if (1 != currentEdgeStatus) {
                    firstStableTime = 0;
                } else if (firstStableTime == 0) {
                    firstStableTime = System.currentTimeMillis();
                }
            } else {
                // With no edges found, the status, timer and tracked frame all reset.
                currentEdgeStatus = 0;
                firstStableTime = 0;
                frameManager.resetFrame();
            }
            if (cornerView != null) {
                cornerView.postInvalidate();
            }

            // With a stable start at t=5000 ms and now t=5600, 600 ms is under 1000 and detection
            // continues; at t=6000 or later cardDetected fires.
            long stableDuration = System.currentTimeMillis() - firstStableTime;
            if (firstStableTime == 0 || stableDuration < 1000) {
                isWorking = false;
            } else {
                System.out.println("We have a Stable Preview. Let's take Picture");
                isWorking = true;
                cardDetected();
            }
        }
    }
}
