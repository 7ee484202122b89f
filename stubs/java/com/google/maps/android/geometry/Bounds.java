// Stand-in for android-maps-utils' geometry.Bounds: an axis-aligned box in projected space, edges included.
package com.google.maps.android.geometry;

/**
 * Unlike the library class, this stub has no midX or midY fields and no intersects or
 * contains(Bounds) methods.
 */
public class Bounds {

    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
    }

    public boolean contains(double x, double y) {
        return minX <= x && x <= maxX && minY <= y && y <= maxY;
    }

    public boolean contains(Point point) {
        return contains(point.x, point.y);
    }
}
