package com.pelvalia.overlay;

public interface LayerContainer {
	void addLayer(int zOrder, Renderable renderable);
}
