/*
 * On playback completion, sets the video's ended flag and clears playing, so VideoRenderable
 * reports isFinished true and isPlayable false.
 */
package com.pelvalia.overlay;

import android.media.MediaPlayer;
import android.util.Log;

class VideoCompletionListener implements MediaPlayer.OnCompletionListener {
  final VideoRenderable video;

  VideoCompletionListener(VideoRenderable video) {
    this.video = video;
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    Log.d(VideoRenderable.TAG, "video completed");
    video.ended = true;
    video.playing = false;
  }
}
