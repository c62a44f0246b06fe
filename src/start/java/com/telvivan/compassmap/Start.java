package com.telvivan.compassmap;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test): launches MainActivity under Robolectric, the Android host, as a phone
 * would: a magnetometer, accelerometer and gyroscope, the location permission granted, one GPS fix
 * and a compass heading from -Dlatitude, -Dlongitude and -Dheading (degrees east of north). It
 * prints what the screen shows and writes the window to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        double latitude = Double.parseDouble(System.getProperty("latitude", "60.1699"));
        double longitude = Double.parseDouble(System.getProperty("longitude", "24.9384"));
        double heading = Math.toRadians(Double.parseDouble(System.getProperty("heading", "30")));

        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        for (int type : new int[] {Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE})
            shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The phone lies flat facing the heading: gravity along z, the field's horizontal part
        // toward north. Three seconds of events at 50 Hz let the compass filter settle.
        float[] field = {(float) (-20 * Math.sin(heading)), (float) (20 * Math.cos(heading)), -40};
        for (int i = 1; i <= 150; i++) {
            long time = i * 20_000_000L;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(activity.accelerometer).setValues(new float[] {0, 0, 9.81f}).setTimestamp(time).build());
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(activity.magnetometer).setValues(field).setTimestamp(time + 1).build());
        }
        activity.onButtons(null);
        activity.onButtons(null);
        shadowOf(Looper.getMainLooper()).idle();

        CameraPosition camera = activity.map.getCameraPosition();
        System.out.println("coordinates:   " + ((TextView) activity.findViewById(R.id.coordinates)).getText().toString().replace("\n", "  "));
        System.out.println("declination:   " + ((TextView) activity.findViewById(R.id.declination)).getText().toString().replace("\n", "  "));
        System.out.printf("compass:       bearing of north on screen %.1f°%n", activity.bearingCompass);
        System.out.printf("map camera:    target %.6f, %.6f  zoom %.1f  bearing %.1f°%n", camera.target.latitude, camera.target.longitude, camera.zoom, camera.bearing);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("dialog on top: " + shadowOf((AlertDialog) dialog).getTitle());

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:        " + png.getAbsolutePath());
    }
}
