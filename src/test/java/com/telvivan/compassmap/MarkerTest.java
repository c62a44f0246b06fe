/*
 * Robolectric tests of marker mode against the stub GoogleMap. Each test launches the activity
 * with a fix, turns marker mode on and adds markers by long-pressing the mode button. It then
 * plays the user by calling the map's public click, info-window and drag listeners. Results are
 * checked in compass-view pixels through at() and screen(), which copy the activity's projection
 * from its camera fields and must change whenever that projection does.
 */
package com.telvivan.compassmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;

public class MarkerTest extends AppTest {

    /** Launched with a fix and marker mode on. */
    GoogleMap map() {
        launch();
        fix(location(48.85, 2.35, 5));
        // onMarkerMode toggles the mode, and a fresh launch starts with it off, so this one call
        // turns it on.
        activity.onMarkerMode(activity.markerModeButton);
        return activity.map;
    }

    /**
     * A long press on the mode button adds a marker, and the newest marker is taken as the last
     * entry of markerList.
     */
    Marker addMarker() {
        activity.markerModeButton.performLongClick();
        return activity.markerList.get(activity.markerList.size() - 1);
    }

    /** The map point under screen pixel (x, y) of the compass view. */
    LatLng at(double x, double y) {
        // ppd is degrees per pixel at the camera zoom; it scales both the longitude and
        // mercatorCamera, so the Mercator value is kept in degree units.
        double ppd = 360.0 / activity.getMapPixels(activity.zoomCamera);
        double ac = Math.cos(Math.toRadians(activity.bearingCamera));
        double as = Math.sin(Math.toRadians(activity.bearingCamera));
        double x0 = x - activity.compassView.cx, y0 = activity.compassView.cy - y;
        // The pixel offset, with y turned to point up, is rotated by the bearing into east and
        // north parts; e.g. at bearing 90 (ac=0, as=1) a point 10 px above centre lies 10*ppd
        // degrees east at the camera's latitude.
        return new LatLng(activity.getLatitude(activity.mercatorCamera + ppd * (-as * x0 + ac * y0)), activity.longitudeCamera + ppd * (ac * x0 + as * y0));
    }

    /** Screen offset (x right, y up) of a map point from the compass centre. */
    double[] screen(LatLng latLng) {
        double ppd = 360.0 / activity.getMapPixels(activity.zoomCamera);
        double ac = Math.cos(Math.toRadians(activity.bearingCamera));
        double as = Math.sin(Math.toRadians(activity.bearingCamera));
        double lo = latLng.longitude - activity.longitudeCamera, la = activity.getMercator(latLng.latitude) - activity.mercatorCamera;
        // This is the inverse rotation of at(), so screen(at(x, y)) gives back (x - cx, cy - y).
        return new double[] {(ac * lo - as * la) / ppd, (as * lo + ac * la) / ppd};
    }

