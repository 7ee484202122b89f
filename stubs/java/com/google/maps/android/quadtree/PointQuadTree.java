// Stand-in for android-maps-utils' PointQuadTree: the same add/clear/search contract, kept as a plain list.
package com.google.maps.android.quadtree;

import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PointQuadTree<T extends PointQuadTree.Item> {

    public interface Item {

        Point getPoint();
    }

    private final Bounds bounds;
    private final List<T> items = new ArrayList<T>();

    public PointQuadTree(double minX, double maxX, double minY, double maxY) {
        this(new Bounds(minX, maxX, minY, maxY));
    }

    public PointQuadTree(Bounds bounds) {
        this.bounds = bounds;
    }

    // Items outside the tree's bounds are not kept, as in the real tree
    public void add(T item) {
        Point point = item.getPoint();
        if (bounds.contains(point.x, point.y)) {
            items.add(item);
        }
    }

    public void clear() {
        items.clear();
    }

    public Collection<T> search(Bounds searchBounds) {
        List<T> results = new ArrayList<T>();
        for (T item : items) {
            if (searchBounds.contains(item.getPoint())) {
                results.add(item);
            }
        }
        return results;
    }
}
