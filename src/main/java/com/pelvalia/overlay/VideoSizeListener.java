package com.pelvalia.overlay;

import android.media.MediaPlayer;

class VideoSizeListener implements MediaPlayer.OnVideoSizeChangedListener {
  final VideoRenderable video;

  VideoSizeListener(VideoRenderable video) {
    this.video = video;
  }

  @Override
  public void onVideoSizeChanged(MediaPlayer mediaPlayer, int width, int height) {
    // Scale is the aspect ratio. For example, 1280x720 gives about 1.78. A size of 0 (not known
    // yet, or no video track) keeps the scale.
    if (width > 0 && height > 0) {
      video.setScale((float)width / height);
    }
  }
}
