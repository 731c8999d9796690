/*
 * Clears the video's buffering flag once the player is prepared, so isLoading reports false.
 */
package com.pelvalia.overlay;

import android.media.MediaPlayer;

class VideoPreparedListener implements MediaPlayer.OnPreparedListener {
  final VideoRenderable video;

  VideoPreparedListener(VideoRenderable video) {
    this.video = video;
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    video.buffering = false;
  }
}
