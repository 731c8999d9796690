/*
 * Creates the audio player off the main thread from a URI, then hands it to the audio activity and
 * starts playback. doInBackground builds the player with MediaPlayer.create, which returns a
 * prepared player or null. onPostExecute passes the result to prepareAndPlay. That method releases
 * the player if the activity is closing, or shows an error dialog if creation failed. Otherwise it
 * attaches the buffering and completion listeners, sets up the timeline and labels, starts
 * playback and begins the progress updates.
 */
package com.pelvalia;

import android.app.AlertDialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;

import com.pelvalia.player.R;

class MediaLoadTask extends AsyncTask<Object, Object, Object> {

    final AudioActivity audioActivity;

    MediaLoadTask(AudioActivity audioActivity) {
        this.audioActivity = audioActivity;
    }

    protected MediaPlayer createPlayer(Uri... params) {
        // Only the first URI is used; a null result from create becomes the error dialog in
        // prepareAndPlay.
        return MediaPlayer.create(this.audioActivity, params[0]);
    }

    protected void prepareAndPlay(MediaPlayer player) {
        // A closing activity drops the result, and the player is released, not stored.
        if (this.audioActivity.isFinishing()) {
            if (player != null) {
                player.release();
            }
            return;
        }

        // Stored before the null check, so after a failure player stays null, which
        // PlaybackProgressTask checks before any update.
        this.audioActivity.player = player;
        if (this.audioActivity.player == null) {
            // The dialog is cancelable, and its OK button cancels it too, so both routes end in
            // AudioErrorCancelListener.
            new AlertDialog.Builder(this.audioActivity).setCancelable(true).setTitle(this.audioActivity.getText(R.string.audio_error_title))
                    .setMessage(this.audioActivity.getText(R.string.audio_error)).setPositiveButton(this.audioActivity.getText(R.string.ok), new DialogCancelListener(this))
                    .setOnCancelListener(new AudioErrorCancelListener(this)).show();
            return;
        }

        this.audioActivity.player.setOnBufferingUpdateListener(new BufferingListener(this));
        this.audioActivity.player.setOnCompletionListener(new CompletionListener(this));
        // The timeline works in milliseconds, the same unit as getCurrentPosition and the buffered
        // position from BufferingListener.
        this.audioActivity.timeline.setMax(this.audioActivity.player.getDuration());
        this.audioActivity.timeline.setEnabled(true);
        this.audioActivity.timeline.setVisibility(View.VISIBLE);
        this.audioActivity.playButton.setImageResource(android.R.drawable.ic_media_pause);
        this.audioActivity.playButton.setEnabled(true);
        this.audioActivity.playButton.setVisibility(View.VISIBLE);
        this.audioActivity.findViewById(R.id.progressLoading).setVisibility(View.GONE);
        this.audioActivity.findViewById(R.id.status).setVisibility(View.GONE);
        // Example: 245300 ms gives 245 s, shown as 04:05.
        int seconds = this.audioActivity.player.getDuration() / 1000;
        this.audioActivity.durationText.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        this.audioActivity.durationText.setVisibility(View.VISIBLE);
        this.audioActivity.currentPosition.setText(String.format("%02d:%02d", 0, 0));
        this.audioActivity.currentPosition.setVisibility(View.VISIBLE);
        this.audioActivity.player.start(); // auto start playback
        // Must come after start(), because the updater only reposts itself while isPlaying() is
        // true.
        this.audioActivity.handler.post(this.audioActivity.progressUpdater); // start playback progress updates

    }

    @Override
    protected void onPostExecute(Object result) {
        prepareAndPlay((MediaPlayer) result);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The first argument given to execute must be a Uri, or the cast fails.
        return createPlayer((Uri) params[0]);
    }
}
