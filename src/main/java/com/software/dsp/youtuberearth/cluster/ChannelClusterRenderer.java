/*
 * Draws channel markers on a GoogleMap through the maps utility's default renderer and changes
 * only one rule: how many items a group needs before it is drawn as a single cluster icon instead
 * of separate markers.
 */
package com.software.dsp.youtuberearth.cluster;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

public class ChannelClusterRenderer<T extends ClusterItem> extends DefaultClusterRenderer<T> {

    public ChannelClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        super(context, map, clusterManager);
    }

    /**
     * Para identificar si se genera el cluster (más de 5 elementos)
     */
    @Override
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        // The comparison is strict. A group of exactly 5 items is still drawn as five single
        // markers, and 6 or more become one cluster icon.
        return cluster.getSize() > 5;
    }
}