    int buttonImage() {
        // Reads through Robolectric's shadow which drawable resource the button shows, which tells
        // the marker icon apart from the closed and open trash.
        return shadowOf(activity.markerModeButton.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void markerModeShowsHidesAndLongPressAddsMarker() {
        launch();
        // While marker mode is off, a long press must add nothing.
        activity.markerModeButton.performLongClick();
        assertTrue(activity.map.markers.isEmpty());

        activity.onMarkerMode(activity.markerModeButton);
        assertTrue(activity.markerModeButton.isSelected());
        Marker marker = addMarker();
        double[] point = screen(marker.getPosition());
        // The offset is turned back into view pixels with y flipped, so the new marker must lie
        // inside the compass view.
        double x = activity.compassView.cx + point[0], y = activity.compassView.cy - point[1];
        assertTrue(0 <= x && x < activity.compassView.getWidth() && 0 <= y && y < activity.compassView.getHeight());
        assertEquals("Edit Title", marker.getTitle());
        assertTrue(marker.isDraggable());
        assertEquals(marker, activity.map.markers.get(0));
        activity.onMarkerMode(activity.markerModeButton);
        assertFalse(marker.isVisible());
        activity.onMarkerMode(activity.markerModeButton);
        assertTrue(marker.isVisible());
    }

    @Test
    public void secondTapTurnsAndZoomsSoMarkerStandsAboveMyLocation() {
        GoogleMap map = map();
        Marker marker = addMarker();
        map.onMarkerClickListener.onMarkerClick(marker);
        assertTrue(marker.isInfoWindowShown());
        map.onMarkerClickListener.onMarkerClick(marker);
        animate();
        double[] me = screen(new LatLng(48.85, 2.35));
        double[] there = screen(marker.getPosition());
        assertEquals(me[0], there[0], 0.5);
        // The marker must end straight above my location by max(h/4, h/2 - 90 dp) px; e.g. h = 800
        // at density 2 gives max(200, 220) = 220.
        assertEquals(Math.max(activity.compassView.h / 4.0, activity.compassView.h / 2.0 - activity.metrics.density * 90), there[1] - me[1], 0.5);
    }

    @Test
    public void lockedToCompassSecondTapOnlyShowsInfoWindow() {
        GoogleMap map = map();
        Marker marker = addMarker();
        // While locked, the second tap must not turn or zoom the camera, which is expected at zoom
        // 15 and bearing 0 afterwards.
        activity.lockCameraToCompass = true;
        map.onMarkerClickListener.onMarkerClick(marker);
        map.onMarkerClickListener.onMarkerClick(marker);
        animate();
        assertTrue(marker.isInfoWindowShown());
        assertEquals(15, map.getCameraPosition().zoom, 0);
        assertEquals(0, map.getCameraPosition().bearing, 0);
    }

    @Test
    public void infoWindowTapEditsTitleAndKeepsEmptyAsOneSpace() {
        GoogleMap map = map();
        Marker marker = addMarker();
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
        AlertDialog edit = dialog();
        EditText field = (EditText) shadowOf(edit).getView();
        assertEquals("Edit Title", field.getText().toString());
        field.setText("Camp two");
        click(edit, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Camp two", marker.getTitle());
        assertTrue(marker.isInfoWindowShown());

        map.onInfoWindowClickListener.onInfoWindowClick(marker);
        ((EditText) shadowOf(dialog()).getView()).setText("");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // An emptied field is saved as one space, yet the next edit shows that title as an empty
        // field.
        assertEquals(" ", marker.getTitle());
        map.onInfoWindowClickListener.onInfoWindowClick(marker);
        assertEquals("", ((EditText) shadowOf(dialog()).getView()).getText().toString());
    }

    @Test
    public void dragShowsTrashAndDropOnMarkerButtonDeletes() {
        GoogleMap map = map();
        Marker marker = addMarker();
        // lift is the pixel gap the drag tests expect between the reported drag position and
        // either the trash target or the landing point.
        float lift = activity.markerSize * activity.fingerSpace * activity.metrics.density;
        int[] button = new int[2];
        activity.markerModeButton.getLocationOnScreen(button);
        double buttonX = button[0] + activity.markerModeButton.getWidth() / 2.0, buttonY = button[1] + activity.markerModeButton.getHeight() / 2.0;

        map.onMarkerDragListener.onMarkerDragStart(marker);
        assertEquals(R.drawable.trash_closed, buttonImage());
        assertEquals(2.0f, marker.anchorV, 0);
        marker.setPosition(at(activity.compassView.cx, activity.compassView.cy));
        map.onMarkerDragListener.onMarkerDrag(marker);
        assertEquals(R.drawable.trash_closed, buttonImage());
        // Only a drag position lift px below the button centre (screen y grows downward) opens the
        // trash.
        marker.setPosition(at(buttonX, buttonY + lift));
        map.onMarkerDragListener.onMarkerDrag(marker);
        assertEquals(R.drawable.trash_open, buttonImage());
        map.onMarkerDragListener.onMarkerDragEnd(marker);
        assertTrue(activity.markerList.isEmpty());
        assertTrue(map.markers.isEmpty());
        assertEquals(R.drawable.marker, buttonImage());
    }

    @Test
    public void dropElsewhereLandsLiftedByFingerSpace() {
        GoogleMap map = map();
        Marker marker = addMarker();
        float lift = activity.markerSize * activity.fingerSpace * activity.metrics.density;
        map.onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(at(activity.compassView.cx + 10, activity.compassView.cy));
        map.onMarkerDragListener.onMarkerDragEnd(marker);
        double[] dropped = screen(marker.getPosition());
        assertEquals(10, dropped[0], 0.01);
        assertEquals(lift, dropped[1], 0.01);
        // The anchor goes back from 2.0 during the drag to 1.0 after the drop, and the marker is
        // kept in markerList.
        assertEquals(1.0f, marker.anchorV, 0);
        assertEquals(marker, activity.markerList.get(0));
    }

    @Test
    public void markersAndSettingsAreSavedOnPauseAndRebuilt() {
        map();
        // Across save and relaunch a trailing space is dropped, but the inner double space stays.
        addMarker().setTitle("Camp  two ");
        addMarker().setTitle(" ");
        LatLng position = activity.markerList.get(0).getPosition();
        // Marker mode is off before saving, so the restored markers come back hidden yet
        // draggable.
        activity.onMarkerMode(activity.markerModeButton);
        activity.onSetMapType(null);
        controller.pause().stop().destroy();

        launch();
        assertEquals(2, activity.markerList.size());
        assertEquals(3, activity.mapType);
        // Restore order is not fixed, so the test picks the marker whose title is not the single
        // space.
        Marker camp = activity.markerList.get(activity.markerList.get(0).getTitle().equals(" ") ? 1 : 0);
        assertEquals("Camp  two", camp.getTitle());
        assertEquals(position.latitude, camp.getPosition().latitude, 1e-12);
        assertEquals(position.longitude, camp.getPosition().longitude, 1e-12);
        assertFalse(camp.isVisible());
        assertTrue(camp.isDraggable());
    }

    @Test
    public void clearAllMarkersAsksFirstAndSaysWhenThereAreNone() {
        GoogleMap map = map();
        activity.onSettings(null);
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(context.getString(R.string.no_markers_to_clear), title(dialog()));

        addMarker();
        addMarker();
        activity.onSettings(null);
        click(dialog(), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(context.getString(R.string.clear_all_markers_question), title(dialog()));
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.markerList.isEmpty());
        assertTrue(map.markers.isEmpty());
    }
}
