/*
 * Maps MediaPlayer buffering start and end info events onto the video's buffering flag, which
 * isLoading reports; only these two events return true as handled.
 */
package com.pelvalia.overlay;

import android.media.MediaPlayer;

class VideoInfoListener implements MediaPlayer.OnInfoListener {

  final VideoRenderable video;

  VideoInfoListener(VideoRenderable video) {
    this.video = video;
  }

  @Override
  public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
    switch (what) {
    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
      video.buffering = true;
      return true;
    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
      video.buffering = false;
      return true;
    default:
      return false;
    }
  }
}
