// Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap (not served here; nothing is rendered).
package com.google.android.gms.maps;

import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapView}: keeps its shapes and camera and projects with Web Mercator,
 * 256 dp tiles at the display density (the world is 256 dp * 2^zoom wide).
 */
public final class GoogleMap {
    /** Road map type. */
    public static final int MAP_TYPE_NORMAL = 1;
    /** Satellite with roads map type. */
    public static final int MAP_TYPE_HYBRID = 4;
    private static final double TILE_DP = 256, MAX_ZOOM = 21;

    private final View view;
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    /** @param options the marker @return the marker, now on this map */
    public Marker addMarker(MarkerOptions options) {
        return add(markers, new Marker(options, markers));
    }

    /** @param options the polygon @return the polygon, now on this map */
    public Polygon addPolygon(PolygonOptions options) {
        return add(polygons, new Polygon(options, polygons));
    }

    /** @param options the polyline @return the polyline, now on this map */
    public Polyline addPolyline(PolylineOptions options) {
        return add(polylines, new Polyline(options, polylines));
    }

    /** @param options the circle @return the circle, now on this map */
    public Circle addCircle(CircleOptions options) {
        return add(circles, new Circle(options, circles));
    }

    private static <T> T add(List<T> shapes, T shape) {
        shapes.add(shape);
        return shape;
    }

    /** Removes every marker, polygon, polyline and circle. */
    public void clear() {
        for (Marker m : markers) m.hideInfoWindow();
        markers.clear();
        polygons.clear();
        polylines.clear();
        circles.clear();
    }

    /** @return MAP_TYPE_NORMAL or MAP_TYPE_HYBRID */
    public int getMapType() { return mapType; }

    /** @param type MAP_TYPE_NORMAL or MAP_TYPE_HYBRID */
    public void setMapType(int type) { mapType = type; }

    /** @param enabled ignored: no my-location layer is drawn here */
    public void setMyLocationEnabled(boolean enabled) {}

    /** @return the map's UI settings */
    public UiSettings getUiSettings() { return uiSettings; }

    /** @return the current camera */
    public CameraPosition getCameraPosition() { return camera; }

    /** Moves the camera at once and calls the camera-change listener. @param update the move */
    public void moveCamera(CameraUpdate update) {
        camera = update.position != null ? update.position : fit(update);
        if (onCameraChangeListener != null) onCameraChangeListener.onCameraChange(camera);
    }

    /** Same as {@link #moveCamera}: the move is applied at once. @param update the move */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    /** @return a projection of the current camera over the map view's size */
    public Projection getProjection() {
        float w = width(), h = height();
        LatLng nw = fromScreen(0, 0), se = fromScreen(w, h);
        LatLng sw = new LatLng(se.latitude, nw.longitude), ne = new LatLng(nw.latitude, se.longitude);
        return new Projection(new VisibleRegion(new LatLngBounds(sw, ne)));
    }

    /** @param listener called with the new camera after every camera move */
    public void setOnCameraChangeListener(OnCameraChangeListener listener) { onCameraChangeListener = listener; }

    /** @param listener called with the point under a tap on the map */
    public void setOnMapClickListener(OnMapClickListener listener) { onMapClickListener = listener; }

    /** @param listener called when a tap falls on the shown info window */
    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) { onInfoWindowClickListener = listener; }

    /**
     * A tap at view pixel (x, y): an info window click if it falls on the shown info window (200x60 dp
     * right above its marker), else, as the host does by default, the showing of the info window of
     * the topmost marker under it (40 dp wide from 40 dp above to 20 dp below its point), otherwise a
     * map click.
     */
    void tap(float x, float y) {
        float d = density();
        for (Marker m : new ArrayList<>(markers)) {
            PointF p = toScreen(m.getPosition());
            if (m.isInfoWindowShown() && Math.abs(x - p.x) <= 100 * d && y - p.y >= -100 * d && y - p.y < -40 * d) {
                if (onInfoWindowClickListener != null) onInfoWindowClickListener.onInfoWindowClick(m);
                return;
            }
        }
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker m = markers.get(i);
            PointF p = toScreen(m.getPosition());
            if (Math.abs(x - p.x) <= 20 * d && y - p.y >= -40 * d && y - p.y <= 20 * d) {
                m.showInfoWindow();
                return;
            }
        }
        if (onMapClickListener != null) onMapClickListener.onMapClick(fromScreen(x, y));
    }

    /** Centres the bounds at the largest zoom at which they plus the padding fit the box. */
    private CameraPosition fit(CameraUpdate u) {
        LatLngBounds b = u.bounds;
        double x1 = worldX(b.southwest.longitude), x2 = worldX(b.northeast.longitude);
        if (x2 < x1) x2 += 1;
        double y1 = worldY(b.northeast.latitude), y2 = worldY(b.southwest.latitude);
        double tile = TILE_DP * density();
        double w = Math.max(1, (u.width > 0 ? u.width : width()) - 2 * u.padding);
        double h = Math.max(1, (u.height > 0 ? u.height : height()) - 2 * u.padding);
        double scale = Math.min(w / ((x2 - x1) * tile), h / ((y2 - y1) * tile));
        double zoom = Math.max(0, Math.min(MAX_ZOOM, Math.log(scale) / Math.log(2)));
        LatLng target = new LatLng(latitude((y1 + y2) / 2), longitude((x1 + x2) / 2));
        return new CameraPosition(target, (float) zoom, 0, 0);
    }

    /** @return pixels per world unit (the world spans 0..1) at the current zoom */
    private double scale() {
        return TILE_DP * density() * Math.pow(2, camera.zoom);
    }

    private LatLng fromScreen(float x, float y) {
        double s = scale();
        return new LatLng(latitude(worldY(camera.target.latitude) + (y - height() / 2f) / s),
                longitude(worldX(camera.target.longitude) + (x - width() / 2f) / s));
    }

    private PointF toScreen(LatLng p) {
        double s = scale();
        double dx = worldX(p.longitude) - worldX(camera.target.longitude);
        if (dx > 0.5) dx -= 1; else if (dx < -0.5) dx += 1;
        return new PointF((float) (width() / 2f + dx * s),
                (float) (height() / 2f + (worldY(p.latitude) - worldY(camera.target.latitude)) * s));
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double phi = Math.toRadians(latitude);
        return 0.5 - Math.log(Math.tan(Math.PI / 4 + phi / 2)) / (2 * Math.PI);
    }

    private static double longitude(double worldX) {
        return worldX * 360 - 180;
    }

    private static double latitude(double worldY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY))));
    }

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    private float density() {
        return metrics().density;
    }

    private int width() {
        return view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int height() {
        return view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    /** Receives every camera change. */
    public interface OnCameraChangeListener {
        /** @param position the new camera */
        void onCameraChange(CameraPosition position);
    }

    /** Receives taps on the map. */
    public interface OnMapClickListener {
        /** @param point the point under the finger */
        void onMapClick(LatLng point);
    }

    /** Receives taps on an info window. */
    public interface OnInfoWindowClickListener {
        /** @param marker the marker whose info window was tapped */
        void onInfoWindowClick(Marker marker);
    }
}
