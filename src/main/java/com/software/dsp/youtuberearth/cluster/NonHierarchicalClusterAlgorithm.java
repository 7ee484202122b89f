/*
 * Groups map items for display by walking the added items in insertion order. For each item not
 * yet taken, it searches a quad tree for other items inside a square whose size depends on the
 * zoom level. When the search finds only the item itself, the item is returned alone. Otherwise a
 * new cluster is centred on it, and every item found joins that cluster unless an earlier
 * cluster's centre is strictly closer. The item list and the quad tree are always changed together
 * while holding the tree's lock, and getClusters reads them under the same lock.
 */
package com.software.dsp.youtuberearth.cluster;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.algo.Algorithm;
import com.google.maps.android.clustering.algo.StaticCluster;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This algorithm repeatedly loops through list of unclustered items and
 * creates a cluster around each item, searching the quad tree for the items
 * within a zoom dependent span.
 */
public class NonHierarchicalClusterAlgorithm<T extends ClusterItem> implements Algorithm<T> {
    /**
     * The projection maps the whole world onto a unit square, which matches the 0..1 bounds given
     * to the quad tree below.
     */
    private static final SphericalMercatorProjection projection = new SphericalMercatorProjection(1);

    /**
     * Kept in insertion order. This order decides which items become cluster centres, because
     * earlier unvisited items are tried first.
     */
    private final Collection<ClusterPoint<T>> items
            = new ArrayList<ClusterPoint<T>>();
    private final PointQuadTree<ClusterPoint<T>> quadTree
            = new PointQuadTree<ClusterPoint<T>>(0, 1, 0, 1);

    /**
     * Squared distance in projected units is enough for comparing nearness, so no square root is
     * taken.
     */
    private double distanceSquared(Point a, Point b) {
        return (a.x - b.x) * (a.x - b.x) + (a.y - b.y) * (a.y - b.y);
    }

    /**
     * Returns a square of side distance centred on the point, with half the side on each side. For
     * example, distance 0.1 around (0.5, 0.5) gives x and y from 0.45 to 0.55.
     */
    private Bounds boundsAround(Point point, double distance) {
        return new Bounds(point.x - distance / 2, point.x + distance / 2, point.y - distance / 2, point.y + distance / 2);
    }

    @Override
    public Set<? extends Cluster<T>> getClusters(double zoom) {
        // The zoom is truncated, so 3.0 and 3.9 give the same span: 100 / 2^3 = 12.5, then 12.5 /
        // 256 ≈ 0.0488 of the world width.
        int discreteZoom = (int) zoom;
        double zoomSpecificSpan = 100 / Math.pow(2, discreteZoom);

        zoomSpecificSpan /= 256;
        // These maps are local to one call and record the current cluster and squared distance for
        // each item, so that a later, nearer centre can take the item over.
        Set<ClusterPoint<T>> visitedCandidates = new HashSet<ClusterPoint<T>>();
        Set<Cluster<T>> results = new HashSet<Cluster<T>>();
        Map<ClusterPoint<T>, Double> distanceToCluster = new HashMap<ClusterPoint<T>, Double>();
        Map<ClusterPoint<T>, StaticCluster<T>> itemToCluster = new HashMap<ClusterPoint<T>, StaticCluster<T>>();

        // Holding the tree's lock keeps addItem and clearItems from changing items or the tree
        // during the walk.
        synchronized (quadTree) {
            for (ClusterPoint<T> candidate : items) {
                if (visitedCandidates.contains(candidate)) {
                    // Candidate is already part of another cluster.
                    continue;
                }

                Bounds searchBounds = boundsAround(candidate.getPoint(), zoomSpecificSpan);

                Collection<ClusterPoint<T>> clusterItems;

                clusterItems = quadTree.search(searchBounds);

                // The candidate is itself stored in the tree, so a size of 1 means no neighbour is
                // in range. The ClusterPoint then goes into the results as its own one-item
                // cluster.
                if (clusterItems.size() == 1) {
                    // Only the current marker is in range. Just add the single item to the results.
                    results.add(candidate);
                    visitedCandidates.add(candidate);
                    distanceToCluster.put(candidate, 0d);
                    continue;
                }

                // The cluster's position is the candidate's own position, not an average of its
                // members.
                StaticCluster<T> cluster = new StaticCluster<T>(candidate.item.getPosition());
                results.add(cluster);

                // The found items include the candidate itself. It joins at distance 0.
                for (ClusterPoint<T> clusterItem : clusterItems) {
                    Double existingDistance = distanceToCluster.get(clusterItem);
                    double distance = distanceSquared(clusterItem.getPoint(), candidate.getPoint());
                    // An item that was already placed moves here when the distances are equal or
                    // this centre is nearer. It stays only when its old centre is strictly closer.
                    if (existingDistance != null) {
                        // Item already belongs to another cluster. Check if it's closer to this cluster.
                        if (existingDistance < distance) {
                            continue;
                        }
                        // Move item to the closer cluster.
                        itemToCluster.get(clusterItem).remove(clusterItem.item);
                    }
                    distanceToCluster.put(clusterItem, distance);
                    cluster.add(clusterItem.item);
                    itemToCluster.put(clusterItem, cluster);
                }
                // Every item found is marked visited, including those that stayed with a nearer
                // earlier cluster, so none of them becomes a centre later.
                visitedCandidates.addAll(clusterItems);
            }
        }
        return results;
    }

    @Override
    public void clearItems() {
        // Both containers are cleared under the same lock, so a concurrent getClusters sees either
        // all items or none.
        synchronized (quadTree) {
            items.clear();
            quadTree.clear();
        }
    }

    @Override
    public void addItem(T item) {
        // The projection is done before taking the lock. Only the two inserts need to be atomic.
        final ClusterPoint<T> clusterPoint = new ClusterPoint<T>(item);
        synchronized (quadTree) {
            items.add(clusterPoint);
            quadTree.add(clusterPoint);
        }
    }

    @Override
    public void addItems(Collection<T> collection) {
        // Each item takes the lock separately, so a concurrent getClusters may see only part of
        // this collection.
        for (T item : collection)
            addItem(item);
    }

    /**
     * Lista de Channel agregados
     */
    @Override
    public Collection<T> getItems() {
        // A new list is returned, so callers can iterate over it without holding the lock.
        List<T> list = new ArrayList<T>();
        synchronized (quadTree) {
            for (ClusterPoint<T> clusterPoint : items)
                list.add(clusterPoint.item);
        }
        return list;
    }

    /**
     * A cluster item represents a ClusterItem mapped into a proprietary
     * coordinate system.
     */
    private static class ClusterPoint<T extends ClusterItem> implements Cluster<T>, PointQuadTree.Item {
        private final T item;
        private final Point point;
        private final LatLng position;
        private Set<T> items;

        private ClusterPoint(T item) {
            this.item = item;
            position = item.getPosition();
            point = projection.toPoint(position);
            items = Collections.singleton(item);
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Set<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            // Always 1, because each point wraps exactly one item.
            return 1;
        }

        @Override
        public Point getPoint() {
            return point;
        }

        @Override
        public boolean equals(Object other) {
            if (!(other instanceof ClusterPoint)) {
                return false;
            }
            // Equality and the hash both follow the wrapped item. This makes the visited set and
            // the distance maps treat two wrappers of equal items as one.
            return ((ClusterPoint<T>) other).item.equals(item);
        }

        @Override
        public int hashCode() {
            return item.hashCode();
        }
    }
}
