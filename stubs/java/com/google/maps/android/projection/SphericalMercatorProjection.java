// Stand-in for android-maps-utils' SphericalMercatorProjection: LatLng to a square world of the given width (Web Mercator, y grows southwards).
package com.google.maps.android.projection;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

public class SphericalMercatorProjection {

    private final double worldWidth;

    public SphericalMercatorProjection(double worldWidth) {
        this.worldWidth = worldWidth;
    }

    public Point toPoint(LatLng latLng) {
        double x = latLng.longitude / 360 + 0.5;
        double sinLat = Math.sin(Math.toRadians(latLng.latitude));
        double y = 0.5 - Math.log((1 + sinLat) / (1 - sinLat)) / (4 * Math.PI);
        return new Point(x * worldWidth, y * worldWidth);
    }
}
