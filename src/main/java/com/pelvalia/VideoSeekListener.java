package com.pelvalia;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnSeekCompleteListener;

/**
 * Seek listener that is invoked when seeking to the start position has completed.
 *
 */
class VideoSeekListener implements OnSeekCompleteListener {
    final VideoPreparedListener preparedListener;

    VideoSeekListener(VideoPreparedListener preparedListener) {

        this.preparedListener = preparedListener;
    }

    /**
     * The seek to the saved start position is done, so playback begins here and nowhere earlier.
     */
    @Override
    public void onSeekComplete(MediaPlayer mp) {

        this.preparedListener.videoActivity.dismissLoadingDialog();
        this.preparedListener.videoActivity.videoView.start();
    }

}
