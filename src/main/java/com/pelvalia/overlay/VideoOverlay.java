/*
 * Shows a video on a sprite in the scene and leaves the actual player to subclasses through the
 * abstract playback and state methods. The constructor decodes the play, rewind and fullscreen
 * icons, requests the poster image (which arrives through onLoaded) and starts a VideoLoadTask
 * thread. Each draw renders the video frame, then either the sprite with a timed fullscreen badge
 * while playing or the poster otherwise, then one status icon chosen from player state, and
 * finally reports auto-start to the attached VideoStateListener. setVisible starts or pauses
 * playback; a touch replays the video, starts it, or hands it to the fullscreen activity at the
 * current position.
 */
package com.pelvalia.overlay;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.VideoActivity;
import com.pelvalia.data.POI;
import com.pelvalia.data.cache.ImageMode;
import com.pelvalia.data.cache.ResultCallback;
import com.pelvalia.player.R;
import com.pelvalia.player.vision.core.RendererListener;
import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.util.AppEnvironment;

import javax.microedition.khronos.opengles.GL10;

abstract public class VideoOverlay extends AbstractSprite implements ResultCallback, RendererListener {
	private static final String TAG = VideoOverlay.class.getSimpleName();
	 
	/** Video start triangle icon. */ 
	private ImageRenderable playButton;
	
	/** Snapshot of the video. */
	private ImageRenderable posterTexture;

	/** Spin indication. */
	private ThrobberOverlay loadingOverlay;

	/** Video replay hook. */
	private ImageRenderable rewindButton;
	
	/** Fullscreen video button */
	private ImageRenderable fullscreenButton;
	
	/** Whether the video failed to load. */
	boolean videoFailed;

	/**
	 * Set by onRendererAttached; both notify methods do nothing while it is null.
	 */
	private VideoStateListener stateListener;
	
	/**
	 * Reused on every draw: mainTransform places the status icons and buttonTransform the
	 * fullscreen badge.
	 */
	private ModelMatrix mainTransform;
	private ModelMatrix buttonTransform;

	/**
	 * setVisible(true) sets animationPending, and the next playing frame turns it into
	 * animationStart. While animationStart is still 0, time minus it is huge, so the badge stays
	 * hidden.
	 */
	private boolean animationPending = false;
	private long animationStart = 0;

	/** Application context. */
	protected Context context;

	/**
	 * Set when playback is handed to the fullscreen video activity.
	 */
	protected boolean launched = false;

	/** Original movie url. */
	private String videoUrl;

	/**
	 * Starts armed, so checkAutoStart reports the first time the video becomes playable.
	 */
	private boolean armed = true;
	
	/**
	 * Initialize and start the overlay.
	 * 
	 * @param context Application context.
	 * @param content Video content description.
	 */
	public VideoOverlay(Context context, POI.POIObject content) {
		super(1);
		
		this.mainTransform = new ModelMatrix();
		this.buttonTransform = new ModelMatrix();
		
		this.context = context;
		this.videoUrl = content.url;
		
		setSize(1, 1);
		
		// Shown while isLoading reports buffering.
		loadingOverlay = new ThrobberOverlay(context);
		
		// prefetch play button
		Bitmap play = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.video_play);
		this.playButton = new ImageRenderable(play);
		
