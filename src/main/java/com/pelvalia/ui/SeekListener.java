/*
 * Seeks the AudioView player when the user drags the timeline, treating progress as milliseconds;
 * fromUser filters out ProgressUpdater's own updates, and seek errors are printed and swallowed.
 */
package com.pelvalia.ui;

import android.widget.SeekBar;

class SeekListener implements SeekBar.OnSeekBarChangeListener {
    final AudioView audioView;

    SeekListener(AudioView audioView) {
        this.audioView = audioView;
    }

    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser && audioView.mediaPlayer != null) {
            try {
                audioView.mediaPlayer.seekTo(progress);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

}
