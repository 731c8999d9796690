/*
 * Closes the video screen through stopPlaybackAndFinish as soon as playback reaches the end.
 */
package com.pelvalia;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

class VideoCompletionListener
implements OnCompletionListener
{
    final VideoActivity activity;

    VideoCompletionListener(VideoActivity activity) {
        this.activity = activity;
    }

    public void onCompletion(MediaPlayer player) {
    	activity.stopPlaybackAndFinish();
    }
}