		// prefetch rewind
		Bitmap rewind = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.video_rewind);
		this.rewindButton = new ImageRenderable(rewind);
		
		// prefetch fullscreen
		Bitmap fullscreen = BitmapFactory.decodeResource(
				context.getResources(), R.drawable.video_fullscreen);
		this.fullscreenButton = new ImageRenderable(fullscreen);
		
		// load the preview immediately
		if (content.previewImage != null) {
			// Passing this as the callback means the result comes back through onLoaded or
			// onFailed; without a preview image, no poster is ever set.
			AppEnvironment.requireInstance().getRepository().loadImage(content.previewImage, this, ImageMode.NONE);
		}
		
		// load the underlying content async
		new Thread(new VideoLoadTask(this, content)).start();
	}
	
	/**
	 * Prepare resources for displaying video.
	 * 
	 * @param url Video url.
	 */
	abstract public boolean loadVideo(String url);

	/**
	 * Release any resources, after this has been called, any
	 * functionality associated with this renderable is unsupported.
	 */
	abstract protected void releasePlayer();

	/**
	 * Start video playback.
	 */
	abstract protected void startPlayback();

	/**
	 * Pause video playback.
	 */
	abstract protected void pausePlayback();

	/**
	 * Restart video playback.
	 */
	abstract protected void replay();

	/**
	 * Whether the video has been loaded.
	 * 
	 * @return ready state.
	 */
	abstract protected boolean isPrepared();
	
	/**
	 * Whether the video is prepared and buffered for playback.
	 * 
	 * @return ready state.
	 */
	abstract protected boolean isPlayable();

	/**
	 * Whether the video has finished playing.
	 * 
	 * @return end state.
	 */
	abstract protected boolean isFinished();

	/**
	 * Whether the video is buffering.
	 * 
	 * @return ready state.
	 */
	abstract protected boolean isLoading();

	/**
	 * Resolves the 1/1000 seconds offset into the stream.
	 * 
	 * @return Millisecond offset.
	 */
	abstract protected long getPosition();
	
	/**
	 * Draw the current video frame.
	 * 
	 * @param gl Graphics library.
	 */
	abstract protected void drawVideoFrame(GL10 gl);

	@Override
	public void draw(GL10 gl, ModelMatrix transformMatrix, float alpha, float brightness, boolean focused, int sizeIndex) {

		// Icons sit 0.005 in z in front of the frame, while the sprite and poster use the caller's
		// matrix moved by 0.003, so the icons are drawn over them.
		mainTransform.copyFrom(transformMatrix);
		mainTransform.translate(0, 0, 0.005f);
		
		transformMatrix.translate(0, 0, 0.003f);
		
		// The frame is drawn on every call, before anything else, whatever the player state.
		drawVideoFrame(gl);
		
		if ( isPrepared() && !isFinished() ) {

			long time = System.currentTimeMillis();

			// start animation
			if ( animationPending ) {
				// The badge clock starts on the first playing frame after becoming visible, not
				// when setVisible is called.
				animationStart = time;
				animationPending = false;
			}
			
			float opacity = 1;
			
			buttonTransform.copyFrom(transformMatrix);
			
			// Draws the base quad, which scales by this.scale in x.
			super.draw(gl, transformMatrix, alpha, brightness, focused, sizeIndex);
			
			// show the fullscreen button for a while after the start
			if ( time - animationStart < 5400 ) {
				
				// Badge timeline from animationStart: delta stays below zero for the first 2000
				// ms, the badge fades in over 200 ms, holds until delta 3200, and fades out by
				// 3400, which is 5400 ms in. For example, at 2100 ms delta is 100 and opacity is
				// 0.5; at 5300 ms delta is 3300 and opacity is also 0.5.
				long delta = (time - animationStart) - 2000;

				// fade in/out over 200 ms
				if ( delta < 200 ) {
					opacity = (float) delta / 200;
				} else if ( delta > 3200 ) {
					opacity = 1 - (float) (delta - 3200) / 200;
				}

				// The badge is 10 percent of the quad height and grows with scale when the quad is
				// wider than 1; for example, scale 1.6 gives size 0.16.
				float scale = Math.max(1, this.scale);
				float size = 0.1f * scale;

				// align button at bottom right
				float[] buttonScale = buttonTransform.getScale();
				// Offset to the bottom-right corner, inset by half the badge and multiplied by the
				// parent's scale. With scale 1.6 and size 0.16, x is 0.5 × 1.44 = 0.72 times the x
				// scale and y is -0.5 × 0.84 = -0.42 times the y scale. The small z lifts the
				// badge off the video.
				float[] translate = new float[] { 
						0.5f * (this.scale - size) * buttonScale[0], 
						-0.5f * (1 - size) * buttonScale[1], 
						0.0003f * buttonScale[0], 
						1 };
				float[] position = new float[4];
				
				buttonTransform.scaleBy(size, size, 1);
				
				// The offset is run through the badge matrix and divided by w before it is used as
				// a translation.
				Matrix.multiplyMV(position, 0, buttonTransform.getMatrix(), 0, translate, 0);
				buttonTransform.translate(position[0] / position[3], position[1] / position[3], position[2] / position[3]);
				
				// Alpha writes are masked while the badge draws, so it leaves the destination
				// alpha unchanged; the mask is restored right after.
				gl.glColorMask(true, true, true, false);
				
				fullscreenButton.draw(gl, buttonTransform, 
						opacity, 
						brightness, 
						focused, sizeIndex);
				
				gl.glColorMask(true, true, true, true);
			}
		} else if ( posterTexture != null ) {
			// When not playing, the poster stands in for the video once it has loaded.
			posterTexture.draw(gl, transformMatrix, alpha, brightness, focused, sizeIndex);
		}
		
		// Icon priority is rewind when finished, then play when the video failed or is prepared
		// but not playable, then the throbber while buffering.
		if ( isFinished() && rewindButton != null ) {
			rewindButton.draw(gl, mainTransform, alpha, brightness, focused, sizeIndex);
		} else if ( videoFailed || ( !isPlayable() && isPrepared() ) ) {
			playButton.draw(gl, mainTransform, alpha, brightness, focused, sizeIndex);
		} else if ( isLoading() ) {
			loadingOverlay.draw(gl, mainTransform, alpha, brightness, focused, sizeIndex);
		}
		
		// checkAutoStart changes armed, so it runs exactly once per draw, after all drawing.
		if ( checkAutoStart() ) {
			notifyVideoEvent();
		}
		
	}

	@Override
	protected void drawContent(GL10 gl) {
		// no content
	}

	@Override
	public boolean isFullscreen() {
		return true;
	}

	@Override
	public boolean onTouch(MotionEvent event, float[] startVector, float[] direction, int[] viewport) {
		
		// replay on completion
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {

			if ( isFinished() ) {
				replay();
			} else {
				
				// is starting
				if ( videoFailed || isPlayable() ) {

					// load data directly
					Uri path = Uri.parse(videoUrl);
					Intent intent = new Intent(context, VideoActivity.class);
					intent.setData(path);
					intent.putExtra(VideoActivity.POSITION_KEY, getPosition());
					context.startActivity(intent);					

					launched = true;

					notifyPlayChanged(false);
				} else {
					startPlayback();
				}
			}
			return true;
		} else {
			return super.onTouch(event, startVector, direction, viewport);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		
		super.setVisible(visible);

		if (visible) {
			
			// A finished video is not restarted on becoming visible; only a touch replays it.
			if ( isFinished() ) {
				// do not start
			} else {
				startPlayback();

				// trigger start animation
				animationPending = true;
			}
		} else {
			// Hiding always pauses, even when the video has finished.
			pausePlayback();
		}
	}

	@Override
	public boolean isLooping() {
		return false;
	}

	@Override
	public void onFailed(String uri) {
		Log.e(TAG, "Still Image loading failed");
    }

	/**
	 * Sets the poster.
	 * 
	 * @param uri Image location.
	 * @param poster Snapshot texture.
	 */
	public void setPoster(String uri, Bitmap poster) {
		// Replaces any earlier poster; draw picks up the new one on its next frame.
		this.posterTexture = new ImageRenderable(poster);
	}

	@Override
	public void release() {
		releasePlayer();
	}

	@Override
	public void onRendererAttached(VideoStateListener listener) {
		this.stateListener = listener;
	}

	@Override
	public void onLoaded(String key, Object result) {
		// The result is cast to Bitmap, so any other type throws ClassCastException here.
		setPoster(key, (Bitmap) result);
	}
	
	/**
	 * Send a video state notification to the listener.
	 */
	public void notifyVideoEvent() {
		if ( stateListener != null ) {
			stateListener.onVideoEvent(this);
		}
	}

	/**
	 * Send a video state notification to the listener.
	 * 
	 * @param playing Play state.
	 */
	public void notifyPlayChanged(boolean playing) {
		if ( stateListener != null ) {
			stateListener.onVideoPlayChanged(this, playing);
		}
	}

	@Override
	public void reset() {
		super.reset();
		if ( posterTexture != null ) {
			posterTexture.reset();			
		}
		if ( loadingOverlay != null ) {
			loadingOverlay.reset();
		}
		if ( playButton != null ) {
			playButton.reset();
		}
		if ( rewindButton != null ) {
			rewindButton.reset();
		}
	}

	/**
	 * Whether the video has become playable since it was last armed;
	 * finishing the video arms it again.
	 */
	private boolean checkAutoStart() {
		// Example sequence: the video becomes playable, so this returns true once and disarms.
		// When it later finishes, it is re-armed, and after a replay it returns true again as soon
		// as it is playable and not buffering.
		if ( !armed && isFinished() ) {
			armed = true;
		}
		
		if ( armed && isPlayable() && !isLoading() ) {
			armed = false;
			return true;
		}
		
		return false;
	}
}
