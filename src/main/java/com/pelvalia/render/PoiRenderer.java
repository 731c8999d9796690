/*
 * Turns a POI into per-frame model transforms and hands them, with a drawable, to the renderer's
 * draw call. Each draw rebuilds the shared modelMatrix from the POI's offset, transform,
 * distance-based block scale and active animations, and intersect and handleTouch reuse that
 * matrix. The matrix is therefore only current after a draw. Animation starts are queued while no
 * real drawable exists and replayed once one appears. updatePoi swaps in newer data for the same
 * POI and decides whether the renderer can be kept.
 */
package com.pelvalia.render;

import android.view.MotionEvent;

import com.pelvalia.data.POI;
import com.pelvalia.player.vision.core.ContentPOIRenderer;
import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.render.anim.PoiAnimation;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.LayerContainer;
import com.pelvalia.overlay.Renderable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The abstract base class for the wrappers of renderable poi content.
 *
 */
public abstract class PoiRenderer implements LayerContainer {

    private static final String TAG = PoiRenderer.class.getSimpleName();

    public POI poi;

    public ContentManager manager;

    /**
     * Rebuilt from scratch on every draw and read afterwards by intersect and handleTouch.
     */
    private ModelMatrix modelMatrix;

    private ModelMatrix tempMatrix; // used for intersection computations

    private float altitude;

    /**
     * Set by updateAnimations once the state 2 animations have all ended; updatePoi then refuses
     * reuse.
     */
    public boolean animationsDone;

    public boolean visible;

    public boolean drawn;
    public boolean enlarged;
    protected boolean selected;

    /**
     * True while only the loading overlay stands in for the drawable; animation starts are then
     * queued in pendingAnimations.
     */
    private boolean useLocalAnimations = true;

    private ArrayList pendingAnimations;

    private float zoomLevel = 0f;
    /**
     * Set by setZoomLevel and passed to the drawable on each draw.
     */
    private float scale = 1f;

    /**
     * Any poi.poiType other than 3 or 4 gives null.
     */
    public static PoiRenderer createRenderer(POI poi, ContentManager manager) {
        switch (poi.poiType) {
            case 3:
            case 4:
                return new ContentPOIRenderer(poi, manager);
        }
        return null;
    }

    public PoiRenderer(POI poi, ContentManager manager) {
        this.poi = poi;
        this.manager = manager;
        modelMatrix = new ModelMatrix();
        tempMatrix = new ModelMatrix();
        useLocalAnimations = true;
    }

    protected abstract boolean isReady();

    protected abstract Renderable getDrawable();

    public abstract void rebuild();

    public abstract void prepareModel();

    public ModelMatrix getModelMatrix() {
        return modelMatrix;
    }

