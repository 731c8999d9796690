/*
 * Once the video player is prepared, seeks to the start position from the intent's POSITION_KEY
 * extra (0 if absent), and VideoSeekListener starts playback when the seek completes.
 */
package com.pelvalia;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;

/**
 * Listener that is invoked when media player is ready.
 *
 */
class VideoPreparedListener implements OnPreparedListener{

    final VideoActivity videoActivity;

    VideoPreparedListener(VideoActivity videoActivity) {
        this.videoActivity = videoActivity;
    }


    @Override
    public void onPrepared(MediaPlayer mp) {

        // Returning here means the seek listener is never set, so playback never starts.
        if (this.videoActivity.videoView == null || this.videoActivity.isFinishing()) {
            return;
        }

        mp.setOnSeekCompleteListener(new VideoSeekListener(this));
        // The long extra is cast to an int of milliseconds, e.g. 90000 seeks 1.5 minutes in.
        mp.seekTo((int) videoActivity.getIntent().getLongExtra(VideoActivity.POSITION_KEY, 0));

    }
}
