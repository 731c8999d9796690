/*
 * Audio player panel, hidden until play is called. play cancels any pending load, stops and
 * releases the current MediaPlayer, and puts the timeline and button into a loading state. It then
 * starts a MediaLoader on the intent's data URI and shows the panel. The package-private fields
 * are state shared with PlayClickListener, CloseClickListener, SeekListener and ProgressUpdater,
 * which read them directly.
 */
package com.pelvalia.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.player.R;

public class AudioView extends LinearLayout {

    private View closeButton;
    MediaPlayer mediaPlayer = null;
    /**
     * Shown as the timeline's secondary progress by ProgressUpdater; reset to 0 on each play.
     */
    int bufferedPosition = 0;
    /**
     * While true, ProgressUpdater returns without updating or reposting itself.
     */
    boolean progressPaused;
    ImageView playButton;
    /**
     * Progress is in milliseconds: ProgressUpdater sets it from getCurrentPosition, and
     * SeekListener passes user progress to seekTo.
     */
    SeekBar timeline;
    TextView durationText;
    Runnable progressUpdater;
    private MediaLoader mediaLoader;

    public AudioView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        progressUpdater = new ProgressUpdater(this);

        // Hidden until play or a load makes it visible.
        setVisibility(View.GONE);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layar_view_audio, this, true);

        playButton = (ImageView) findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new PlayClickListener(this));
        // Starts disabled; PlayClickListener also ignores clicks while mediaPlayer is null.
        playButton.setEnabled(false);

        closeButton = findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new CloseClickListener(this));

        timeline = (SeekBar) findViewById(R.id.timeline);
        timeline.setOnSeekBarChangeListener(new SeekListener(this));
        durationText = (TextView) findViewById(R.id.duration);
    }

    /**
     * The exception is printed and swallowed so release still runs afterwards; for example, stop
     * throws IllegalStateException on a player that was never prepared.
     */
    private static void stopPlayer(MediaPlayer player) {
        try {
            player.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void releasePlayer(MediaPlayer player) {
        try {
            player.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Play url
    public void play(Intent intent, Activity activity) {

        bufferedPosition = 0;

        // A load still running for the previous media would hand over a second player.
        if (mediaLoader != null) {
            mediaLoader.cancel();
        }

        // stop and release
        if (mediaPlayer != null) {
            // The old player is stopped and released before the new loader starts, and the field
            // is nulled so hasMedia reports false during loading.
            stopPlayer(mediaPlayer);
            releasePlayer(mediaPlayer);
            mediaPlayer = null;
        }

        timeline.setEnabled(false);
        timeline.setIndeterminate(true);
        timeline.setProgress(0);
        durationText.setText("  ");
        playButton.setImageResource(R.drawable.btn_player_pause_x);

        // The loader holds this view and the activity; close clears its activity field.
        mediaLoader = new MediaLoader(this, activity);
        mediaLoader.execute(intent.getData());
        setVisibility(View.VISIBLE);
    }

    void hide() {
        setVisibility(View.GONE);
    }

    public boolean hasMedia() {
        return mediaPlayer != null;
    }

    public void start() {
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }

    public void pause() {
        if (mediaPlayer != null) {
            mediaPlayer.pause();
        }
    }

    /**
     * With nothing loading or playing, this only hides the panel.
     */
    public void close() {
        if (mediaLoader != null) {
            mediaLoader.cancel();
        }

        // release player
        if (mediaPlayer != null) {
            stopPlayer(mediaPlayer);
            releasePlayer(mediaPlayer);
            mediaPlayer = null;
        }

        // After cancel, the loader's activity is cleared and the reference dropped, so a later
        // play or close does not cancel it again.
        if (mediaLoader != null) {
            Log.w("AudioView", "mediaLoader is not null - killing");
            mediaLoader.activity = null;
            mediaLoader = null;
        }

        setVisibility(View.GONE);
    }
}
