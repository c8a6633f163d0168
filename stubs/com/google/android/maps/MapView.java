/*
 * Plain stand-in for Google Maps v1's MapView (outside code that no registry serves): a view that
 * holds a center and a span, with only the members the library calls. Kept out of the library jar.
 */
package com.google.android.maps;

import android.content.Context;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
	private GeoPoint mapCenter = new GeoPoint(0, 0);
	private int latitudeSpan = 180000000;
	private int longitudeSpan = 360000000;

	public MapView(Context context) {
		super(context);
	}

	public GeoPoint getMapCenter() {
		return mapCenter;
	}

	public int getLatitudeSpan() {
		return latitudeSpan;
	}

	public int getLongitudeSpan() {
		return longitudeSpan;
	}

	public MapController getController() {
		return new MapController(this);
	}

	// Stand-in only: where the controller puts the region.
	void setRegion(GeoPoint center, int latSpanE6, int lonSpanE6) {
		mapCenter = center;
		latitudeSpan = latSpanE6;
		longitudeSpan = lonSpanE6;
	}
}
