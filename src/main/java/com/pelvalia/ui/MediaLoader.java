/*
 * Works in three steps. doInBackground creates and prepares a player for params[0] on a worker
 * thread. onPostExecute then runs on the main thread: it hands the player to AudioView, wires its
 * listeners, sets up the timeline, duration text and play button, and starts playback and the
 * progress updates. When cancel() ran first, onCancelled gets the player instead and releases it.
 */
package com.pelvalia.ui;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;

/**
 * Creates AudioView's player off the main thread, then fills the view's player fields and starts
 * playback on the main thread.
 */
class MediaLoader extends AsyncTask<Uri, Object, MediaPlayer> {

    final AudioView audioView;
    /** Cleared by AudioView.close(). */
    Activity activity;

    MediaLoader(AudioView audioView, Activity activity) {
        this.audioView = audioView;
        this.activity = activity;
    }

    void cancel() {
        // Passing true lets a running background step be interrupted; AsyncTask then delivers the
        // result to onCancelled instead of onPostExecute.
        cancel(true);
    }

    /**
     * MediaPlayer.create prepares synchronously and returns null on failure.
     */
    @Override
    protected MediaPlayer doInBackground(Uri... params) {
        return MediaPlayer.create(activity, params[0]);
    }

    /**
     * A player that arrives after close() is released.
     */
    @Override
    protected void onCancelled(MediaPlayer player) {
        if (player != null) {
            player.release();
        }
    }

    /**
     * A null player means creation failed, and the panel is hidden again.
     */
    @Override
    protected void onPostExecute(MediaPlayer player) {
        if (player == null) {
            audioView.hide();
            return;
        }
        audioView.mediaPlayer = player;
        player.setOnBufferingUpdateListener(new BufferListener(audioView));
        player.setOnCompletionListener(new PlaybackEndListener(audioView));
        // The timeline is in ms, the same unit as the current position and the buffered position.
        audioView.timeline.setIndeterminate(false);
        audioView.timeline.setMax(player.getDuration());
        audioView.timeline.setEnabled(true);
        // Whole seconds: 245000 ms gives 245, shown as 04:05; minutes past 99 take three digits.
        int seconds = player.getDuration() / 1000;
        audioView.durationText.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        audioView.playButton.setEnabled(true);
        // The player must be started before the updater is posted, because the updater only
        // reposts while playing.
        player.start();
        audioView.post(audioView.progressUpdater);
    }
}
