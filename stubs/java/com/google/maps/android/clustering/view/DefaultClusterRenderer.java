// Stand-in for android-maps-utils' DefaultClusterRenderer: one plain marker per cluster (shouldRenderAsCluster) or per item; no icons, no animation.
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Draws at once on the calling thread with plain markers and ignores its context and manager
 * arguments; the real renderer builds count icons, animates changes and adds markers through the
 * manager's marker collections.
 */
public class DefaultClusterRenderer<T extends ClusterItem> implements ClusterRenderer<T> {

    private static final int MIN_CLUSTER_SIZE = 4;

    private final GoogleMap map;
    // Drawn markers by what they stand for: an item, or a cluster's position and item set
    private Map<Object, Marker> drawn = new HashMap<Object, Marker>();
    private final Map<Marker, Cluster<T>> markerToCluster = new HashMap<Marker, Cluster<T>>();
    private final Map<Marker, T> markerToItem = new HashMap<Marker, T>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > MIN_CLUSTER_SIZE;
    }

    // Markers that still stand for the same item or cluster are kept (so a shown info window
    // stays); the others are removed and new ones added.
    @Override
    public void onClustersChanged(Set<? extends Cluster<T>> clusters) {
        Set<Marker> onMap = new HashSet<Marker>(map.getMarkers());
        Map<Object, Marker> kept = new HashMap<Object, Marker>();
        markerToCluster.clear();
        markerToItem.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                Object key = Arrays.asList(cluster.getPosition(), new HashSet<T>(cluster.getItems()));
                Marker marker = reuse(key, onMap);
                if (marker == null) {
                    marker = map.addMarker(new MarkerOptions().position(cluster.getPosition()));
                }
                kept.put(key, marker);
                markerToCluster.put(marker, cluster);
            } else {
                for (T item : cluster.getItems()) {
                    Marker marker = reuse(item, onMap);
                    if (marker == null) {
                        marker = map.addMarker(new MarkerOptions().position(item.getPosition()));
                    }
                    kept.put(item, marker);
                    markerToItem.put(marker, item);
                }
            }
        }
        for (Marker old : drawn.values()) {
            if (onMap.contains(old)) {
                old.remove();
            }
        }
        drawn = kept;
    }

    private Marker reuse(Object key, Set<Marker> onMap) {
        Marker marker = drawn.remove(key);
        return marker != null && onMap.contains(marker) ? marker : null;
    }

    public Cluster<T> getCluster(Marker marker) {
        return markerToCluster.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return markerToItem.get(marker);
    }
}
