/*
 * Runnable posted on the AudioView that copies the playback and buffered positions into the
 * timeline and reposts itself every 500 ms while playing; it stops when the player pauses or is
 * null, or when progressPaused is set.
 */
package com.pelvalia.ui;

import android.util.Log;

class ProgressUpdater implements Runnable {
    final AudioView audioView;

    ProgressUpdater(AudioView audioView) {
        this.audioView = audioView;
    }

    public void run() {

        if (audioView.progressPaused)
            return;

        if (audioView.mediaPlayer != null) {

            try {

                audioView.timeline.setProgress(audioView.mediaPlayer.getCurrentPosition());
                audioView.timeline.setSecondaryProgress(audioView.bufferedPosition);

                if (audioView.mediaPlayer.isPlaying()) {
                    audioView.postDelayed(this, 500);
                }

            } catch (Exception ex) {
                // When a player query fails, the bar resets to 0 and the repost chain ends until
                // the next start.
                Log.e("AudioView", "error setting progress", ex);
                audioView.timeline.setProgress(0);
                audioView.timeline.setSecondaryProgress(audioView.bufferedPosition);
            }
        }
    }
}
