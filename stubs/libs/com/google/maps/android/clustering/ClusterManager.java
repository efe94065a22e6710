/*
 * Stand-in for android-maps-utils' ClusterManager (its served build needs the real maps SDK): keeps
 * the items (each added item counts), clusters them on a plain grid of 100 dp cells at the
 * map camera's zoom (a cluster sits at the position of its first item) and has its renderer show
 * the clusters. As the map's camera-idle listener it clusters again when the zoom has changed; as
 * its marker-click listener it hands the click to the renderer, which calls the cluster click
 * listener.
 */
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    private static final double GRID_SIZE_DP = 100.0;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> onClusterClickListener;
    private Float clusteredZoom;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    public DefaultClusterRenderer<T> getRenderer() {
        return renderer;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer.setOnClusterClickListener(null);
        this.renderer = renderer;
        renderer.setOnClusterClickListener(onClusterClickListener);
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        onClusterClickListener = listener;
        renderer.setOnClusterClickListener(listener);
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        float zoom = map.getCameraPosition().zoom;
        clusteredZoom = zoom;
        renderer.onClustersChanged(clusters(zoom));
    }

    @Override
    public void onCameraIdle() {
        if (clusteredZoom == null || clusteredZoom != map.getCameraPosition().zoom) {
            cluster();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        return renderer.onMarkerClick(marker);
    }

    private Set<Cluster<T>> clusters(float zoom) {
        // the world is 256 dp wide at zoom 0 and doubles with each zoom level
        long cellsPerSide = (long) Math.ceil(256.0 * Math.pow(2.0, zoom) / GRID_SIZE_DP);
        Map<Long, GridCluster<T>> cells = new LinkedHashMap<>();
        for (T item : items) {
            LatLng position = item.getPosition();
            long column = Math.min(cellsPerSide - 1, (long) Math.floor(worldX(position.longitude) * cellsPerSide));
            long row = Math.min(cellsPerSide - 1, (long) Math.floor(worldY(position.latitude) * cellsPerSide));
            long cell = row * cellsPerSide + column;
            GridCluster<T> cluster = cells.get(cell);
            if (cluster == null) {
                cluster = new GridCluster<>(position);
                cells.put(cell, cluster);
            }
            cluster.items.add(item);
        }
        return new LinkedHashSet<Cluster<T>>(cells.values());
    }

    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    private static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static final class GridCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        GridCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
