/*
 * Checks how the compass and the map camera respond to sensors, touches and buttons. Sensor events
 * from AppTest turn bearingCompass, and synthetic multi-finger events on compassView pan, zoom and
 * rotate the camera. Button handlers are called directly with a null view. Camera checks read the
 * map's current CameraPosition, after animate() wherever a handler starts an animation, and
 * compare floats within tolerances. Each case starts from its own launch and its own fixes.
 */
package com.telvivan.compassmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.annotation.Config;

public class CompassCameraTest extends AppTest {

    CameraPosition camera() {
        return activity.map.getCameraPosition();
    }

    /**
     * Builds one MotionEvent with a pointer for each (x, y) pair, given relative to the compass
     * centre with y pointing up. So (100, 0) lands 100 px right of cx, and (0, 50) lands 50 px
     * above cy. Pointer ids run from 0 to n-1, and an odd trailing value is dropped by the integer
     * division.
     */
    void touch(int action, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = activity.compassView.cx + xy[2 * i];
            coords[i].y = activity.compassView.cy - xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The event goes straight to onTouchEvent, with no view dispatch. Its down time and event
        // time are both the current uptime.
        activity.compassView.onTouchEvent(MotionEvent.obtain(now, now, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    @Test
    public void accelerometerAndMagnetometerTurnTheCompass() {
        launch();
        // 150 events, or 3 s, at each heading. bearingCompass is where north stands on the screen,
        // so facing east puts north at -90.
        face(0, 150);
        assertEquals(0, activity.bearingCompass, 1);
        face(90, 150);
        assertEquals(-90, activity.bearingCompass, 1);
        // With a gyroscope present, the filter time constant stays at its default.
        assertEquals(activity.defaultFilterTau, activity.filterTau, 0);
    }

    @Test
    public void gyroscopeKeepsTheCompassInStepWhileTurning() {
        launch();
        face(0, 150);
        // Turning left a quarter turn in 50 steps of three events, 60 ms a step.
        for (int i = 1; i <= 50; i++) {
            // Each step is one gyroscope event plus the two events from face, so 60 ms. At pi/6
            // rad/s that turns the phone pi/100 rad per step, and 50 steps make pi/2. The
            // magnetometer heading moves from 0 to -90 in the same steps.
            sensor(activity.gyroscope, 0, 0, (float) (Math.PI / 2 / 3.0));
            face(-90.0 * i / 50, 1);
        }
        // Facing west puts north 90 degrees to the right on the screen. The tolerance is looser
        // here than for a steady heading.
        assertEquals(90, activity.bearingCompass, 5);
    }

    @Test
    public void withoutGyroscopeTheFilterAdapts() {
        // Only two sensors are offered, so the compass runs without gyroscope input.
        launch(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER);
        face(0, 150);
        // After 3 s at a steady heading the time constant settles near 0.6. A single event after a
        // 90 degree jump cuts it below 0.4.
        assertEquals(0.6f, activity.filterTau, 0.01f);
        face(90, 1);
        assertTrue(activity.filterTau < 0.4f);
        face(90, 150);
        assertEquals(-90, activity.bearingCompass, 1);
    }

    @Test
    public void touchPansPinchZoomsAndTurnsDoubleTapZoomsIn() {
        launch();
        double longitude = camera().target.longitude;
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // Dragging 100 px to the right with the camera facing north moves the map with the finger,
        // so the target shifts west and its longitude falls.
        touch(MotionEvent.ACTION_MOVE, 100, 0);
        touch(MotionEvent.ACTION_UP, 100, 0);
        assertTrue(camera().target.longitude < longitude);

        float zoom = camera().zoom;
        touch(MotionEvent.ACTION_MOVE, -50, 0, 50, 0);
        // Two fingers 100 px apart move to 200 px apart, turned by 30 degrees (cos 30 ≈ 0.866, sin
        // 30 = 0.5). Doubling the distance adds exactly one zoom level, and the turn sets the
        // bearing to 30.
        touch(MotionEvent.ACTION_MOVE, -100 * 0.866f, -100 * 0.5f, 100 * 0.866f, 100 * 0.5f);
        touch(MotionEvent.ACTION_UP, 0, 0);
        assertEquals(zoom + 1, camera().zoom, 1e-3);
        assertEquals(30, camera().bearing, 1e-3);

        long now = SystemClock.uptimeMillis();
        // Two taps at the centre, each event 60 ms after the one before. The double tap starts an
        // animated zoom in by one more level, so animate() runs before the check.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
            activity.compassView.onTouchEvent(MotionEvent.obtain(now, now += 60, action, activity.compassView.cx, activity.compassView.cy, 0));
        animate();
        assertEquals(zoom + 2, camera().zoom, 1e-3);
    }

    @Test
    public void lockedToMyLocationVerticalDragZooms() {
        launch();
        fix(location(48.85, 2.35, 5));
        // Setting the field directly locks the camera without the button's animation.
        activity.lockCameraToMyLocation = true;
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        // While locked, dragging up by half of cy changes the zoom instead of the position. The
        // fix left zoom at 15, the drag brings it to 16, and the target stays on the fix.
        touch(MotionEvent.ACTION_MOVE, 0, activity.compassView.cy / 2);
        assertEquals(16, camera().zoom, 1e-3);
        assertEquals(48.85, camera().target.latitude, 1e-6);
    }

    @Test
    public void zoomButtonsStepOneLevelWithinTheMapLimits() {
        launch();
        fix(location(48.85, 2.35, 5));
        // The first fix set zoom 15, so one step in gives 16 and then two steps out give 14.
        activity.onZoomIn(null);
        animate();
        assertEquals(16, camera().zoom, 1e-3);
        activity.onZoomOut(null);
        animate();
        activity.onZoomOut(null);
        animate();
        assertEquals(14, camera().zoom, 1e-3);

        // Near the top of the range, one step in from 20.5 could pass the map's maximum. So the
        // result is only checked to lie above 20.5 and not above getMaxZoomLevel().
        activity.moveCameraToMyLocation(0, 0, 20.5);
        activity.onZoomIn(null);
        animate();
        assertTrue(activity.zoomCamera > 20.5 && activity.zoomCamera <= activity.map.getMaxZoomLevel());
    }

    @Test
    public void cameraToMyLocationTapAndLongPress() {
        launch();
        fix(location(48.85, 2.35, 5));
        // The camera is moved away and its zoom changed, so a tap must bring back the position
        // while keeping zoom 12.
        activity.moveCamera(200, 100);
        activity.moveCameraToZoom(0, 0, 12);
        activity.onCameraToMyLocation(null);
        animate();
        assertEquals(48.85, camera().target.latitude, 1e-6);
        assertEquals(2.35, camera().target.longitude, 1e-6);
        assertEquals(12, camera().zoom, 1e-3);

        activity.moveCamera(200, 100);
        // A long press also brings the zoom back to 15.
        activity.cameraToMyLocationButton.performLongClick();
        animate();
        assertEquals(2.35, camera().target.longitude, 1e-6);
        assertEquals(15, camera().zoom, 1e-3);
    }

    @Test
    public void lockCameraToMyLocationFollowsLaterFixes() {
        launch();
        fix(location(48.85, 2.35, 5));
        activity.moveCamera(200, 100);
        // The lock flag and the activated button are checked only after the animation to my
        // location has run.
        activity.onLockCameraToMyLocation(null);
        animate();
        assertTrue(activity.lockCameraToMyLocation);
        assertTrue(activity.lockCameraToMyLocationButton.isActivated());
        // While locked, each new fix recentres the camera at once; fix() only idles and no
        // animate() is needed.
        fix(location(48.86, 2.36, 5));
        assertEquals(48.86, camera().target.latitude, 1e-6);
        assertEquals(2.36, camera().target.longitude, 1e-6);
        // The second press unlocks, so the next fix leaves the camera's longitude at 2.36.
        activity.onLockCameraToMyLocation(null);
        fix(location(48.87, 2.37, 5));
        assertEquals(2.36, camera().target.longitude, 1e-6);
    }

    @Test
    public void lockCameraToCompassTurnsTheMapWithEachEvent() {
        launch();
        face(90, 150);
        // The lock is set only when the turning animation ends. It is false straight after the
        // call and true after animate().
        activity.onLockCameraToCompass(null);
        assertFalse(activity.lockCameraToCompass);
        animate();
        assertTrue(activity.lockCameraToCompass);
        // The locked camera bearing follows the phone's heading of 90, not bearingCompass. The
        // bearing may come back negative, so adding 360 and taking the remainder maps it into 0 to
        // 360 before the comparison.
        assertEquals(90, (camera().bearing + 360) % 360, 1);
        face(45, 150);
        assertEquals(45, (camera().bearing + 360) % 360, 1);
        activity.onLockCameraToCompass(null);
        face(0, 150);
        // Once unlocked, a new heading leaves the camera at 45.
        assertEquals(45, (camera().bearing + 360) % 360, 1);
    }

    @Test
    public void switchHomeMovesTheHomePointAndBack() {
        launch();
        fix(location(48.85, 2.35, 5));
        activity.lockCameraToMyLocation = true;
        CompassView view = activity.compassView;
        activity.onSwitchHome(null);
        animate();
        // The home point moves off the centre by a distance built from the compass radius scaled
        // by sizeCompass, cy and delta. A second press puts it back to exactly 0, with the target
        // on the fix again.
        assertEquals(view.r * view.sizeCompass - view.cy + activity.delta, activity.yHome, 1e-3);
        assertTrue(activity.switchHomeButton.isActivated());
        // My location stays on the home point, below the centre: the camera target lies north of it.
        assertTrue(camera().target.latitude > 48.85);
        activity.onSwitchHome(null);
        animate();
        assertEquals(0, activity.yHome, 1e-9);
        assertEquals(48.85, camera().target.latitude, 1e-6);
    }

    @Test
    public void mapTypeCyclesAndTheColoursFollow() {
        launch();
        // Satellite is the starting type, with white text over it. The normal type gets a JSON
        // style array and black text on every overlay. The next press clears the style, then
        // terrain follows, and the fourth press returns to satellite with white text.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map.mapType);
        assertEquals(Color.WHITE, activity.compassView.paintText.getColor());
        activity.onSetMapType(null);
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, activity.map.mapType);
        assertTrue(activity.map.style.json.startsWith("["));
        assertEquals(Color.BLACK, activity.compassView.paintText.getColor());
        assertEquals(Color.BLACK, activity.coordinatesView.getCurrentTextColor());
        activity.onSetMapType(null);
        assertEquals(null, activity.map.style);
        activity.onSetMapType(null);
        assertEquals(GoogleMap.MAP_TYPE_TERRAIN, activity.map.mapType);
        activity.onSetMapType(null);
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, activity.map.mapType);
        assertEquals(Color.WHITE, activity.declinationView.getCurrentTextColor());
    }

    String rulerLabels() {
        // Draws the compass view on a shadow canvas and joins every drawn text with '|' in drawing
        // order, so the first ruler labels can be matched as one string.
        Canvas canvas = new Canvas();
        activity.compassView.draw(canvas);
        StringBuilder labels = new StringBuilder();
        for (int i = 0; i < shadowOf(canvas).getTextHistoryCount(); i++)
            labels.append(shadowOf(canvas).getDrawnTextEvent(i).text).append('|');
        return labels.toString();
    }

    @Test
    @Config(qualifiers = "w320dp-h520dp") // the default 470 dp height plus the 50 dp ad strip, so the ruler origin stands above the compass
    public void rulerShowsHidesAndLabelsInMetricOrImperial() {
        launch();
        fix(location(48.85, 2.35, 5));
        activity.compassView.imperial = false;
        // The ruler starts at 0 and then shows a whole number of metres; imperial switches the
        // labels to yards.
        assertTrue(rulerLabels(), rulerLabels().matches("0 m\\|\\d+ m\\|.*"));
        activity.compassView.imperial = true;
        assertTrue(rulerLabels(), rulerLabels().matches("0 yd\\|\\d+ yd\\|.*"));
        // With the ruler hidden, the first text drawn is the compass scale's 0°.
        activity.onShowHideRuler(null);
        assertFalse(activity.showHideRulerButton.isSelected());
        assertTrue(rulerLabels(), rulerLabels().startsWith("0°|"));
    }

    @Test
    public void compassShowHideArrowResolutionAndSize() {
        launch();
        CompassView view = activity.compassView;
        // Hiding animates animationParameter down to 0 and disables the resolution button. Showing
        // brings it back to 1.
        activity.onShowHideCompass(null);
        animate();
        assertFalse(view.showCompass);
        assertEquals(0, view.animationParameter, 0);
        assertFalse(activity.resolutionCompassButton.isEnabled());
        activity.onShowHideCompass(null);
        animate();
        assertTrue(view.showCompass);
        assertEquals(1, view.animationParameter, 0);

        activity.onShowHideCompassArrow(null);
        assertFalse(view.showCompassArrow);
        assertFalse(activity.showHideCompassArrowButton.isSelected());

        StringBuilder resolutions = new StringBuilder();
        // Eight presses step through the whole cycle, 10, 15, 30, 45, 90, 180, 1, 5, and end on
        // the starting value 5.
        for (int i = 0; i < 8; i++) {
            activity.onCompassResolution(null);
            resolutions.append(view.housingResolution).append(' ');
        }
        assertEquals("10 15 30 45 90 180 1 5 ", resolutions.toString());

        StringBuilder sizes = new StringBuilder();
        // Each press adds 0.1 up to 1.0 and then wraps to 0.3. The five printed values show that
        // the size starts at 0.6.
        for (int i = 0; i < 5; i++) {
            activity.onCompassSize(null);
            sizes.append(String.format("%.1f ", view.sizeCompass));
        }
        assertEquals("0.7 0.8 0.9 1.0 0.3 ", sizes.toString());
    }

    @Test
    public void brightScreenButton() {
        launch();
        // The first press forces full brightness and selects the button. The second gives control
        // of brightness back to the system.
        activity.onBrightScreen(null);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, activity.getWindow().getAttributes().screenBrightness, 0);
        assertTrue(activity.brightScreenButton.isSelected());
        activity.onBrightScreen(null);
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.getWindow().getAttributes().screenBrightness, 0);
    }

    @Test
    public void buttonsAndMenuKeyCycleHiddenLeftAll() {
        launch();
        // The buttons start hidden. onButtons and the menu key step the same cycle of hidden, left
        // and all, and the declination and coordinate views follow it.
        assertEquals(View.INVISIBLE, activity.leftButtons.getVisibility());
        activity.onButtons(null);
        assertEquals(View.VISIBLE, activity.leftButtons.getVisibility());
        assertEquals(View.INVISIBLE, activity.rightButtons.getVisibility());
        activity.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, activity.rightButtons.getVisibility());
        assertEquals(View.VISIBLE, activity.declinationView.getVisibility());
        activity.onButtons(null);
        assertEquals(View.INVISIBLE, activity.leftButtons.getVisibility());
        assertEquals(View.INVISIBLE, activity.coordinatesView.getVisibility());
    }

    @Test
    public void mercatorAdjustAndHousingRules() {
        launch();
        // getMercator and getLatitude undo each other. A Mercator value of 180 maps to about 85.05
        // degrees, the latitude where the square Web Mercator map ends.
        assertEquals(45, activity.getLatitude(activity.getMercator(45)), 1e-9);
        assertEquals(-60, activity.getLatitude(activity.getMercator(-60)), 1e-9);
        assertEquals(85.05, activity.getLatitude(180), 0.01);

        // A move that leaves the map's range rolls back to the snapshot.
        activity.moveCameraToZoom(0, 0, 10);
        double longitude = activity.longitudeCamera;
        // prepare() takes the snapshot that adjust() returns to. Zoom 30 above the map's range and
        // -3 below it both restore zoom 10, and the longitude change made in the same move is
        // undone too.
        activity.prepare();
        activity.longitudeCamera += 1;
        activity.zoomCamera = 30;
        activity.adjust();
        assertEquals(10, activity.zoomCamera, 0);
        assertEquals(longitude, activity.longitudeCamera, 0);
        activity.prepare();
        activity.zoomCamera = -3;
        activity.adjust();
        assertEquals(10, activity.zoomCamera, 0);

        CompassView view = activity.compassView;
        // Each pair is a requested resolution and the value it snaps to, for example 2 to 1, 19 to
        // 15 and 59 to 45. The value 120 is kept as given.
        int[][] snaps = {{2, 1}, {7, 5}, {11, 10}, {19, 15}, {25, 30}, {59, 45}, {70, 90}, {120, 120}};
        for (int[] snap : snaps) {
            view.setHousingResolution(snap[0]);
            assertEquals(snap[1], view.housingResolution);
        }
        assertTrue(view.pathHousing.isEmpty());
    }
}
