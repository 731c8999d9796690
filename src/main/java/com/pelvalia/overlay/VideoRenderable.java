package com.pelvalia.overlay;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLES11Ext;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import com.pelvalia.data.POI;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders video to a surface texture, which gets rendered into OpenGL.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class VideoRenderable extends VideoOverlay {
  static final String TAG = VideoRenderable.class.getSimpleName();

  private MediaPlayer mediaPlayer;
  private SurfaceTexture surfaceTexture;

  /**
   * Starts true so the video reports loading until prepared. These flags are written by the
   * MediaPlayer listener classes.
   */
  boolean buffering = true;
  boolean playing;
  boolean ended;
  private boolean surfaceAttached;
  private float[] textureMatrix = new float[16];

  public VideoRenderable(Context context, POI.POIObject poi) {
    super(context, poi);
  }

  /**
   * prepare() blocks until the source is ready. On any failure the new player is released, the
   * player field stays null and loading is cleared.
   */
  @Override
  public boolean loadVideo(String url) {
    MediaPlayer player = null;
    try {
      player = new MediaPlayer();
      player.setOnVideoSizeChangedListener(new VideoSizeListener(this));
      player.setOnPreparedListener(new VideoPreparedListener(this));
      player.setOnInfoListener(new VideoInfoListener(this));
      player.setOnCompletionListener(new VideoCompletionListener(this));
      player.setDataSource(context, Uri.parse(url));
      player.prepare();
      // Assigned only after prepare succeeds, so a null check elsewhere means no usable player.
      mediaPlayer = player;
      return true;
    } catch (Exception e) {
      Log.d(TAG, "Failed to load video");
      if (player != null) player.release();
      buffering = false;
    }
    return false;
  }

  @Override
  public void releasePlayer() {
    if (mediaPlayer != null) {
      mediaPlayer.release();
      mediaPlayer = null;
    }
    if (surfaceTexture != null) {
      surfaceTexture.release();
      surfaceTexture = null;
    }
  }

  @Override
  protected void startPlayback() {
    if (mediaPlayer != null) {
      // Listeners are told once, on the first start after launch.
      if (launched) {
        launched = false;
        notifyPlayChanged(true);
      }
      mediaPlayer.start();
      playing = true;
      ended = false;
    }
  }

  @Override
  protected void pausePlayback() {
    if (mediaPlayer != null) mediaPlayer.pause();
    playing = false;
  }

  /**
   * Only valid after loadVideo succeeded, since mediaPlayer is dereferenced unchecked.
   */
  @Override
  protected void replay() {
    mediaPlayer.seekTo(0);
    startPlayback();
  }

  @Override
  protected long getPosition() {
    return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
  }

  @Override
  protected boolean isPrepared() {
    // Once the surface texture is attached and playback has started,
    // we are ready to render
    return surfaceAttached;
  }

  @Override
  protected boolean isPlayable() {
    return playing;
  }

  @Override
  protected boolean isLoading() {
    return buffering;
  }

  @Override
  protected boolean isFinished() {
    return ended;
  }

  /**
   * Runs on the GL thread. The external texture is made on the first frame, and playback starts
   * only once the player's surface is attached here, which also makes isPrepared true.
   */
  @Override
  protected void drawVideoFrame(GL10 gl) {
    // Create a texture object that will render the video
    if (surfaceTexture == null) {
      int[] tex = new int[1];
      gl.glGenTextures(1, tex, 0);
      textureId = tex[0];
      surfaceTexture = new SurfaceTexture(textureId);
    }

    // Attach the media player to the texture
    if (!surfaceAttached && mediaPlayer != null && surfaceTexture != null) {
      mediaPlayer.setSurface(new Surface(surfaceTexture));
      surfaceAttached = true;
      startPlayback();
    }
  }

  @Override
  protected void bindTexture(GL10 gl) {
    if (mediaPlayer == null) return;

    gl.glEnable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
    // Latches the newest decoded frame into the bound external texture.
    surfaceTexture.updateTexImage();
    surfaceTexture.getTransformMatrix(textureMatrix);
    // Only scale and translation terms map the corners 0 and 1. For example, m[0]=1, m[12]=0,
    // m[5]=-1, m[13]=1 give sx0=0, sx1=1, sy0=1, sy1=0.
    float sx0 = textureMatrix[0] * 0f + textureMatrix[12] * 1f;
    float sx1 = textureMatrix[0] * 1f + textureMatrix[12] * 1f;
    float sy0 = textureMatrix[5] * 0f + textureMatrix[13] * 1f;
    float sy1 = textureMatrix[5] * 1f + textureMatrix[13] * 1f;
    setTextureRect(sx0, sx1, sy1, sy0);
  }

  @Override
  protected void restoreState(GL10 gl) {
    gl.glDisable(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
  }

  @Override
  public void onFailed(String url) {
    super.onFailed(url);
  }

  /**
   * The old surface texture is released. The next drawVideoFrame then creates a new texture,
   * reattaches the player and calls startPlayback again.
   */
  @Override
  public void reset() {
    super.reset();
    if (surfaceTexture != null) surfaceTexture.release();
    surfaceTexture = null;
    surfaceAttached = false;
  }

}
