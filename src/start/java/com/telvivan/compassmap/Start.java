/*
 * Runs the app once on the Robolectric host with the phone setup from AppTest and reports what the
 * user would see. It launches, sends one GPS fix, holds a steady compass heading, and presses the
 * buttons control twice. It then prints the coordinate, declination, compass and camera state and
 * any open dialog title. Finally it draws the whole window into a PNG file.
 */
package com.telvivan.compassmap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start (not a test): launches MainActivity under Robolectric, the Android host, as a phone
 * would: a magnetometer, accelerometer and gyroscope, the location permission granted, one GPS fix
 * and a compass heading from -Dlatitude, -Dlongitude and -Dheading (degrees east of north). It
 * prints what the screen shows and writes the window to target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public class Start extends AppTest {

    @Test
    public void start() throws Exception {
        // Must come first: fix() and face() act on the activity and sensor objects that launch()
        // creates and stores.
        launch();
        // The GPS fix has an accuracy of 5 m. When -Dlatitude or -Dlongitude is absent, the
        // defaults place it at 60.1699, 24.9384.
        fix(location(Double.parseDouble(System.getProperty("latitude", "60.1699")), Double.parseDouble(System.getProperty("longitude", "24.9384")), 5));
        // Three seconds of events at 50 Hz let the compass filter settle.
        face(Double.parseDouble(System.getProperty("heading", "30")), 75);
        // The buttons control steps through hidden, left and all. Two presses from the starting
        // hidden state leave every button showing in the picture.
        activity.onButtons(null);
        activity.onButtons(null);
        // Runs what the presses posted to the main looper before any view is read.
        idle();

        CameraPosition camera = activity.map.getCameraPosition();
        System.out.println("coordinates:   " + activity.coordinatesView.getText().toString().replace("\n", "  "));
        System.out.println("declination:   " + activity.declinationView.getText().toString().replace("\n", "  "));
        System.out.printf("compass:       bearing of north on screen %.1f°%n", activity.bearingCompass);
        System.out.printf("map camera:    target %.6f, %.6f  zoom %.1f  bearing %.1f°%n", camera.target.latitude, camera.target.longitude, camera.zoom, camera.bearing);
        if (dialog() != null && dialog().isShowing())
            System.out.println("dialog on top: " + title(dialog()));

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size. The Config qualifiers fix that at 411
        // by 731 dp on an xhdpi screen, which is 822 by 1462 pixels.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // The path is relative, so it resolves against the working directory. The target directory
        // must already exist, or FileOutputStream throws.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen:        " + png.getAbsolutePath());
    }
}
