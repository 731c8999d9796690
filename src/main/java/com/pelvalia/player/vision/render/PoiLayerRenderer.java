/*
 * Keeps the renderers for one layer's POIs and hands each tracked target the renderers for its
 * reference image. The constructor marks every reference image of the layer as not loaded.
 * dataChanged merges new, updated and deleted POIs into a fresh renderer list, regroups the FTPoi
 * ones by reference key and marks those keys loaded. loadPois then returns either that group or a
 * shared loading or no-content placeholder. refresh, resume and resetPois act on the current list.
 */
package com.pelvalia.player.vision.render;

import com.pelvalia.data.FTPoi;
import com.pelvalia.data.POI;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.vision.core.LoadingPOIRenderer;
import com.pelvalia.player.vision.core.NoContentPOIRenderer;
import com.pelvalia.player.vision.target.ReferenceImageLayer;
import com.pelvalia.poi.PoiDataManager;
import com.pelvalia.render.PoiRenderer;
import com.pelvalia.overlay.ContentManager;
import com.pelvalia.render2.BaseLayerRenderer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups POI renderers by reference image. Keys are "<layerName>_<imageKey>", the tracker's target ids, built by
 * referenceKey().
 */
public class PoiLayerRenderer extends BaseLayerRenderer {

	/**
	 * Current renderers in the order dataChanged built them; replaced as a whole on each change,
	 * not edited in place.
	 */
	private List poiList = new ArrayList();
	private Map/* <String, List<PoiRenderer>> */poisByReference = new HashMap();
	/**
	 * Only keys present here can get a placeholder from loadPois. A key stays FALSE until the
	 * first dataChanged, and nothing sets it back.
	 */
	private Map/* <String, Boolean> */referenceLoaded = new HashMap();

	/**
	 * Created on first use and shared by all references; refresh prepares their models along with
	 * the POI renderers.
	 */
	private PoiRenderer loadingRenderer;
	private PoiRenderer noContentRenderer;

	public PoiLayerRenderer(PoiDataManager layerData, ContentManager scene) {
		super(layerData, scene);

		Layer20 layer = layerData.getLayer();
		// Registering every reference image up front makes loadPois answer with the loading
		// placeholder until the first dataChanged.
		for (int i = 0; i < layer.referenceImages.length; i++) {
			ReferenceImage image = layer.referenceImages[i];
			String imageId = referenceKey(layer, image.key);
			referenceLoaded.put(imageId, Boolean.FALSE);
		}
	}

	@Override
	public List loadPois(String referenceKey) {
		List pois = (List) poisByReference.get(referenceKey);
		// Keys never registered skip both placeholders and get their list, or an empty list.
		if (referenceLoaded.containsKey(referenceKey)) {
			boolean loaded = ((Boolean) referenceLoaded.get(referenceKey))
					.booleanValue();

			// A loaded key whose list is missing still counts as loading.
			if (!loaded || (pois == null)) {
				if (loadingRenderer == null) {
					loadingRenderer = new LoadingPOIRenderer(scene);
				}

				return Collections.singletonList(loadingRenderer);
			} else if (pois.isEmpty()
					&& !((ReferenceImageLayer) getManager())
							.isTargetActive(referenceKey)) {
				// The no-content placeholder shows only for an empty list whose target the manager
				// reports inactive. getManager is cast to ReferenceImageLayer, so it must be one.
				if (noContentRenderer == null) {
					noContentRenderer = new NoContentPOIRenderer(scene);
				}

				return Collections.singletonList(noContentRenderer);
			}
		}

		return (pois != null) ? pois : Collections.emptyList();
	}

	public void setReferenceActive(String referenceKey, boolean active) {
		List/* <PoiRenderer> */pois = (List) poisByReference.get(referenceKey);

		if (pois != null) {
			for (Iterator iterator = pois.iterator(); iterator.hasNext();) {
				PoiRenderer renderer = (PoiRenderer) iterator.next();

				renderer.setSelected(active);

				// Deactivation also stops animations 3 and 4 on each renderer; activation only
				// selects.
				if (!active) {
					renderer.stopAnimation(3);
					renderer.stopAnimation(4);
				}
			}
		}
	}

