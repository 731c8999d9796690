/*
 * Toggles playback of the activity's player on each click and swaps the button icon; it does
 * nothing while no player is loaded.
 */
package com.pelvalia;

import android.view.View;
import android.view.View.OnClickListener;

class PlayButtonListener
implements OnClickListener
{
    final AudioActivity activity;

    PlayButtonListener(AudioActivity activity) {
        this.activity = activity;
    }

    public void onClick(View v) {
        if(activity.player != null) {
            if(activity.player.isPlaying()) {
                activity.player.pause();
                activity.playButton.setImageResource(android.R.drawable.ic_media_play);
            }
            else {
                activity.player.start();
                // Each start posts progressUpdater to the main-thread handler, and the icon then
                // offers pause.
                activity.handler.post(activity.progressUpdater);
                activity.playButton.setImageResource(android.R.drawable.ic_media_pause);
            }
        }
    }
}
