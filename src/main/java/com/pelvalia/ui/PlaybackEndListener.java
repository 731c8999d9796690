/*
 * MediaLoader attaches it to each new player; on completion it only swaps the button image, and
 * the player stays stopped at its end.
 */
package com.pelvalia.ui;

import android.media.MediaPlayer;

import com.pelvalia.player.R;

/**
 * At the end of the track the play button shows play again, so a tap replays it.
 */
class PlaybackEndListener implements MediaPlayer.OnCompletionListener {
    final AudioView audioView;

    PlaybackEndListener(AudioView audioView) {
        this.audioView = audioView;
    }

    public void onCompletion(MediaPlayer mp) {
        audioView.playButton.setImageResource(R.drawable.btn_player_play_x);
    }
}
