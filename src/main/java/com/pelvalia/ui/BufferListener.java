/*
 * Set on the player by MediaLoader once loading succeeds; each buffering update overwrites the
 * view's buffered position.
 */
package com.pelvalia.ui;

import android.media.MediaPlayer;

/**
 * Keeps AudioView's buffered position, in ms, for the timeline's secondary progress.
 */
class BufferListener implements MediaPlayer.OnBufferingUpdateListener {
    final AudioView audioView;

    BufferListener(AudioView audioView) {
        this.audioView = audioView;
    }

    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // E.g. a 245000 ms track at 40% gives 2450 * 40 = 98000.
        audioView.bufferedPosition = (mp.getDuration() / 100) * percent;
    }
}