    @Override
    public void draw(GL10 gl, float alpha, float scope, int inScope) {
        // Cleared each frame and set again only when a non-looping drawable is drawn.
        visible = false;
        Renderable drawable = getDrawable();
        if (drawable == null) {
            // With no drawable and not ready, nothing is drawn and drawn stays unchanged.
            if (!isReady()) {
                return;
            }
            setLocalAnimations(true);
            drawable = manager.getLoadingOverlay();
            setLocalAnimations(true);
        } else {
            // Leaving local mode replays any queued animation states on the POI's controller.
            setLocalAnimations(false);
        }
        if (drawable != null && !drawable.isLooping()) {
            visible = true;
        }
        // basic setup of position, rotation etc
        modelMatrix.reset();
        // ModelMatrix accumulates translations, so the reset above keeps frames from compounding.
        modelMatrix.translate(poi.offsetX, poi.offsetY, altitude);

        float objectSize = 1f;
        if (poi.transform != null) {
            float[] poiTrans = poi.transform.translation;
            modelMatrix.translate(poiTrans[0], poiTrans[1], poiTrans[2]);
            // The heading follows -orientation when the drawable is dirty or the transform asks
            // for it; the fixed angle below is applied only when it is not dirty.
            if (drawable.isDirty() || poi.transform.followOrientation) {
                modelMatrix.rotate(-poi.orientation, 0, 0, 1);
            }
            if (!drawable.isDirty() && poi.transform.angle != 0) {
                modelMatrix.rotate(poi.transform.angle, poi.transform.axis[0], poi.transform.axis[1], poi.transform.axis[2]);
            }
            // objectSize tracks the uniform scale so type 3 objects can later be lifted by half
            // their size.
            objectSize = poi.transform.scale;
            modelMatrix.scaleBy(objectSize, objectSize, objectSize);
        } else if (drawable.isDirty()) {
            modelMatrix.rotate(-poi.orientation, 0, 0, 1);
        }

        // per-z-order transforms
        switch (drawable.getZOrder()) {
            // Model scale multiplies into objectSize, so the later upright lift uses the combined
            // size; z-orders other than 1 and 2 get no extra scale.
            case 1:
                if (poi.model != null) {
                    objectSize *= poi.model.scale;
                    modelMatrix.scaleBy(poi.model.scale, poi.model.scale, poi.model.scale);
                }
                break;
            case 2:
                // Example: with scope 500, maxScale is 40; distance 25 gives 8, 50 gives 16,
                // 275 gives 16 + 24 * 225 / 450 = 28, and 500 gives 40. scope must not be
                // 50, or distances past 50 divide by zero.
                float maxScale = scope / 12.5f;
                float blockScale;
                if (poi.distance <= 50) {
                    blockScale = poi.distance / 50f * 16;
                } else {
                    blockScale = 16 + (maxScale - 16) * (poi.distance - 50) / (scope - 50);
                }
                // Clamp: distance 10 gives 3.2, raised to 8.
                if (blockScale < 8) {
                    blockScale = 8;
                }
                // Here objectSize replaces the transform scale and is taken before the 1.2
                // enlargement, so enlarged POIs are lifted by their normal half size.
                objectSize = blockScale;
                if (enlarged) {
                    // For example, 28 becomes 33.6.
                    blockScale = (float) (blockScale * 1.2);
                }
                modelMatrix.scaleBy(blockScale, blockScale, blockScale);
                break;
        }

        // Animations add onto the base pose, before the geo upright turn and lift below.
        updateAnimations();

        // geo objects are turned upright and lifted by half their size
        if (poi.poiType == 3 && drawable.isHitTestable()) {
            modelMatrix.rotate(90, 1f, 0f, 0f);
            // The lift goes into the separate translation, applied before the rotation; objectSize
            // 16 lifts by 8.
            modelMatrix.translate(0, 0, objectSize / 2);
        }

        drawable.draw(gl, modelMatrix, alpha, scale, enlarged, inScope);
        drawn = true;
    }

    /*
     * Takes over the state of newPoi, rebuilding the rendering when the properties that affect it have changed.
     * Returns null when this renderer can no longer be reused for the new POI.
     */
    public PoiRenderer updatePoi(POI newPoi, boolean rebuildIcons) {
        // Returns this renderer when it can be kept, or null when the caller must replace it.
        if (newPoi == poi) {
            return this;
        }
        // After the delete state has finished, the renderer is not reused.
        if (animationsDone) {
            return null;
        }
        // A POI with another id leaves this renderer and its POI untouched.
        if (!poi.id.equals(newPoi.id)) {
            return this;
        }
        if (newPoi.kind != poi.kind) {
            return null;
        }
        // Update-state animations still at their defaults are set up to run from the old POI's
        // pose to the new one.
        for (PoiAnimation anim : (List<PoiAnimation>) newPoi.animations.getAnimations(1)) {
            if (anim.isIdentity()) {
                anim.initFrom(poi, newPoi);
            }
        }
        // Carries over running states; copyStateFrom stops and clears the old POI's update
        // animations first.
        newPoi.animations.copyStateFrom(poi.animations);
        boolean doRebuild = false;
        if (poi.style != newPoi.style) {
            doRebuild = true;
        }
        // Only a change between present and absent counts; a different non-null URL does not
        // trigger a rebuild.
        if (poi.imageUrl == null && newPoi.imageUrl != null || poi.imageUrl != null && newPoi.imageUrl == null) {
            doRebuild = true;
        }
        if (poi.model == null && newPoi.model != null || poi.model != null && newPoi.model == null) {
            doRebuild = true;
        }
        if (poi.model != null && newPoi.model != null) {
            // A change to null is caught by equals returning false for a null argument.
            if (poi.model.primarySource == null && newPoi.model.primarySource != null || poi.model.primarySource != null && !poi.model.primarySource.equals(newPoi.model.primarySource)) {
                doRebuild = true;
            }
            if (poi.model.secondarySource == null && newPoi.model.secondarySource != null || poi.model.secondarySource != null && !poi.model.secondarySource.equals(newPoi.model.secondarySource)) {
                doRebuild = true;
            }
        }
        // Assigned before rebuild so rebuild reads the new POI.
        poi = newPoi;
        if (doRebuild) {
            rebuild();
        }
        return this;
    }

