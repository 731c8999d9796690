/*
 * Toggles the AudioView player between paused and playing and swaps the button icon; starting
 * playback also posts the progress updater, which keeps reposting itself while the player plays.
 * Clicks before a player exists do nothing.
 */
package com.pelvalia.ui;

import android.view.View;

import com.pelvalia.player.R;

class PlayClickListener implements View.OnClickListener {
    final AudioView audioView;

    PlayClickListener(AudioView audioView) {
        this.audioView = audioView;
    }

    public void onClick(View v) {
        if (audioView.mediaPlayer == null)
            return;

        if (audioView.mediaPlayer.isPlaying()) {
            audioView.mediaPlayer.pause();
            audioView.playButton.setImageResource(R.drawable.btn_player_play_x);
        } else {
            audioView.mediaPlayer.start();
            audioView.post(audioView.progressUpdater);
            audioView.playButton.setImageResource(R.drawable.btn_player_pause_x);
        }
    }
}
