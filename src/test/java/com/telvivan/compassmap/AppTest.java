/*
 * Base for the Robolectric classes that follow: it builds MainActivity, decides which sensors the
 * shadow sensor manager offers, and drives the app with synthetic sensor events, simulated GPS
 * fixes and dialog clicks. A subclass calls launch first, because sensor and face read the sensor
 * objects from the activity that launch stores. Helpers that cause posted work end by idling the
 * main looper, so their effects can be checked straight away. The only per-instance state besides
 * the activity is the sensor timestamp counter.
 */
package com.telvivan.compassmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;

import java.time.Duration;

/** Launches MainActivity as the phone does: the device's sensors, permission answer and fixes. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    final Context context = RuntimeEnvironment.getApplication();
    final SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    /**
     * Sensor timestamp in nanoseconds, advanced only by sensor(). It is never reset, so timestamps
     * keep rising across every event in one case.
     */
    long time = 0;

    /**
     * The billing lists are static. Without clearing them, a purchase added in one case would
     * still hide the ads in the next.
     */
    @After
    public void clearStore() {
        BillingClient.purchases.clear();
        BillingClient.history.clear();
    }

    /**
     * Sensors are registered before setup(), while the activity starts and looks for them. With no
     * types passed the manager offers none, which is how the missing-sensor notes are raised.
     */
    MainActivity launch(int... sensorTypes) {
        for (int type : sensorTypes)
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
        // setup() carries the activity through create, start, resume and visible. idle() then runs
        // whatever the startup posted.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return activity = controller.get();
    }

    /** A phone with all three sensors, the location permission granted and location on. */
    MainActivity launch() {
        // Granted before launch, so the activity finds the permission already held and never asks
        // for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return launch(Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the camera and compass animations to their end. */
    static void animate() {
        // Advances the looper clock by 400 ms and runs everything scheduled up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    void sensor(Sensor sensor, float... values) {
        // Each event is 20 ms, which is 50 Hz. face sends two events per step, so 75 steps take
        // 150 events and 3 s.
        time += 20_000_000L;
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(values).setTimestamp(time).build());
    }

    /** The phone lies flat, facing the given heading in degrees, for the given number of events. */
    void face(double heading, int events) {
        // Gravity along +z lays the phone flat with the screen up. The horizontal field of 20 is
        // rotated so that north lies at minus the heading in device coordinates. Heading 0 gives
        // (0, 20), along the top edge; heading 90 gives (-20, 0), off the left edge, as a phone
        // pointing east sees north.
        double h = Math.toRadians(heading);
        for (int i = 0; i < events; i++) {
            sensor(activity.accelerometer, 0, 0, 9.81f);
            sensor(activity.magnetometer, (float) (-20 * Math.sin(h)), (float) (20 * Math.cos(h)), -40);
        }
    }

    static Location location(double latitude, double longitude, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    void fix(Location... locations) {
        // All locations are delivered as one batch. LocationTest shows the app keeps the most
        // accurate one.
        shadowOf(locationManager).simulateLocation(LocationManager.GPS_PROVIDER, locations);
        idle();
    }

    static AlertDialog dialog() {
        // Can be null before any dialog has been shown, which is why Start checks it before use.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int button) {
        // The button exists only once the dialog has been shown. AlertDialog passes button clicks
        // to its listener through a handler message, so idle() is what makes the listener run.
        dialog.getButton(button).performClick();
        idle();
    }

    static CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }
}
