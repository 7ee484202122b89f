// Stand-in for android-maps-utils' geometry.Point: a point in projected (x, y) space.
package com.google.maps.android.geometry;

public class Point {

    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
