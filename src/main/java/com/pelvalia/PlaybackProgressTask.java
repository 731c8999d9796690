/*
 * Refreshes the audio screen's elapsed time and timeline from the player, then reposts itself on
 * the activity handler every 500 ms while playback runs. Once playback stops, updates cease until
 * something posts the task again.
 */
package com.pelvalia;

class PlaybackProgressTask implements Runnable {

    final AudioActivity audioActivity;

    PlaybackProgressTask(AudioActivity audioActivity) {
        this.audioActivity = audioActivity;
    }

    @Override
    public void run() {
        if (this.audioActivity.player == null) {
            return;
        }

        // update playback timeline
        int seconds = this.audioActivity.player.getCurrentPosition() / 1000;
        // Example: 125400 ms gives 125 s, shown as 02:05.
        this.audioActivity.currentPosition.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        this.audioActivity.timeline.setProgress(this.audioActivity.player.getCurrentPosition());
        // The secondary bar shows the buffered position that BufferingListener keeps in progress.
        this.audioActivity.timeline.setSecondaryProgress(this.audioActivity.progress);

        if (this.audioActivity.player.isPlaying()) {
            this.audioActivity.handler.postDelayed(this, 500); // call itself every 500ms
        }
    }

}
