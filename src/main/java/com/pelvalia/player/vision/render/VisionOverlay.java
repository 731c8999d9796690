/*
 * Draws tracked targets. QR-code targets go to the QR code manager; all others go to the current
 * layer's PoiLayerRenderer, whose visible renderers are reported to the vision tracker. showLayer
 * picks or creates that renderer, caching one per layer id and registering it as a data listener,
 * and reset clears the cache. onResume attaches listeners to the tracking manager; onPause
 * detaches them and resets renderers, QR codes, the tracking session and the tracker's sessions.
 */
package com.pelvalia.player.vision.render;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;

import com.pelvalia.analytics.LayerTracker;
import com.pelvalia.analytics.VisionTracker;
import com.pelvalia.camera.CameraController;
import com.pelvalia.player.vision.content.QrCodeManager;
import com.pelvalia.poi.PoiDataManager;
import com.pelvalia.render.anim.ModelMatrix;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.overlay.ThrobberOverlay;
import com.pelvalia.tracking.TargetRenderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the PoI's on the screen.
 * 
 */
public class VisionOverlay extends TargetRenderer {

	private static final String TAG = VisionOverlay.class.getSimpleName();

	private VisionTracker poiListener;

	private LayerTracker layerTracker = new LayerTracker();
	private PoiLayerRenderer layerRenderer;
	/**
	 * Maps a layer id to its PoiLayerRenderer, so a renderer created once is reused by later
	 * showLayer calls for the same layer.
	 */
	private Map poiRenderers = new HashMap();
	private final ContentManager sceneRenderer;
	private QrCodeManager qrRenderer;
	private boolean drawingEnabled = false;
	
	/**
	 * Screen area set by setViewport; used only to centre the throbber in drawLayer.
	 */
	private final Rect screenRect = new Rect();
	private final ModelMatrix modelMatrix = new ModelMatrix();

	private float[] ambientLight = { 0.5f, 0.5f, 0.5f, 1.0f };
	private float[] diffuseLight = { 1.0f, 1.0f, 1.0f, 1.0f };
	private float[] specularLight = { 1.0f, 1.0f, 1.0f, 1.0f };
	/**
	 * A w of 0 makes GL_LIGHT0 a directional light coming from +z; these four arrays are applied
	 * in drawBackground.
	 */
	private float[] lightPosition = { 0.0f, 0.0f, 1.0f, 0.0f };

	public VisionOverlay(Context context, CameraController cameraController, VisionTracker visionTracker) {
		super(context, cameraController);
		this.poiListener = visionTracker;
		this.sceneRenderer = new ContentManager(context);
		// The QR manager shares the scene content manager with the POI layer renderers.
		this.qrRenderer = new QrCodeManager(context, cameraController.trackingManager, sceneRenderer);
	}

	public void reset() {
		poiRenderers.clear();
		if (layerRenderer != null) {
			layerRenderer.resetPois();
			layerRenderer = null;
		}
		sceneRenderer.clear();
	}
	
	public synchronized void showLayer(PoiDataManager layerData) {
		// The outgoing layer's renderers are deselected before switching.
		if (layerRenderer != null) {
			layerRenderer.resume();
		}
		layerTracker.setLayer(layerData.getLayer());
		String layerId = layerData.getLayer().getId();
		layerRenderer = (PoiLayerRenderer) poiRenderers.get(layerId);
		if (layerRenderer == null) {
			layerRenderer = new PoiLayerRenderer(layerData, sceneRenderer);
			// Registration happens only on creation, so a cached renderer is not added as a
			// listener again.
			layerData.addDataListener(layerRenderer);
			poiRenderers.put(layerId, layerRenderer);
		}
		layerRenderer = (PoiLayerRenderer) poiRenderers.get(layerData.getLayer().getId());
		poiListener.setLayer(layerData.getLayer());
	}

	@Override
	public synchronized void drawTarget(GL10 gl, String targetId, float alpha, int flags) {
		if (drawingEnabled) return;
		if (targetId == null) return;

		float[] projMatrix = getProjectionMatrix();
		float[] viewMatrix = getModelViewMatrix(targetId);
		float[] targetSize = nativeTracker.trackingManager.getTargetSize(targetId);
		
		if (nativeTracker.trackingManager.isQRCode(targetId)) {
			qrRenderer.renderCode(gl, targetId);
		} else {
			// Copied to a local because reset, which is not synchronized, can set the field to
			// null meanwhile.
			PoiLayerRenderer renderer = layerRenderer;
			if (renderer == null) return;
			List vpRenderers = renderer.drawVisible(gl, targetId, targetSize, alpha);
			poiListener.onVisionFrame(targetId, vpRenderers);
			// Selection is updated after the visible renderers are reported, using this frame's
			// matrices.
			renderer.updateSelection(targetId,  projMatrix, viewMatrix,  viewport);
		}
	}

