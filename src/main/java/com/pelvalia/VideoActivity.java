/*
 * Plays the video at the intent's data URI in a VideoView with a media controller, showing a
 * cancelable loading dialog while it prepares. Completion, cancelling the loading dialog and the
 * back key all go through stopPlaybackAndFinish, which stops playback, hides the controller and
 * closes the activity. Playback is paused on pause and stopped on destroy. ControllerShowTask
 * shows the controller two seconds after each resume.
 */
package com.pelvalia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.MediaController;
import android.widget.VideoView;

import com.pelvalia.analytics.AnalyticsActivity;
import com.pelvalia.player.R;

public class VideoActivity
        extends AnalyticsActivity
        implements OnCancelListener {
    private static final String TAG = VideoActivity.class.getSimpleName();
    /**
     * Resolves to VideoActivity:position, built from the class's simple name.
     */
    public static final String POSITION_KEY = TAG + ":position";

    /**
     * Guards onStart so the URI is set and the dialog shown once per instance, not again after a
     * stop and restart.
     */
    private boolean started = false;

    VideoView videoView;
    MediaController mediaController;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layar_activity_video);

        videoView = (VideoView) findViewById(R.id.video);
        videoView.setOnCompletionListener(new VideoCompletionListener(this));
        mediaController = new MediaController(this, false);
        videoView.setMediaController(mediaController);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if(!started) {
            started = true;
            videoView.setVideoURI(getIntent().getData());
            // Dialog id 0 is the loading dialog built in onCreateDialog.
            showDialog(0);
            videoView.setOnPreparedListener(new VideoPreparedListener(this));
        }
    }

    final void dismissLoadingDialog() {
        try {
            // Any exception here is swallowed so callers can always go on to finish.
            removeDialog(0);
        } catch(Exception e) {
            // ignore failures while removing the dialog
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Delayed by 2000 ms and posted on the controller view.
        mediaController.postDelayed(new ControllerShowTask(this), 2000);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
        case 0:
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getText(R.string.video_loading));
            dialog.setOnCancelListener(this);
            return dialog;
        }
        return null;
    }

    public void onCancel(DialogInterface dialog) {
        dismissLoadingDialog();
        stopPlaybackAndFinish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        videoView.stopPlayback();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            stopPlaybackAndFinish();
        }
        // Back stops playback and finishes, then still passes the key to the superclass.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        videoView.pause();
        super.onPause();
    }

    /**
     * Forces a landscape configuration and lays out the media controller again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The orientation is overwritten before super, so the activity always handles the change
        // as landscape.
        newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;
        super.onConfigurationChanged(newConfig);
        if (mediaController != null) {
            mediaController.requestLayout();
        }
    }

    final void stopPlaybackAndFinish() {
        try {
            if(videoView != null) {
                videoView.stopPlayback();
            }
            if (mediaController != null) {
                mediaController.hide();
            }
        } catch(Exception e) {
            // Failures are logged, and finish still runs.
            Log.e(TAG, "stop playback failed", e);
        }
        finish();
    }

}
