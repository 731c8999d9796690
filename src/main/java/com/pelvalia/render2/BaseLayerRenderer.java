package com.pelvalia.render2;

import android.opengl.GLU;
import android.view.MotionEvent;

import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.poi.PoiDataListener;
import com.pelvalia.poi.PoiDataManager;
import com.pelvalia.render.PoiRenderer;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.util.GlMatrixUtils;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * Abstract implementation of the renderer.
 */
public abstract class BaseLayerRenderer implements PoiDataListener {

	private static final String TAG =
		BaseLayerRenderer.class.getSimpleName();

	private final PoiDataManager manager;

	protected final ContentManager scene;
	
	protected int scope = 0;
	
	private final float[] screenCoords = new float[3];
	
	private PoiRenderer selected;
	
	private PoiRenderer hovered;

	private boolean paused;
	
	/**
	 * Creates a new renderer for the given scene and POI manager.
	 * 
	 * @param manager Manager of the POIs for a layer.
	 * @param scene The shared scene.
	 */
	public BaseLayerRenderer(PoiDataManager manager, ContentManager scene) {
		this.manager = manager;
		// This renderer registers itself for data events. scope starts from the layer's scope,
		// and scopeChanged keeps it current.
		this.manager.addDataListener(this);
		this.scene = scene;
		this.scene.setLayer(manager);
		scope = manager.getLayer().scope;
	}
	
	public PoiDataManager getManager() {
		return manager;
	}
	
	public abstract List<PoiRenderer> loadPois(String targetId);
	
	/**
	 * POIs whose animations are done are not drawn. They are removed from the returned list and
	 * rebuilt.
	 */
	public final List<PoiRenderer> drawVisible(GL10 gl, String targetId, float[] targetSize, float transparency) {
		List<PoiRenderer> pois = loadPois(targetId);
		POI selectedPoi = manager.getSelection().getSelectedPoi();
		List<PoiRenderer> unLoadCandidates = null;
		for (PoiRenderer poi : pois) {
			if (poi.animationsDone) {
				if (unLoadCandidates == null) {
					unLoadCandidates = new ArrayList<PoiRenderer>();
				}
				unLoadCandidates.add(poi);
				continue;
			}
			poi.setSelected(true);
			if (poi.isClickable() && targetSize != null) {
				poi.setScreenPosition(targetSize[0], targetSize[1]);
			}
			// A POI is drawn enlarged when it is the manager's selection or is focused.
			poi.enlarged =  poi.poi == selectedPoi || poi.poi.inFocus;
			poi.draw(gl, transparency, scope, poi.poi.inScope(scope));
		}
		if (unLoadCandidates != null) {
			// Removal waits until after the loop, because changing the list during the for-each
			// would throw ConcurrentModificationException.
			pois.removeAll(unLoadCandidates);
			for (PoiRenderer poiRenderer : unLoadCandidates) {
				poiRenderer.rebuild();
			}
			unLoadCandidates.clear();
		}
		return pois;
	}
	
	/**
	 * @see com.pelvalia.poi.PoiDataListener#scopeChanged(com.pelvalia.data.layer.Layer20, int)
	 */
	public void scopeChanged(Layer20 layer, int scope) {
		this.scope = scope;
	}
	
	/**
	 * @see com.pelvalia.poi.PoiDataListener#refresh()
	 */
	public void refresh() {
		scene.pauseAll();
	}
	
	/**
	 * Updates the POI selection.
	 * 
	 * The POI whose rendering on screen is closest to the screen center is
	 * selected (if any).
	 * 
	 * The POI is informed via a POI enlargement animation.
	 * 
	 * The manager is informed that a POI has been selected.
	 * 
	 * @param targetId Tracker id of the target whose POIs are used.
	 */
	public final void updateSelection(String targetId, float[] projMatrix, float[] modelMatrix, int[] viewport)	{
		// While the selection is locked, nothing changes, not even the enlarged flags.
		if (manager.getSelection().isLocked()) {
			return;
		}
		PoiRenderer best = null;
		List<PoiRenderer> pois = loadPois(targetId);
		float prevHit = 0;
		for (PoiRenderer poi : pois) {
			poi.enlarged = false;
			if (poi.animationsDone) {
				continue;
			}
			// A focused POI wins outright and ends the scan.
			if (poi.poi.inFocus) {
				best = poi;
				break;
			} else {
				float[] poiPos = poi.getModelMatrix().getTranslation();
				GLU.gluProject(
					poiPos[0], poiPos[1], poiPos[2],
					modelMatrix, 0, projMatrix, 0, viewport, 0, screenCoords, 0);
				if (isOnScreen(viewport, screenCoords)) {
					// Manhattan distance in window pixels from the viewport centre. For an 800x480
					// viewport and a point at (500, 300), that is 100 + 60 = 160.
					float dist = Math.abs(screenCoords[0] - (viewport[2] / 2)) +
							Math.abs(screenCoords[1] - (viewport[3] / 2));
					// prevHit starts at 0, but the best == null test lets the first on-screen POI
					// win.
					if (best == null || dist < prevHit) {
						best = poi;
						prevHit = dist;
					}
				}
			}
		}
		if (best != null) {
			best.enlarged = true;
		}
		// If the winner has not changed, no animation restarts and the manager is not called
		// again.
		if (best == selected) {
			return;
		}
		// Animation 3 is stopped on every POI before it starts on the new winner.
		clearHighlights(targetId);
		selected = best;
		if (selected != null) {
			selected.startAnimation(3);
			manager.getSelection().setSelectedPoi(best.poi, false);
		}
		else {
			manager.getSelection().setSelectedPoi(null, false);
		}
	}
	
