/*
 * Plays an audio stream given as the intent's data URI, with a play/pause button, a seek bar and
 * position and duration labels. Each start hides the controls, shows a loading indicator and hands
 * the URI to MediaLoadTask. PlayButtonListener, SeekBarListener and PlaybackProgressTask all
 * receive this activity and work on its package-private player, views, handler and progress
 * fields. The player is paused on pause and released on stop. Menu, home or a cancelled dialog
 * stop playback and close the screen.
 */
package com.pelvalia;

import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.pelvalia.analytics.AnalyticsActivity;
import com.pelvalia.player.R;

public class AudioActivity
extends AnalyticsActivity
implements OnCancelListener
{
    /**
     * Null until a player is assigned and again after onStop; every method here checks for null
     * before using it.
     */
    MediaPlayer player = null;
    
    // Play button to start/stop audio playback
    ImageButton playButton;
    // Used to skip through the audio track
    SeekBar timeline;
    TextView currentPosition;
    TextView durationText;
    // Used to post the progress updater
    Handler handler;
    int progress = 0;
    
    /**
     * Posted to the handler when playback starts.
     */
    Runnable progressUpdater = new PlaybackProgressTask(this);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created in onCreate, so it posts to the main thread, where progressUpdater can touch the
        // views.
        handler = new Handler();
        
        setContentView(R.layout.layar_activity_audio);
        
        playButton = (ImageButton) findViewById(R.id.btnPlay);
        playButton.setOnClickListener(new PlayButtonListener(this));
        playButton.setEnabled(false);
        
        timeline = (SeekBar) findViewById(R.id.timeline);
        timeline.setOnSeekBarChangeListener(new SeekBarListener(this));
        timeline.setEnabled(false);
        
        currentPosition = (TextView) findViewById(R.id.currentPosistion);
        durationText = (TextView) findViewById(R.id.duration);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so a return to the screen puts it back in the loading state and
        // loads the stream from scratch.
        progress = 0;
        findViewById(R.id.progressLoading).setVisibility(View.VISIBLE);
        findViewById(R.id.status).setVisibility(View.VISIBLE);
        playButton.setVisibility(View.GONE);
        timeline.setVisibility(View.GONE);
        currentPosition.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
        new MediaLoadTask(this)
            .execute(getIntent().getData());
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(player != null && player.isPlaying()) {
            player.pause();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart loads a new player, so this one is released.
        if(player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Menu and home both stop playback and close the activity, and the key is consumed.
        if(keyCode == KeyEvent.KEYCODE_MENU || keyCode == KeyEvent.KEYCODE_HOME) {
            if(player != null) {
                player.stop();
            }
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onCancel(DialogInterface dialog) {
        if(player != null) {
            player.stop();
        }
        finish();
    }

}