	public void dataChanged(Layer20 layer, List newPoisList, List updatedPoisList,
			List deletedPoisList) {
		// Keyed by POI id and kept in insertion order, so existing renderers keep their place and
		// new ones follow. Putting an id again swaps the renderer but keeps its position.
		Map updatedPoiMap = new LinkedHashMap();

		// Set all old POIs first
		for (Iterator iterator = this.poiList.iterator(); iterator.hasNext();) {
			PoiRenderer renderer = (PoiRenderer) iterator.next();

			updatedPoiMap.put(renderer.poi.id, renderer);
		}

		// New POIs
		for (Iterator iterator = newPoisList.iterator(); iterator.hasNext();) {
			POI poi = (POI) iterator.next();

			// New POIs with status 3 get no renderer. A new POI whose id already exists replaces
			// the old renderer.
			if (poi.status != 3) {
				PoiRenderer renderer = PoiRenderer.createRenderer(poi, scene);

				renderer.startAnimation(0);

				updatedPoiMap.put(poi.id, renderer);
			}
		}

		// Updated POIs
		for (Iterator iterator = updatedPoisList.iterator(); iterator.hasNext();) {
			POI poi = (POI) iterator.next();

			PoiRenderer poiRenderer = (PoiRenderer) updatedPoiMap.get(poi.id);
			// An update for an unknown id is handled like a new POI, starting animation 0 without
			// the status check.
			if (poiRenderer != null) {
				poiRenderer.updatePoi(poi, false);
				poiRenderer.startAnimation(1);
			} else {
				poiRenderer = PoiRenderer.createRenderer(poi, scene);
				updatedPoiMap.put(poi.id, poiRenderer);

				poiRenderer.startAnimation(0);
			}
		}

		// Deleted POIs
		for (Iterator iterator = deletedPoisList.iterator(); iterator.hasNext();) {
			POI poi = (POI) iterator.next();

			PoiRenderer poiRenderer = (PoiRenderer) updatedPoiMap.get(poi.id);

			// Deleted POIs are not removed from the map here; their renderer only starts animation
			// 2 and stays in the new list.
			if (poiRenderer != null) {
				poiRenderer.startAnimation(2);
			}
		}

		List poiList = new ArrayList();
		poiList.addAll(updatedPoiMap.values());
		Set/* <String> */referenceKeys = new HashSet();
		Map poisByReference = new HashMap();
		// Only FTPoi renderers are grouped, using the description as the image key. For layer
		// "city" and description "front" the key is "city_front". Other POIs stay in poiList but
		// sit under no key.
		for (Iterator iterator = poiList.iterator(); iterator.hasNext();) {
			PoiRenderer poiRenderer = (PoiRenderer) iterator.next();
			if (poiRenderer.poi instanceof FTPoi) {
				String referenceKey = referenceKey(layer,
						((FTPoi) poiRenderer.poi).description);
				if (!poisByReference.containsKey(referenceKey)) {
					poisByReference.put(referenceKey, new ArrayList());
				}
				referenceKeys.add(referenceKey);
				List/* <PoiRenderer> */referenceList = (List) poisByReference
						.get(referenceKey);
				referenceList.add(poiRenderer);
			}
		}
		// Both fields get freshly built collections, so anyone still iterating the old ones is not
		// disturbed by this rebuild.
		this.poiList = poiList;
		this.poisByReference = poisByReference;
		for (Iterator iterator = referenceKeys.iterator(); iterator.hasNext();) {
			String referenceKey = (String) iterator.next();
			referenceLoaded.put(referenceKey, Boolean.TRUE);
		}
		// A reference image with no POI is still marked loaded and gets an empty list, which
		// loadPois turns into the no-content placeholder while its target is inactive.
		for (int i = 0; i < layer.referenceImages.length; i++) {
			ReferenceImage image = layer.referenceImages[i];
			String referenceKey = referenceKey(layer, image.key);
			if (!referenceKeys.contains(referenceKey)) {
				referenceLoaded.put(referenceKey, Boolean.TRUE);
				if (!poisByReference.containsKey(referenceKey)) {
					poisByReference.put(referenceKey, Collections.EMPTY_LIST);
				}
			}
		}
	}

	@Override
	public void refresh() {
		// The placeholders sit outside poiList, so their models are prepared separately below.
		super.refresh();

		for (Iterator iterator = poiList.iterator(); iterator.hasNext();) {
			PoiRenderer renderer = (PoiRenderer) iterator.next();

			renderer.prepareModel();
		}

		if (loadingRenderer != null) {
			loadingRenderer.prepareModel();
		}

		if (noContentRenderer != null) {
			noContentRenderer.prepareModel();
		}
	}

	@Override
	public void resume() {
		// Deselects every renderer, like setReferenceActive with false but without stopping
		// animations.
		super.resume();

		for (Iterator iterator = poiList.iterator(); iterator.hasNext();) {
			PoiRenderer renderer = (PoiRenderer) iterator.next();

			renderer.setSelected(false);
		}
	}

	public void resetPois() {
		// VisionOverlay.reset calls this before dropping its reference to this renderer.
		for (Iterator iter = poiList.iterator(); iter.hasNext(); ) {
			PoiRenderer renderer = (PoiRenderer) iter.next();
			renderer.rebuild();
		}
	}
	
	@Override
	protected boolean isOnScreen(int[] viewport, float[] screenCoords) {
		// x must lie strictly between viewport[0] and viewport[2], and y between viewport[1] and
		// viewport[3]; a point exactly on an edge counts as off screen.
		return (screenCoords[0] > viewport[0])
				&& (screenCoords[0] < viewport[2])
				&& (screenCoords[1] > viewport[1])
				&& (screenCoords[1] < viewport[3]);
	}

	private static String referenceKey(Layer20 layer, String recognizerKey) {
		// dataChanged passes an FTPoi description where the constructor passes an image key, so
		// the two must match for a POI to land under its image.
		return layer.getName() + "_" + recognizerKey;
	}
}
