/*
 * Plays one recording at a time with MediaPlayer. The player currently sounding is kept in a
 * static field shared by every instance, and each play() releases it before starting the next one.
 */
package com.fennotra.react.android.standalone.recording;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import com.fennotra.react.android.StringUtils;

/**
 * Plays a call recording from a local path or a blob URL. Starting another recording stops the
 * one playing, so two never sound at once.
 */
public class CallRecordPlayer {

    private static final String LOG_TAG = CallRecordPlayer.class.getSimpleName();
    /**
     * Shared by all instances, so a player created by one CallRecordPlayer can be stopped by
     * another.
     */
    private static MediaPlayer current;

    private final Context context;

    public CallRecordPlayer(Context context) {
        this.context = context;
    }

    public void play(String path) {
        if (context == null || !StringUtils.hasText(path)) {
            return;
        }
        // Runs before the new player is created, so the previous recording is already released
        // even if the new one then fails to prepare.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.setOnCompletionListener(MediaPlayer::release);
            // prepare() is synchronous, so a remote URL is loaded on the calling thread before
            // playback starts.
            player.prepare();
            player.start();
            current = player;
        } catch (Exception ex) {
            Log.e(LOG_TAG, ex.getMessage(), ex);
            // A player that failed is released at once and never stored, so current keeps null
            // after the stop() above.
            player.release();
        }
    }

    private static void stop() {
        if (current != null) {
            try {
                current.release();
            } catch (Exception ex) {
                Log.e(LOG_TAG, ex.getMessage(), ex);
            }
            current = null;
        }
    }
}
