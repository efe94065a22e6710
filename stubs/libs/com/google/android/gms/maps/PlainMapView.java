/*
 * Part of the stand-in for the Google Maps SDK (the served maps SDK is AndroidX-only and needs Play
 * services): the plain view of a GoogleMap. It draws no map, only the markers' icons (anchored at
 * their bottom centre, a dot for the default marker) where the camera puts them, Web Mercator with
 * a world 256 dp wide at zoom 0; a tap on a marker is a marker click, elsewhere a map click.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

final class PlainMapView extends View {

    private static final float DEFAULT_MARKER_RADIUS_DP = 8f;

    private final GoogleMap map;
    private final float density;
    private final float touchSlop;
    private final Paint iconPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint defaultMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float downX;
    private float downY;

    PlainMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        density = context.getResources().getDisplayMetrics().density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        defaultMarkerPaint.setColor(Color.RED);
        setBackgroundColor(0xFFE5E3DF);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Marker marker : map.markers) {
            RectF bounds = bounds(marker);
            if (marker.getIcon() != null) {
                canvas.drawBitmap(marker.getIcon().getBitmap(), null, bounds, iconPaint);
            } else {
                canvas.drawOval(bounds, defaultMarkerPaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                if (Math.abs(event.getX() - downX) <= touchSlop && Math.abs(event.getY() - downY) <= touchSlop) {
                    tap(event.getX(), event.getY());
                }
                return true;
            default:
                return true;
        }
    }

    private void tap(float x, float y) {
        List<Marker> markers = map.markers;
        // the topmost (last drawn) marker under the tap
        for (int i = markers.size() - 1; i >= 0; i--) {
            if (bounds(markers.get(i)).contains(x, y)) {
                map.onMarkerTapped(markers.get(i));
                return;
            }
        }
        map.onMapTapped(fromScreen(x, y));
    }

    private RectF bounds(Marker marker) {
        float[] point = toScreen(marker.getPosition());
        float width;
        float height;
        if (marker.getIcon() != null) {
            Bitmap bitmap = marker.getIcon().getBitmap();
            width = bitmap.getWidth();
            height = bitmap.getHeight();
        } else {
            width = height = 2 * DEFAULT_MARKER_RADIUS_DP * density;
        }
        return new RectF(point[0] - width / 2, point[1] - height, point[0] + width / 2, point[1]);
    }

    private double worldScale() {
        return 256.0 * density * Math.pow(2.0, map.getCameraPosition().zoom);
    }

    private float[] toScreen(LatLng point) {
        LatLng target = map.getCameraPosition().target;
        double scale = worldScale();
        return new float[]{
                (float) ((worldX(point.longitude) - worldX(target.longitude)) * scale + getWidth() / 2.0),
                (float) ((worldY(point.latitude) - worldY(target.latitude)) * scale + getHeight() / 2.0)};
    }

    private LatLng fromScreen(float x, float y) {
        LatLng target = map.getCameraPosition().target;
        double scale = worldScale();
        double worldX = worldX(target.longitude) + (x - getWidth() / 2.0) / scale;
        double worldY = worldY(target.latitude) + (y - getHeight() / 2.0) / scale;
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY)))), worldX * 360.0 - 180.0);
    }

    /** Longitude to the world's x, 0 to 1 from the antimeridian eastwards. */
    private static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude to the world's y, 0 at the north edge to 1 at the south edge. */
    private static double worldY(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }
}
