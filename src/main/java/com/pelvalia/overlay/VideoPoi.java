/*
 * Shows a video point of interest as a preview image with a play-button image over it, and starts
 * VideoActivity for the POI's url when touched. The constructor decodes the play button from
 * resources and, if the POI has a preview, asks the app repository to load it with this object as
 * callback; onLoaded then wraps the bitmap in imageSprite. Until then, draw and rayIntersect use
 * the play button alone. The renderer hands in a listener through onRendererAttached, which
 * performTap notifies on each touch-down.
 */
package com.pelvalia.overlay;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;

import com.pelvalia.VideoActivity;
import com.pelvalia.data.POI.POIObject;
import com.pelvalia.data.cache.ImageMode;
import com.pelvalia.data.cache.ResultCallback;
import com.pelvalia.player.R;
import com.pelvalia.player.vision.core.RendererListener;
import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.util.AppEnvironment;

import javax.microedition.khronos.opengles.GL10;

/**
 * Video POI: shows a still image with a play button and opens the video when tapped.
 *
 */
public class VideoPoi implements ResultCallback, Renderable, RendererListener {
    private static final String TAG = VideoPoi.class.getSimpleName();

    private ModelMatrix transform = new ModelMatrix();

    private ImageRenderable playButton;
    private ImageRenderable imageSprite;
    private String uri;
    private Context context;
    private VideoStateListener tapListener;

    public VideoPoi(Context context, POIObject poi) {
        this.context = context;
        uri = poi.url;

        Resources res = context.getResources();

        Bitmap btmp = BitmapFactory.decodeResource(res, R.drawable.video_play);
        playButton = new ImageRenderable(btmp);

        if (poi.previewImage != null) {
            AppEnvironment.requireInstance().getRepository().loadImage(poi.previewImage, this, ImageMode.NONE);
        }
    }

    @Override
    public int getZOrder() {
        return 1;
    }

    public boolean isLooping() {
        return false;
    }

    @Override
    public void draw(GL10 gl, ModelMatrix modelMatrix, float alpha, float brightness,
                     boolean focused, int sizeIndex) {
        // The button's 0.005 offset along local z goes into the transform field, while the preview
        // is drawn with modelMatrix as received.
        transform.copyFrom(modelMatrix);
        transform.translate(0f, 0f, 0.005f);

        if (imageSprite != null) {
            imageSprite.draw(gl, modelMatrix, alpha, brightness, focused, sizeIndex);
        }
        playButton.draw(gl, transform, alpha, brightness, focused, sizeIndex);
    }

    @Override
    public boolean isFullscreen() {
        return true;
    }

    @Override
    public boolean onTouch(MotionEvent motionEvent, float[] rayCoord, float[] rayHeading, int[] viewport) {
        // Only touch-down acts and is consumed; other actions return false. The listener is told
        // before the activity starts.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            performTap();

            Uri vidUri = Uri.parse(uri);
            Intent intent = new Intent(context, VideoActivity.class);
            intent.setData(vidUri);
            context.startActivity(intent);

            return true;
        }
        return false;
    }

    /**
     * Hit-tests the preview once it has loaded, otherwise the play button, using the caller's
     * transform.
     */
    public float rayIntersect(float[] rayCoord, float[] rayHeading, ModelMatrix transform) {
        if (imageSprite != null) {
            return imageSprite.rayIntersect(rayCoord, rayHeading, transform);
        } else {
            return playButton.rayIntersect(rayCoord, rayHeading, transform);
        }
    }

    @Override
    public boolean isDirty() {
        return false;
    }

    @Override
    public boolean isHitTestable() {
        return false;
    }

    @Override
    public void setVisible(boolean visible) {
    }
    
    @Override
    public void onFailed(String url) {
        Log.e(TAG, "Still Image loading failed");
    }

    /**
     * Replaces the preview sprite; the next draw and hit test use it.
     */
    public void onImageLoaded(String url, Bitmap image)
    {
        this.imageSprite = new ImageRenderable(image);
    }

    /**
     * Forwards to both sprites so their textures are uploaded again.
     */
    @Override
    public void reset() {
        if (imageSprite != null) {
            imageSprite.reset();
        }
        playButton.reset();
    }

    @Override
    public void release() {
        // do nothing
    }

    @Override
    public void onRendererAttached(VideoStateListener listener) {
        tapListener = listener;
    }

    /**
     * Sends a null event to the attached listener, and does nothing before onRendererAttached has
     * run.
     */
    public void performTap() {
        if (tapListener != null) {
            tapListener.onVideoEvent(null);
        }
    }

    /**
     * The repository delivers the image as Object, and it is cast to Bitmap here.
     */
    @Override
    public void onLoaded(String url, Object data) {
        onImageLoaded(url, (Bitmap) data);
    }
}
