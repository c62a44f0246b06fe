/*
 * Covers the location side of the activity: the permission request and its answers, and the
 * location settings request when GPS is off. It also covers how batches of fixes become
 * myLocation, what the camera does with them, the coordinate and declination texts, and pausing.
 * launch() grants the permission and keeps GPS on unless a case changes that beforehand. fix()
 * delivers fixes through the shadow location manager, and text() reads a TextView by id.
 */
package com.telvivan.compassmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class LocationTest extends AppTest {

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void permissionAskedWhenMapIsReadyRefusalShowsNoteAndEnds() {
        launch(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
        // Without the permission granted beforehand, the activity asks for it with request code
        // 314 and the map's my-location layer stays off.
        assertEquals(314, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertFalse(activity.map.myLocationEnabled);
        // The refusal is delivered by calling the result callback directly.
        activity.onRequestPermissionsResult(314, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog note = dialog();
        assertEquals(context.getString(R.string.no_location), shadowOf(note).getMessage().toString());
        // The positive button opens the privacy policy link and ends the app.
        click(note, DialogInterface.BUTTON_POSITIVE);
        assertEquals("https://policy.maker.example/privacy", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionGrantedStartsMyLocationAndUpdates() {
        launch(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
        // The grant is made on the application as well as in the result arrays passed to the
        // callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(314, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(activity.map.myLocationEnabled);
        assertTrue(activity.locationUpdatesOngoing);
    }

    @Test
    public void locationOffAsksResolutionAndRefusalEnds() {
        // With GPS disabled before launch, the activity opens the location settings screen for a
        // result with request code 1234 and starts no updates.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1234, request.requestCode);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());
        assertFalse(activity.locationUpdatesOngoing);
        // A cancelled result leads to a note, and dismissing that note ends the app.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        AlertDialog note = dialog();
        assertEquals(context.getString(R.string.no_google_location), shadowOf(note).getMessage().toString());
        note.dismiss();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptedResolutionStartsUpdatesOnResume() {
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        launch();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The result arrives while the activity is paused, and updates are running after it
        // resumes.
        controller.pause();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        controller.resume();
        assertTrue(activity.locationUpdatesOngoing);
        fix(location(10, 20, 5));
        assertEquals(10, activity.myLocation.getLatitude(), 0);
    }

    @Test
    public void bestFixOfBatchBecomesMyLocationInDecimalDegrees() {
        launch();
        // Three fixes arrive in one batch, with accuracies of 30, 4 and 50 m. The 4 m fix becomes
        // myLocation and, as the first fix, centres the camera at zoom 15.
        fix(location(-33.8688, 151.2093, 30), location(-33.8700, 151.2150, 4), location(-33.8, 151.3, 50));
        assertEquals(4, activity.myLocation.getAccuracy(), 0);
        CameraPosition camera = activity.map.getCameraPosition();
        assertEquals(-33.87, camera.target.latitude, 1e-9);
        assertEquals(151.215, camera.target.longitude, 1e-9);
        assertEquals(15, camera.zoom, 0);
        // Decimal mode prints six decimals and a degree sign, with a minus sign for south and
        // west, one coordinate per line.
        assertEquals("-33.870000°\n151.215000°", text(R.id.coordinates));
        // The expected declination is computed for the fix at height 0 and the current time, and
        // shown to one decimal under true north.
        float declination = new GeomagneticField(-33.87f, 151.215f, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(String.format("true north\ndecl=%.1f°", declination), text(R.id.declination));

        // Later fixes keep the camera where it is unless it is locked to my location.
        fix(location(-33.9, 151.2, 5));
        assertEquals(-33.87, activity.map.getCameraPosition().target.latitude, 1e-9);
    }

    @Test
    public void degreesMinutesSecondsCarryAndMagneticNorth() {
        launch();
        activity.sexagesimal = true;
        activity.trueNorth = false;
        // 51.9999999 rounds to 52°0'0'': the seconds carry into minutes and degrees instead of
        // showing 60. -0.1276 gives 7.656 minutes and 39.36 seconds, shown as W 0°7'39''.
        fix(location(51.9999999, -0.1276, 5));
        assertEquals("N 52°0'0''\nW 0°7'39''", text(R.id.coordinates));
        assertTrue(text(R.id.declination), text(R.id.declination).matches("magn north\ndecl=[EW] \\d+°\\d+'"));
    }

    @Test
    public void withoutFixDeclinationComesFromCameraTarget() {
        launch();
        // Before any fix, the text shows only the north mode, and the declination is taken from
        // the camera target to within 0.01 degrees.
        assertEquals(null, activity.myLocation);
        assertEquals("magn north", text(R.id.declination));
        CameraPosition camera = activity.map.getCameraPosition();
        float expected = new GeomagneticField((float) camera.target.latitude, (float) camera.target.longitude, 0, System.currentTimeMillis()).getDeclination();
        assertEquals(expected, activity.declination, 0.01f);

        // A null location result is ignored.
        activity.locationCallback.onLocationResult(null);
        assertEquals(null, activity.myLocation);
    }

    @Test
    public void pauseStopsUpdates() {
        launch();
        fix(location(10, 20, 5));
        // Pausing ends updates, so a later fix leaves myLocation at the first fix.
        controller.pause();
        assertFalse(activity.locationUpdatesOngoing);
        fix(location(11, 21, 5));
        assertEquals(10, activity.myLocation.getLatitude(), 0);
    }
}
