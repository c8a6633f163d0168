/*
 * Lets automation move a map view. setMapRegion splits the recorded center and span text on commas
 * on the calling thread, then posts a runnable through runOnMainThread that converts each part to
 * microdegrees, centers the map and zooms it to the span.
 */
package com.dalnonex.android.touchtest.automation.elements;

import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;

public class TTNativeMapViewElement extends TTNativeElement {

    protected TTNativeMapViewElement(View view, boolean mainWindowChild) {
        super(view, mainWindowChild);
    }

    /**
     * Centers the map and zooms it to the span, both "latitude,longitude" in degrees as recorded:
     * "48.85,2.35" and "0.5,1.0".
     */
    @Override
    public void setMapRegion(final String center, final String span) throws Exception {
        final MapView mapView = (MapView) getView();
        final String[] centerDegrees = center.split(",");
        final String[] spanDegrees = span.split(",");
        runOnMainThread(new Runnable() {
            public void run() {
                mapView.getController().setCenter(new GeoPoint(toE6(centerDegrees[0]), toE6(centerDegrees[1])));
                mapView.getController().zoomToSpan(toE6(spanDegrees[0]), toE6(spanDegrees[1]));
            }
        });
    }

    /**
     * Converts degrees to the whole microdegrees GeoPoint and zoomToSpan take, rounding to the
     * nearest integer after trimming spaces: " 0.5" gives 500000 and "1.0" gives 1000000.
     */
    private static int toE6(String degrees) {
        return Math.round(Float.parseFloat(degrees.trim()) * 1E06F);
    }
}
