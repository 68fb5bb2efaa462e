package com.fennotra.react.android.camcard;

/**
 * Follows the card edges found in successive preview frames and tells whether the card lies still.
 * Edge points are the four corners as x,y pairs in preview pixels.
 */
public class GoogleFrameManager {

    /** No card in the frame. */
    public static final int STATUS_NONE = 0;
    /** The card has kept still for enough frames to take the picture. */
    public static final int STATUS_STABLE = 1;
    /** A card is seen but still moving. */
    public static final int STATUS_MOVING = 2;

    // A corner may move this share of the preview width between frames and still count as still
    private static final double STILL_TOLERANCE = 0.02;
    private static final int STILL_FRAMES = 3;

    private final int previewWidth;
    private final int previewHeight;
    private final CornerView cornerView;
    private int[] lastFrame;
    private int stillFrames;

    public GoogleFrameManager(int previewWidth, int previewHeight, CornerView cornerView) {
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
        this.cornerView = cornerView;
    }

    /**
     * Adds one frame's edge points and answers the card's status.
     */
    public int addFrame(int[] edgePoints) {
        if (edgePoints == null || edgePoints.length < 8) {
            resetFrame();
            return STATUS_NONE;
        }
        double tolerance = Math.max(previewWidth, previewHeight) * STILL_TOLERANCE;
        boolean still = lastFrame != null;
        for (int i = 0; still && i < 8; i++) {
            still = Math.abs(edgePoints[i] - lastFrame[i]) <= tolerance;
        }
        stillFrames = still ? stillFrames + 1 : 0;
        lastFrame = edgePoints.clone();
        return stillFrames >= STILL_FRAMES ? STATUS_STABLE : STATUS_MOVING;
    }

    /**
     * Redraws the guide at once when a card first appears, rather than at the next frame.
     */
    public void makeSureAnimation() {
        if (cornerView != null) {
            cornerView.postInvalidate();
        }
    }

    public void resetFrame() {
        lastFrame = null;
        stillFrames = 0;
    }
}