	@Override
	public void drawLayer(GL10 gl, int flags) {
		if (!drawingEnabled) return;
		modelMatrix.reset();
		// With a 1080 by 1920 viewport and an all-zero screenRect, size is 1080, and the throbber
		// is centred at (540, 960) and scaled by 720. A larger rect left or bottom raises tx or ty
		// by half its value; right and top lower them.
		float size = Math.min(viewport[2], viewport[3]);
		float tx = (float) (viewport[2] + screenRect.left - screenRect.right) / 2.f;
		float ty = (float) (viewport[3] - screenRect.top + screenRect.bottom) / 2.f;

		modelMatrix.translate(tx, ty, 0.f);
		modelMatrix.scaleBy(size / 1.5f, size / 1.5f, 1.0f);
		sceneRenderer.getThrobber().draw(gl, modelMatrix, 1.0f, .8f, false, 0);
	}
	
	@Override
	protected void drawBackground(GL10 gl) {
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_AMBIENT, ambientLight, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, diffuseLight, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_SPECULAR, specularLight, 0);
		gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, lightPosition, 0);
		gl.glEnable(GL10.GL_LIGHT0);
	}
	
	@Override
	public void onTargetExpired(String targetId) 
	{
		super.onTargetExpired(targetId);
		// A QR code is hidden here, but control still goes on to the layer renderer, which
		// deactivates that target's POIs and reports the loss.
		if (nativeTracker.trackingManager.isQRCode(targetId)) {
			qrRenderer.hideCode(targetId);
		}
		PoiLayerRenderer renderer = layerRenderer;
		if (renderer == null)
			return;
		renderer.setReferenceActive(targetId, false);
		poiListener.onVisionLost(targetId);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (layerRenderer != null) {
			layerRenderer.resume();
		}
		// Paired with the removals in onPause.
		nativeTracker.trackingManager.addTargetListener(layerTracker);
		nativeTracker.trackingManager.addQRCodeListener(qrRenderer);
	}

	@Override
	public void onPause() {
		super.onPause();
		nativeTracker.trackingManager.removeTargetListener(layerTracker);
		nativeTracker.trackingManager.removeQRCodeListener(qrRenderer);
		// Every cached layer renderer, not just the current one, is deselected and its models are
		// prepared again.
		for (Iterator iter = poiRenderers.values().iterator(); iter.hasNext();) {
			PoiLayerRenderer renderer = (PoiLayerRenderer) iter.next();
			renderer.resume();
			renderer.refresh();
		}
		qrRenderer.deactivateAll();
		// The tracking session, throbber spin and tracker sessions all restart, so the next resume
		// begins without earlier targets.
		nativeTracker.getTrackingSession().reset();
		ThrobberOverlay.restartSpin();
		poiListener.clearSessions();
	}

	@Override
	public boolean isTouchOnTarget(MotionEvent event, String targetId, float[] projMatrix, float[] modelViewMatrix) {
		// QR-code targets never reach the layer renderer; with no layer shown, touches on other
		// targets return false.
		if (nativeTracker.trackingManager.isQRCode(targetId)) {
			return qrRenderer.handleTouch(event, targetId, projMatrix, modelViewMatrix, viewport);
		}
		if (layerRenderer != null) {
			return layerRenderer.onTouch(event, targetId, projMatrix, modelViewMatrix, viewport);
		}
		return false;
	}
	
	public void setViewport(int l, int r, int t, int b) {
		// Parameters arrive as left, right, top, bottom, but Rect.set takes left, top, right,
		// bottom, hence the reordering.
		screenRect.set(l, t, r, b);
	}
	
	/**
	 * Enabled while a scan runs: drawLayer then draws the scan throbber, and drawTarget draws no targets.
	 */
	public void setDrawingEnabled(boolean enabled) {
		drawingEnabled = enabled;
	}
}
