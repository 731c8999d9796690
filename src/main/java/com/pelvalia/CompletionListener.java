/*
 * When audio playback reaches its end, puts the play icon back on the play button and closes the
 * audio activity.
 */
package com.pelvalia;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

class CompletionListener implements OnCompletionListener{

    final MediaLoadTask loadTask;

    CompletionListener(MediaLoadTask loadTask) {
        this.loadTask = loadTask;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        this.loadTask.audioActivity.playButton.setImageResource(android.R.drawable.ic_media_play);
        this.loadTask.audioActivity.finish();
    }

}
