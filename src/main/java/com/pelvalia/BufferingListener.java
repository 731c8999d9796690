/*
 * Turns the audio player's buffering percentage into a buffered position in milliseconds, stored
 * on the audio activity.
 */
package com.pelvalia;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;

class BufferingListener implements OnBufferingUpdateListener{

    final MediaLoadTask loadTask;

    BufferingListener(MediaLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // Example: a 245000 ms track at 40% gives 2450 * 40 = 98000, which PlaybackProgressTask
        // shows as the timeline's secondary progress.
        this.loadTask.audioActivity.progress = (mp.getDuration() / 100) * percent;
    }

}
