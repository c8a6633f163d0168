/*
 * Plain stand-in for Google Maps v1's MapController (outside code that no registry serves): moves
 * its MapView's center and span at once, with only the members the library calls. Kept out of the
 * library jar.
 */
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void setCenter(GeoPoint point) {
		mapView.setRegion(point, mapView.getLatitudeSpan(), mapView.getLongitudeSpan());
	}

	public void zoomToSpan(int latSpanE6, int lonSpanE6) {
		mapView.setRegion(mapView.getMapCenter(), latSpanE6, lonSpanE6);
	}
}