    private void setLocalAnimations(boolean local) {
        useLocalAnimations = local;
        // Queued states are replayed in the order they were started, then the queue is dropped.
        if (!useLocalAnimations && pendingAnimations != null) {
            Iterator iter = pendingAnimations.iterator();
            while (iter.hasNext()) {
                poi.animations.startState(((Integer) iter.next()).intValue());
            }
            pendingAnimations = null;
        }
    }

    public void startAnimation(int state) {
        if (useLocalAnimations) {
            if (pendingAnimations == null) {
                pendingAnimations = new ArrayList();
            }
            pendingAnimations.add(Integer.valueOf(state));
        } else {
            poi.animations.startState(state);
        }
    }

    public void stopAnimation(int state) {
        if (useLocalAnimations) {
            if (pendingAnimations != null) {
                // Removes only the first queued entry for that state.
                pendingAnimations.remove(Integer.valueOf(state));
            }
        } else {
            poi.animations.stopState(state);
        }
    }

    public void updateAnimations() {
        // Each active animation multiplies or adds into modelMatrix in list order.
        Iterator iter = poi.animations.getActiveAnimations().iterator();
        while (iter.hasNext()) {
            ((PoiAnimation) iter.next()).apply(modelMatrix);
        }
        animationsDone = poi.animations.isStateFinished();
        if (animationsDone)
            setSelected(false);
    }

    @Override
    public boolean isClickable() {
        return false;
    }

    /**
     * Intersects a ray with the drawable of this POI.
     *
     * @param origin        The origin of the vector.
     * @param vector        Vector direction.
     * @param arFactor      AR factor.
     * @return The result of the drawable's intersection test, or -1 if there is no drawable.
     */
    public float intersect(float[] origin, float[] vector, float arFactor) {
        Renderable drawable = getDrawable();
        if (drawable == null) {
            return -1f;
        }
        // Works on a copy so the arFactor scaling leaves the drawn matrix unchanged.
        tempMatrix.copyFrom(modelMatrix);
        tempMatrix.scaleBy(arFactor, arFactor, arFactor);
        return drawable.rayIntersect(origin, vector, tempMatrix);
    }

    public boolean handleTouch(MotionEvent ev, float[] origin, float[] vector, int[] viewport) {
        Renderable drawable = getDrawable();
        if (drawable != null && drawable.isFullscreen()) {
            // Transforms vector in place as a 16-element matrix before the drawable sees it.
            modelMatrix.transform(vector);
            return drawable.onTouch(ev, origin, vector, viewport);
        }
        return false;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setZoomLevel(int i) {
        zoomLevel = i;
        // Other values keep the previous scale but still store zoomLevel.
        switch (i) {
            case 0:
                scale = 1f;
                break;
            case 1:
                scale = 0.5f;
                break;
            case 2:
                scale = 2f;
                break;
        }
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setScreenPosition(float screenX, float screenY) {
    }

}