	protected abstract boolean isOnScreen(int[] viewport, float[] screenCoords);
	
	/**
	 * Handles touch events on POIs.
	 * 
	 * When a new POI is hit, we increase the enlarge value by inducing a small scale animation.
	 * 
	 * Click events generate poiSelected calls to the PoiDataManager.
	 * 
	 * @param event Incoming touch event.
	 * @param targetId Tracker id of the target whose POIs are used.
	 */
	public boolean onTouch(MotionEvent event, String targetId, float[] projMatrix, float[] modelMatrix, int[] viewport) {
		// handleTouch receives copies, so the caller's matrices are never modified by it.
		float[] model = new float[16];
		float[] proj = new float[16];
		float x = event.getX(), y = event.getY();
		System.arraycopy(modelMatrix, 0, model, 0, 16);
		System.arraycopy(projMatrix, 0, proj, 0, 16);
		float[] xyz0 = new float[3];
		float[] xyz1 = new float[3];
		// MotionEvent y grows downward and GL window y grows upward. Depths 0 and 1 give the near
		// and far ends of the pick ray.
		GlMatrixUtils.unproject(x, viewport[3] - y, 0f, model, 0, proj, 0, viewport, 0, xyz0, 0);
		GlMatrixUtils.unproject(x, viewport[3] - y, 1f, model, 0, proj, 0, viewport, 0, xyz1, 0);
		PoiRenderer target = findClosest(targetId, xyz0, xyz1);
		if (target != null && target.handleTouch(event, proj, model, viewport)) {
			return true;
		}
		// Moving to another POI resets the previous one's zoom, unless it is at level 2.
		if (target != hovered) {
			if (hovered != null && hovered.getZoomLevel() != 2.0f) {
				hovered.setZoomLevel(0);
			}
			hovered = target;
		}
		// A touch that hits nothing clears the selection and is not consumed.
		if (target == null) {
			manager.getSelection().setSelectedPoi(null, false);
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			// Only POIs with details or actions are zoomed and selected on press.
			if (target.poi.hasDetails || target.poi.actions.length > 0) {
				target.setZoomLevel(1);
				clearHighlights(targetId);
				manager.getSelection().setSelectedPoi(target.poi, true);
				target.enlarged = true;
			} else {
				manager.getSelection().setSelectedPoi(null, false);
				target.enlarged = false;
			}
			return true;
		}
		case MotionEvent.ACTION_UP: {
			target.startAnimation(4);
			manager.selectPoi(target.poi);
			if (target.getZoomLevel() != 2.0f) {
				target.setZoomLevel(0);
			}
			hovered = null;
			return true;
		}
		// Moves and other actions are not consumed.
		default: {
			return false;
		}
		}
	}
	
	/**
	 * Picks along the ray. intersect returns a positive value on a hit, and the smallest value
	 * wins.
	 */
	private PoiRenderer findClosest(String targetId, float[] xyz0, float[] xyz1) {
		List<PoiRenderer> pois = loadPois(targetId);
		float bestDist = Float.MAX_VALUE;
		PoiRenderer best = null;
		if (hovered != null) {
			// the hovered POI is tested first with a slightly bigger hit area
			float scale = hovered.intersect(xyz0, xyz1, 1.25f);
			if (scale > 0) {
				return hovered;
			}
		}
		for (PoiRenderer poi : pois) {
			if (poi.animationsDone) {
				continue;
			}
			float scale = -1;
			// Only POIs that were drawn can be hit.
			if (poi.drawn) {
				scale = poi.intersect(xyz0, xyz1, 1.0f);
			}
			if (scale > 0 && scale < bestDist) {
				bestDist = scale;
				best = poi;
			}
		}
		// The wider 1.25 hit area is tried only when no exact hit exists, so exact hits always
		// win.
		if (best == null) {
			for (PoiRenderer poi : pois) {
				if (poi.animationsDone) {
					continue;
				}
				float scale = -1;
				if (poi.drawn) {
					scale = poi.intersect(xyz0, xyz1, 1.25f);
				}
				if (scale > 0 && scale < bestDist) {
					bestDist = scale;
					best = poi;
				}
			}
		}
		return best;
	}
	
	/**
	 * Stops animation 3 on every loaded POI. Null entries are skipped.
	 */
	private void clearHighlights(String targetId) {
		List<PoiRenderer> pois = loadPois(targetId);
		for (PoiRenderer poi : pois) {
			if (poi != null) {
				poi.stopAnimation(3);
			}
		}
	}

	public void pause() {
		paused = true;
	}
	
	public void resume() {
		paused = false;
	}

}
