/*
 * Connects AudioActivity's seek bar to its player, so playback moves only when the user drags.
 */
package com.pelvalia;

import android.widget.SeekBar;

/**
 * Seeks AudioActivity's player when the user drags the timeline.
 */
class SeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final AudioActivity activity;

    SeekBarListener(AudioActivity activity) {
        this.activity = activity;
    }

    /**
     * The start and stop of a drag need no handling, because seeking happens as the progress
     * changes.
     */
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Only user drags seek; PlaybackProgressTask's setProgress arrives with fromUser false.
     * Progress holds player positions in milliseconds.
     */
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // With no player, a drag does nothing.
        if (fromUser && activity.player != null) {
            activity.player.seekTo(progress);
        }
    }
}
