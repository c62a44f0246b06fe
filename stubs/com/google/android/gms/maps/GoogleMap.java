// Stand-in for Google Maps' GoogleMap (no renderer, no tiles). It keeps the camera, type, style,
// markers and the listeners that the app registers; the listeners are public so that a test can
// act as the person on the map (tap a marker or its info window, drag a marker).
package com.google.android.gms.maps;

import android.graphics.Color;
import android.location.Location;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);
        void onMarkerDrag(Marker marker);
        void onMarkerDragEnd(Marker marker);
    }

    public interface OnMyLocationClickListener {
        void onMyLocationClick(Location location);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    View view;
    CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2.0f, 0, 0);
    public int mapType = MAP_TYPE_NORMAL;
    public MapStyleOptions style;
    public boolean myLocationEnabled;
    public final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();

    public OnMarkerClickListener onMarkerClickListener;
    public OnInfoWindowClickListener onInfoWindowClickListener;
    public OnMarkerDragListener onMarkerDragListener;
    public OnMyLocationClickListener onMyLocationClickListener;
    public OnMapClickListener onMapClickListener;

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
    }

    public void setMapType(int type) {
        mapType = type;
        if (view != null)
            view.setBackgroundColor(type == MAP_TYPE_SATELLITE ? Color.rgb(40, 52, 40) : Color.rgb(236, 232, 220));
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        // Always returns true, whereas the real map returns false when the style fails to parse.
        return true;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        // Takes only the position from the options, whereas the real map also applies title,
        // draggability and the rest.
        Marker marker = new Marker(markers, options.position);
        markers.add(marker);
        return marker;
    }

    public float getMinZoomLevel() {
        // These limits are fixed, whereas the real map's zoom limits vary.
        return 2.0f;
    }

    public float getMaxZoomLevel() {
        return 21.0f;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // There is no permission check here, whereas the real map throws SecurityException without
        // location permission.
        myLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnMyLocationClickListener(OnMyLocationClickListener listener) {
        onMyLocationClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }
}
