/*
 * Runs a map compass: accelerometer, magnetometer and optional gyroscope readings are fused into a
 * filtered north vector and a compass bearing, which can rotate a Google Map whose camera this
 * activity positions itself. The camera lives in shared fields as longitude, Mercator ordinate in
 * degrees, zoom and bearing. Each move method turns pixel offsets from the compass center into map
 * offsets using the current zoom and bearing, calls prepare() first so adjust() can roll back a
 * move past the zoom limits, and then pushes the result to the map. Fused location fixes drive the
 * my-location coordinates, the magnetic declination and the follow mode. Settings and markers are
 * restored by load() and stored by save() in the activity's preferences, and a billing check
 * decides whether the banner ad is shown.
 */
package com.telvivan.compassmap;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.collection.ArraySet;
import androidx.core.app.ActivityCompat;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Keeps all screen state in fields shared by the lifecycle callbacks, the sensor and location
 * callbacks, the map listeners and the button handlers. Its onMyLocationChange is called by the
 * fused location callback and the last-location request created below.
 */
public class MainActivity extends Activity implements OnMapReadyCallback, SensorEventListener, GoogleMap.OnMyLocationChangeListener {

    MotionEvent motionEvent = null;

    /**
     * Stays null until onMapReady runs; most methods that touch the camera check it first.
     */
    GoogleMap map = null;
    Location myLocation = null;
    /**
     * Every marker added in this activity, kept in step with the map so that save() can persist
     * them and marker mode can hide or show them all.
     */
    ArrayList<Marker> markerList = null;
    /**
     * Last clicked marker. A second click on the same marker aligns the view to it; clicks on the
     * map or on the my-location dot, deletion and leaving marker mode clear it.
     */
    Marker activeMarker = null;
    View mapView = null;

    DisplayMetrics metrics;
    /**
     * Number of marker heights a dragged marker is lifted above the finger; the settings dialog
     * sets it to 1 or 0 and load() restores it.
     */
    float fingerSpace = 1.0f;
    /**
     * Marker height in density pixels; times density and fingerSpace it gives the drag lift in
     * screen pixels, for example 43 × 2 × 1 = 86 px at density 2.
     */
    float markerSize = 43.0f;
    /**
     * In marker mode markers are visible and a long press on the marker button adds one;
     * markerMove is true only while a marker is being dragged.
     */
    boolean markerMode = false;
    boolean markerMove = false;
    int mapType = 2; // Normal:0 Terrain:1 Satellite:2 Styled normal:3
    /**
     * Home position of my location: 0 is the compass center, 1 is near the bottom of the screen,
     * with the matching offset kept in xHome and yHome.
     */
    int home = 0;
    /**
     * Camera target as longitude and Mercator ordinate, both in degrees (see getMercator), so one
     * scale, 360 / getMapPixels(zoom) degrees per pixel, converts both screen axes.
     */
    double longitudeCamera = 0;
    double mercatorCamera = 0;
    /**
     * My location in the same units as the camera fields, updated by onMyLocationChange and used
     * as the anchor by all moveCameraToMyLocation variants.
     */
    double longitudeMyLocation = 0;
    double mercatorMyLocation = 0;
    /**
     * Zoom used on the first fix and when the camera is sent back to my location with a zoom
     * reset.
     */
    double zoomDefault = 15;
    double zoomCamera = zoomDefault;
    double bearingCamera = 0;
    /**
     * Pixel offset from the compass center, x to the right and y upward, at which my location is
     * held while the camera follows it; 0, 0 while home is 0.
     */
    double xHome = 0;
    double yHome = 0;
    /**
     * A 10 density-pixel margin, converted to pixels in onCreate and used when placing the home
     * position at the bottom.
     */
    float delta = 0;
    /**
     * Base animation length in milliseconds; position and rotation animations scale it down for
     * short moves.
     */
    long animationDuration = 250;

    SensorManager sensorManager = null;
    Sensor magnetometer = null;
    Sensor accelerometer = null;
    Sensor gyroscope = null;
    // display rotation
    int rotationCos = 1;
    /**
     * rotationCos and rotationSin are the cosine and sine of the display rotation, rounded to -1,
     * 0 or 1, and turn the sensors' x and y axes into screen axes.
     */
    int rotationSin = 0;
    /**
     * Latest accelerometer and magnetometer vectors in screen-aligned axes; an event from either
     * sensor is combined with the most recent value of the other.
     */
    float accelerationX = 0;
    float accelerationY = 0;
    float accelerationZ = 1;
    float magneticX = 0;
    float magneticY = 0;
    float magneticZ = 1;
    /**
     * Latest gyroscope rates in radians per second, screen-aligned like the other sensors.
     */
    float gyroX = 0;
    float gyroY = 0;
    float gyroZ = 0;
    /**
     * North vector after low-pass filtering, and after gyroscope rotation when that sensor exists;
     * the bearing is read from this pair, not from the raw readings.
     */
    float filteredNorthY = 0;
    float filteredNorthX = 1;
    /**
     * Set from GeomagneticField at my location or, without a fix, at the camera target.
     */
    float declination = 0;  // [degrees]
    float defaultFilterTau = 0.5f; // [s]
    /**
     * Filter time constant in seconds; held at defaultFilterTau with a gyroscope and adapted to
     * the disagreement between readings without one.
     */
    float filterTau = defaultFilterTau;
    /**
     * Advanced by both accelerometer and magnetometer events, so the filter step is the gap since
     * the last event of either sensor.
     */
    long accelerometerTimestamp = 0;  // [nanoseconds]
    long gyroTimestamp = 0; // [nanoseconds]
    /**
     * Result of the sensor fusion after the declination shift; the camera bearing that counters it
     * is 360 - bearingCompass.
     */
    double bearingCompass = 0;  // [degrees]

    /**
     * While lockCameraToCompass is set each accelerometer or magnetometer event turns the camera;
     * while lockCameraToMyLocation is set each fix recenters it. Both flags are set only after
     * their start animations end.
     */
    boolean lockCameraToCompass = false;
    boolean lockCameraToMyLocation = false;
    boolean brightScreen = false;
    /**
     * Decides whether load() restores brightScreen; save() writes brightScreen either way.
     */
    boolean rememberBrightScreen = false;
    /**
     * Shows the start dialog in onCreate; its do-not-show button clears it and the next save()
     * stores that.
     */
    boolean showCalibrateAtStart = true;
    boolean trueNorth = true;
    boolean keepScreenOn = false;
    boolean sexagesimal = false;

    CompassView compassView;
    TextView coordinatesView;
    TextView declinationView;

    ViewGroup leftButtons;
    ViewGroup rightButtons;

    ImageButton lockCameraToCompassButton;
    ImageButton cameraToMyLocationButton;
    ImageButton zoomInButton;
    ImageButton zoomOutButton;
    ImageButton lockCameraToMyLocationButton;
    ImageButton switchHomeButton;
    ImageButton showHideRulerButton;
    ImageButton showHideCompassButton;
    ImageButton showHideCompassArrowButton;
    ImageButton resolutionCompassButton;
    ImageButton sizeCompassButton;
    ImageButton brightScreenButton;
    ImageButton markerModeButton;

    /**
     * Button visibility step, cycled 0, 1, 2 by onButtons.
     */
    int showButtons = 0;

    AdView adView;

    String webSite = "https://www.maker.example";
    String email = "apps@maker.example";
    String company = "ExampleMaker";

    private BillingClient billingClient;

    FusedLocationProviderClient fusedLocationProviderClient = null;
    LocationRequest locationRequest = null;
    LocationCallback locationCallback = null;

    /**
     * locationUpdatesEnabled becomes true once the location settings check or its resolution
     * succeeds; locationUpdatesOngoing stops startLocationUpdates from registering twice.
     */
    boolean locationUpdatesEnabled = false;
    boolean locationUpdatesOngoing = false;

    /**
     * Product id both launched by billingSkipAds and matched by checkPurchases to hide the ad.
     */
    static final String SKU_SKIP_ADS = "skipads";

    /**
     * Camera snapshot taken by prepare() before each move, so adjust() can restore the position
     * and zoom when a move breaks the zoom limits.
     */
    double longitudeCameraOld = 0;
    double mercatorCameraOld = 0;
    double zoomCameraOld = zoomDefault;
    double bearingCameraOld = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Density from these metrics sets every pixel-to-map conversion, through getMapPixels and
        // the marker lift.
        metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // For example, density 2.75 gives a 27.5 px margin.
        delta = metrics.density * 10.0f;

        compassView = findViewById(R.id.compassView);

        lockCameraToCompassButton = findViewById(R.id.lockCameraToCompass);
        cameraToMyLocationButton = findViewById(R.id.cameraToMyLocation);
        zoomInButton = findViewById(R.id.zoomIn);
        zoomOutButton = findViewById(R.id.zoomOut);
        lockCameraToMyLocationButton = findViewById(R.id.lockCameraToMyLocation);
        switchHomeButton = findViewById(R.id.switchHome);
        showHideRulerButton = findViewById(R.id.showHideRuler);
        showHideCompassButton = findViewById(R.id.showHideCompass);
        showHideCompassArrowButton = findViewById(R.id.showHideCompassArrow);
        resolutionCompassButton = findViewById(R.id.resolutionCompass);
        sizeCompassButton = findViewById(R.id.sizeCompass);
        brightScreenButton = findViewById(R.id.brightScreen);
        markerModeButton = findViewById(R.id.markerMode);

        coordinatesView = findViewById(R.id.coordinates);
        declinationView = findViewById(R.id.declination);

        leftButtons = findViewById(R.id.leftScreenButtons);
        rightButtons = findViewById(R.id.rightScreenButtons);

        // A long press recenters my location at the home offset and resets the zoom to
        // zoomDefault; the empty Runnable means nothing follows the animation.
        cameraToMyLocationButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                animateCameraToMyLocation(xHome, yHome, zoomDefault, new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                return true;
            }
        });

        // Must exist before any load() or marker listener runs, since they iterate it.
        markerList = new ArrayList<>();

        // Without a magnetometer or an accelerometer a closing message is shown and onCreate
        // returns early, skipping the map, ads and location client; onResume then returns at once
        // because one sensor is null.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null)
        {
            if (magnetometer == null)
                magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

            if (magnetometer == null) {
                showMessage(R.string.no_magnetometer, true);
                return;
            }

            if (accelerometer == null)
                accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (accelerometer == null) {
                showMessage(R.string.no_accelerometer, true);
                return;
            }

            if (gyroscope == null)
                gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

            // A missing gyroscope is only reported when the system claims the feature; otherwise
            // the compass falls back silently to the adaptive filter without the gyroscope.
            if (gyroscope == null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE))
                showMessage(R.string.no_gyroscope, false);

            // get device orientation
            double orientation = getWindowManager().getDefaultDisplay().getRotation();
            // The display rotation index counts quarter turns; index 1 gives cos 0 and sin 1,
            // index 2 gives -1 and 0. Rounding strips residues such as cos(π/2) ≈ 6e-17, so the
            // stored values are exact integers.
            orientation *= Math.PI / 2.0;
            rotationCos = (int) Math.round(Math.cos(orientation));
            rotationSin = (int) Math.round(Math.sin(orientation));

            MapFragment fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            // The map arrives later in onMapReady; map stays null until then.
            fragment.getMapAsync(this);

            markerModeButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // Only in marker mode; returning false leaves the long press unconsumed.
                    if (markerMode) {
                        int buttonPos[] = {0, 0};

                        markerModeButton.getLocationOnScreen(buttonPos);

                        // Screen offset of the button center from the compass center, with y
                        // flipped so up is positive; the next lines rotate it by the camera
                        // bearing and scale it to degrees, as moveCamera does, to drop the new
                        // draggable marker right under the button.
                        float x0 = buttonPos[0] + markerModeButton.getWidth() / 2.0f - compassView.cx;
                        float y0 = compassView.cy - (buttonPos[1] + markerModeButton.getHeight() / 2.0f);

                        double mapPixels = getMapPixels(zoomCamera);
                        double ppd = 360.0 / mapPixels;
                        double ac = Math.cos(Math.toRadians(bearingCamera));
                        double as = Math.sin(Math.toRadians(bearingCamera));

                        double longitude = longitudeCamera + ppd * (ac * x0 + as * y0);
                        double latitude = getLatitude(mercatorCamera + ppd * (-as * x0 + ac * y0));

                        LatLng latLng = new LatLng(latitude, longitude);

                        // New markers start with the editable placeholder title and are draggable,
                        // so the drag listener below can move or delete them.
                        Marker marker = map.addMarker(new MarkerOptions().position(latLng));
                        markerList.add(marker);

                        marker.setTitle("Edit Title");
                        marker.setDraggable(true);

                        return true;
                    }

                    return false;
                }
            });

            mapView = fragment.getView();

            // Imperial units default to a US locale; load() then overrides this with the saved
            // choice.
            compassView.imperial = Locale.getDefault().getCountry().equals("US");

            MobileAds.initialize(this, getResources().getString(R.string.ad_app_id));

            adView = findViewById(R.id.adView);

            // Created here but used only after createLocationRequest has passed the settings
            // check.
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this);

            // The map is still null here, so this load restores flags and window settings but
            // skips the markers; onMapReady loads again once the map exists.
            load();

            if (showCalibrateAtStart)
                showStartMessageDialog();

            // A missing network only warns; the activity keeps running.
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

            if (connectivityManager != null)
            {
                NetworkInfo info = connectivityManager.getActiveNetworkInfo();

                if ((info == null) || !info.isConnected())
                    showMessage(R.string.no_network, false);
            }
        }
        else {
            showMessage(R.string.no_sensors, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returns when onCreate stopped early, so the ad view, location client and billing client
        // are never touched in that state.
        if ((magnetometer == null) || (accelerometer == null))
            return;

        // With the map ready this rebuilds every marker from the saved set, replacing the current
        // marker objects; onPause saved them just before, so the same markers return.
        load();

        // Registering here and unregistering in onPause keeps the sensors off while the activity
        // is paused; SENSOR_DELAY_GAME sets the update rate for the filter and camera.
        if (magnetometer != null)
            sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME);

        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);

        if (gyroscope != null)
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_GAME);

        updateButtons();

        if (adView != null)
            adView.resume();

        // On the first resume the settings check has not passed yet, so nothing starts here; the
        // check's success listener starts the updates later.
        startLocationUpdates();

        // A new billing client is built each resume and closed in onPause; purchases made through
        // billingSkipAds come back through this listener into checkPurchases.
        billingClient = BillingClient.newBuilder(this).setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
                if ((responseCode == BillingClient.BillingResponse.OK) && (purchases != null)) {
                    checkPurchases(purchases);
                }
            }
        }).build();

        // Setup is asynchronous; only an OK result leads to the cached purchase check and, when
        // the ad is still shown, the history query.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int billingResponseCode) {
                if (billingResponseCode == BillingClient.BillingResponse.OK) {
                    checkCashedPurchases();
                    // The history is asked only when the local cache held no skip-ads purchase.
                    if (adView.getVisibility() == View.VISIBLE)
                        checkHistoricalPurchases();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    @Override
    protected void onPause() {
        // the billing client is only created once the sensors are available
        if (billingClient != null)
            billingClient.endConnection();

        // Location updates stop before save() so no fix changes state while preferences are
        // written.
        stopLocationUpdates();

        if (adView != null)
            adView.pause();

        if (magnetometer != null)
            sensorManager.unregisterListener(this, magnetometer);

        if (accelerometer != null)
            sensorManager.unregisterListener(this, accelerometer);

        if (gyroscope != null)
            sensorManager.unregisterListener(this, gyroscope);

        // Saves the markers that the next onResume's load() will rebuild.
        save();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the ad view only if onCreate got far enough to find it.
        if (adView != null)
            adView.destroy();
    }

    /**
     * Every call to finish() first asks for confirmation. The close button and cancelling the
     * dialog both call MainActivity.super.finish(), so only the keep-open button leaves the
     * activity running; the other exit paths in this class call super.finish() directly to skip
     * this question.
     */
    @Override
    public void finish() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.do_you_want_to_close);
        builder.setNegativeButton(R.string.do_not_close, null);
        builder.setPositiveButton(R.string.close_the_app, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                MainActivity.super.finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                MainActivity.super.finish();
            }
        });
        builder.show();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {

        // Until this assignment the camera methods that check map do nothing.
        map = googleMap;

        CameraPosition cameraPosition = map.getCameraPosition();

        // The camera fields are seeded from the map's initial camera, because every later move is
        // computed relative to them.
        longitudeCamera = cameraPosition.target.longitude;
        mercatorCamera = getMercator(cameraPosition.target.latitude);
        zoomCamera = cameraPosition.zoom;
        bearingCamera = cameraPosition.bearing;

        // Type 3 is the normal map plus a raw style resource; the other types clear the style.
        // onSetMapType uses the same mapping.
        if (mapType == 3)
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
        else
            map.setMapStyle(null);

        map.setMapType
        (
            mapType == 0 ? GoogleMap.MAP_TYPE_NORMAL :
            mapType == 1 ? GoogleMap.MAP_TYPE_TERRAIN :
            mapType == 2 ? GoogleMap.MAP_TYPE_SATELLITE :
            GoogleMap.MAP_TYPE_NORMAL
        );

        UiSettings uiSettings = map.getUiSettings();

        // The map's own gestures and controls are switched off, so the camera moves through this
        // class's move methods instead.
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setMyLocationButtonEnabled(false);

        // Returning true consumes the click, so the map's default reaction does not run and the
        // info window is opened here. The first click on a marker only selects it; a click on the
        // already active marker calls alignMyLocationToMarker.
        map.setOnMarkerClickListener
        (
            new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {

                    boolean activeMarkerClicked = false;

                    if (activeMarker != null)
                        activeMarkerClicked = marker.equals(activeMarker);

                    marker.showInfoWindow();

                    if (activeMarkerClicked)
                        alignMyLocationToMarker();

                    activeMarker = marker;

                    return true;
                }
            }
        );

        // Opens a single-line editor for the marker title. A title of one space stands for an
        // empty title, because load() cannot read back an empty one.
        map.setOnInfoWindowClickListener
        (
            new GoogleMap.OnInfoWindowClickListener() {
                @Override
                public void onInfoWindowClick(Marker marker) {

                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle("Edit Marker Title");

                    final EditText editText = new EditText(MainActivity.this);
                    editText.setSingleLine();

                    String text = marker.getTitle();

                    // Shows the one-space placeholder as an empty field.
                    if ((text != null) && text.equals(" "))
                        text = "";

                    editText.setText(text);

                    alert.setView(editText);

                    alert.setNegativeButton(R.string.cancel, null);

                    alert.setPositiveButton
                    (
                        R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String text = editText.getText().toString();

                                // An empty entry is stored as one space, keeping the title
                                // non-empty for save() and load().
                                if (text.length() == 0)
                                    text = " ";

                                marker.setTitle(text);
                                // Hiding and reshowing the info window refreshes the text it
                                // displays.
                                marker.hideInfoWindow();
                                marker.showInfoWindow();
                            }
                        }
                    );

                    alert.show();
                }
            }
        );

        map.setOnMarkerDragListener
        (
            new GoogleMap.OnMarkerDragListener() {
                @Override
                public void onMarkerDragStart(Marker markerGoogle) {

                    markerMove = true;

                    markerModeButton.setImageResource(R.drawable.trash_closed);

                    // Anchor v 1.0 is the icon's bottom edge; fingerSpace + 1 = 2.0 draws the icon
                    // one icon height above the position under the finger, while fingerSpace 0
                    // keeps it at 1.0.
                    markerGoogle.setAnchor(0.5f, fingerSpace + 1.0f);
                }

                @Override
                public void onMarkerDragEnd(Marker markerGoogle) {

                    markerMove = false;

                    // The position is moved upward by the lift distance, markerSize × fingerSpace
                    // × density pixels converted with the bearing rotation for x = 0, and the
                    // anchor goes back to the bottom, so the marker stays where it was drawn
                    // during the drag. At density 2 with fingerSpace 1 that is 86 px.
                    double mapPixels = getMapPixels(zoomCamera);
                    double ppd = 360.0 / mapPixels;
                    double ac = Math.cos(Math.toRadians(bearingCamera));
                    double as = Math.sin(Math.toRadians(bearingCamera));

                    LatLng latLng = markerGoogle.getPosition();

                    double longitude = latLng.longitude + ppd * (ac * 0 + as * (markerSize * fingerSpace * metrics.density));
                    double latitude = getLatitude(getMercator(latLng.latitude) + ppd * (-as * 0 + ac * (markerSize * fingerSpace * metrics.density)));

                    latLng = new LatLng(latitude, longitude);

                    markerGoogle.setPosition(latLng);
                    markerGoogle.setAnchor(0.5f, 1.0f);

                    // Projects the dropped marker back to screen pixels by inverse rotation, y
                    // flipped, relative to the marker button's top-left corner; a drop inside the
                    // button bounds deletes the marker from the list and the map.
                    double lo = latLng.longitude - longitudeCamera;
                    double la = getMercator(latLng.latitude) - mercatorCamera;

                    int buttonPos[] = {0, 0};

                    markerModeButton.getLocationOnScreen(buttonPos);

                    double xc = compassView.cx + (ac * lo - as * la) / ppd - buttonPos[0];
                    double yc = compassView.cy - (as * lo + ac * la) / ppd - buttonPos[1];

                    if ((0 <= xc) && (xc < markerModeButton.getWidth()) && (0 <= yc) && (yc < markerModeButton.getHeight()))
                    {
                        // The active marker reference is cleared if it is the one being deleted.
                        if ((activeMarker != null) && markerGoogle.equals(activeMarker))
                            activeMarker = null;

                        markerList.remove(markerGoogle);
                        markerGoogle.remove();
                    }

                    // The plain marker icon returns whether or not the marker was deleted.
                    markerModeButton.setImageResource(R.drawable.marker);
                }

                @Override
                public void onMarkerDrag(Marker markerGoogle) {

                    // Same projection as at drag end, but the lift is subtracted because the icon
                    // is drawn one lift above the position; the trash icon opens while the icon is
                    // over the button.
                    double mapPixels = getMapPixels(zoomCamera);
                    double ppd = 360.0 / mapPixels;
                    double ac = Math.cos(Math.toRadians(bearingCamera));
                    double as = Math.sin(Math.toRadians(bearingCamera));

                    LatLng latLng = markerGoogle.getPosition();

                    double lo = latLng.longitude - longitudeCamera;
                    double la = getMercator(latLng.latitude) - mercatorCamera;

                    int buttonPos[] = {0, 0};

                    markerModeButton.getLocationOnScreen(buttonPos);

                    double xc = compassView.cx + (ac * lo - as * la) / ppd - buttonPos[0];
                    double yc = compassView.cy - (as * lo + ac * la) / ppd - buttonPos[1] - (markerSize * fingerSpace * metrics.density);

                    if ((0 <= xc) && (xc < markerModeButton.getWidth()) && (0 <= yc) && (yc < markerModeButton.getHeight()))
                        markerModeButton.setImageResource(R.drawable.trash_open);
                    else
                        markerModeButton.setImageResource(R.drawable.trash_closed);
                }
            }
        );

        map.setOnMyLocationClickListener
        (
            new GoogleMap.OnMyLocationClickListener() {
                @Override
                public void onMyLocationClick(@NonNull Location location) {
                    // Clicking the my-location dot deselects, so the next marker click only
                    // selects again.
                    activeMarker = null;
                }
            }
        );

        map.setOnMapClickListener
        (
            new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    // Clicking the map also deselects the active marker.
                    activeMarker = null;
                }
            }
        );

        // Second load, now with the map present, so the saved markers are created.
        load();

        // Request code 314 is matched in onRequestPermissionsResult; with the permission already
        // granted, the map setup continues at once.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 314);
        else
            initMap();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // The permission is checked again rather than read from grantResults. On denial the note
        // dialog closes the activity through super.finish() on dismissal by any button, on cancel
        // or on an outside touch, including after the privacy policy button opens a browser.
        if (requestCode == 314)
        {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.note);
                builder.setMessage(R.string.no_location);
                builder.setNeutralButton(R.string.close, null);
                builder.setPositiveButton
                (
                    R.string.privacy_policy,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            String url = "https://policy.maker.example/privacy";
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    }
                );
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        MainActivity.super.finish();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        MainActivity.super.finish();
                    }
                });
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                return;
            }

            initMap();
        }
    }

    private void initMap()
    {
        // Rechecked here because setMyLocationEnabled needs the granted permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        map.setMyLocationEnabled(true);

        // Starts the location settings check, which enables and starts the fused updates when it
        // passes.
        createLocationRequest();
    }

    /**
     * Pans by a pixel offset, x right and y up: the offset is rotated by the bearing into
     * longitude and Mercator deltas and subtracted, so the map content shifts by (x, y). At
     * density 2, zoom 15 and bearing 0, x = 100 lowers the longitude by 100 × 2.1458e-5 ≈
     * 0.00215°.
     */
    public void moveCamera(double x, double y)
    {
        if (map != null) {
            // The snapshot must come before any field changes, so adjust() can restore it.
            prepare();

            double mapPixels = getMapPixels(zoomCamera);
            double ppd = 360.0 / mapPixels;
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));

            longitudeCamera -= ppd * (ac * x + as * y);
            mercatorCamera -= ppd * (-as * x + ac * y);

            // A pan that brings the view's half-diagonal past the top or bottom edge of the world
            // raises the minimum zoom above zoomCamera, so adjust() restores the old position.
            adjust();

            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(getLatitude(mercatorCamera), longitudeCamera)));
        }
    }

    /**
     * Pinch step: the map point under offset (x, y) at the old zoom ends at offset (x + xc, y +
     * yc) at zoom zoomCamera + zoom. Adding the old-scale offset lands the camera on that point,
     * and subtracting the new-scale destination offset places it there. With xc = yc = 0 and zoom
     * +1, ppd halves and the point under the fingers stays put.
     */
    public void moveCamera(double x, double y, double xc, double yc, double zoom)
    {
        if (map != null) {
            prepare();

            double mapPixels = getMapPixels(zoomCamera);
            double ppd = 360.0 / mapPixels;
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));

            longitudeCamera += ppd * (ac * x + as * y);
            mercatorCamera += ppd * (-as * x + ac * y);

            double dx = x + xc;
            double dy = y + yc;

            zoomCamera += zoom;

            // Only the scale is recomputed, because the bearing and so ac and as are unchanged in
            // this variant.
            mapPixels = getMapPixels(zoomCamera);
            ppd = 360.0 / mapPixels;

            longitudeCamera -= ppd * (ac * dx + as * dy);
            mercatorCamera -= ppd * (-as * dx + ac * dy);

            adjust();

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(getLatitude(mercatorCamera), longitudeCamera), (float) zoomCamera));
        }
    }

    /**
     * As the pinch step above, plus a rotation: the destination offset is converted with the new
     * bearing, so the point under (x, y) follows the fingers while the map turns about it.
     */
    public void moveCamera(double x, double y, double xc, double yc, double zoom, double rotation) {
        if (map != null) {
            prepare();

            double mapPixels = getMapPixels(zoomCamera);
            double ppd = 360.0 / mapPixels;
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));

            longitudeCamera += ppd * (ac * x + as * y);
            mercatorCamera += ppd * (-as * x + ac * y);

            double dx = x + xc;
            double dy = y + yc;

            zoomCamera += zoom;

            bearingCamera += rotation;
            // The remainder keeps the sign, so -30 stays -30 and 370 becomes 10.
            bearingCamera = bearingCamera % 360.0;

            mapPixels = getMapPixels(zoomCamera);
            ppd = 360.0 / mapPixels;
            // Sine and cosine must be taken again after the bearing change, or the destination
            // offset would use the old orientation.
            ac = Math.cos(Math.toRadians(bearingCamera));
            as = Math.sin(Math.toRadians(bearingCamera));

            longitudeCamera -= ppd * (ac * dx + as * dy);
            mercatorCamera -= ppd * (-as * dx + ac * dy);

            adjust();

            // Tilt is always 0 in the positions built here.
            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(getLatitude(mercatorCamera), longitudeCamera), (float) zoomCamera, 0, (float) bearingCamera)));
        }
    }

    /**
     * Absolute placement: the camera is set to my location minus the rotated offset, so my
     * location appears at offset (x, y) from the compass center. It checks only myLocation; fixes
     * arrive only after initMap has run, when map is set.
     */
    public void moveCameraToMyLocation(double x, double y)
    {
        if (myLocation != null) {
            prepare();

            double mapPixels = getMapPixels(zoomCamera);
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));
            double ppd = 360.0 / mapPixels;

            longitudeCamera = longitudeMyLocation - (ac * x + as * y) * ppd;
            mercatorCamera = mercatorMyLocation - (-as * x + ac * y) * ppd;

            adjust();

            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(getLatitude(mercatorCamera), longitudeCamera)));
        }
    }

    public void moveCameraToMyLocation(double x, double y, double zoom)
    {
        if (myLocation != null) {
            prepare();

            // The zoom is set before the scale is computed, so the offset uses the new zoom's
            // degrees per pixel.
            zoomCamera = zoom;

            double mapPixels = getMapPixels(zoomCamera);
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));
            double ppd = 360.0 / mapPixels;

            longitudeCamera = longitudeMyLocation - (ac * x + as * y) * ppd;
            mercatorCamera = mercatorMyLocation - (-as * x + ac * y) * ppd;

            adjust();

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(getLatitude(mercatorCamera), longitudeCamera), (float) zoomCamera));
        }
    }

    public void moveCameraToMyLocation(double x, double y, double zoom, double rotation) {
        if (myLocation != null) {
            prepare();

            // Both bearing and zoom are absolute here; the offset is rotated with the new bearing.
            bearingCamera = rotation % 360.0;
            zoomCamera = zoom;

            double mapPixels = getMapPixels(zoomCamera);
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));
            double ppd = 360.0 / mapPixels;

            longitudeCamera = longitudeMyLocation - (ac * x + as * y) * ppd;
            mercatorCamera = mercatorMyLocation - (-as * x + ac * y) * ppd;

            adjust();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(getLatitude(mercatorCamera), longitudeCamera), (float) zoomCamera, 0, (float) bearingCamera)));
        }
    }

    /**
     * Moves my location from its current screen offset to (xNew, yNew), calling
     * moveCameraToMyLocation each frame with linearly blended offsets, then runs finalize when the
     * animation ends. The length is the square root of the distance in compass radii, capped at 1:
     * a quarter radius gives 0.5 × 250 = 125 ms.
     */
    public void animateCameraToMyLocation(double xNew, double yNew, Runnable finalize)
    {
        if (myLocation != null) {
            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues(0.0f, 1.0f);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            double mapPixels = getMapPixels(zoomCamera);
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));
            double ppd = 360.0 / mapPixels;

            double longitudeDiff = longitudeMyLocation - longitudeCamera;
            double mercatorDiff = mercatorMyLocation - mercatorCamera;

            // Inverse of the screen-to-map rotation; at bearing 0 this is simply x = longitude
            // difference / ppd and y = Mercator difference / ppd.
            double xOld = (ac * longitudeDiff - as * mercatorDiff) / ppd;
            double yOld = (as * longitudeDiff + ac * mercatorDiff) / ppd;

            double dx = (xNew - xOld) / compassView.r;
            double dy = (yNew - yOld) / compassView.r;

            double velocityParameter = Math.min(1.0, Math.sqrt(Math.sqrt(dx * dx + dy * dy)));
            long duration = Math.round(animationDuration * velocityParameter);

            valueAnimator.setDuration(duration);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    // The animated value is a Float; the blend runs from the old offset at 0 to
                    // the new one at 1.
                    double parameter = (float) valueAnimator.getAnimatedValue(); // (0, 1)

                    moveCameraToMyLocation
                    (
                        xOld * (1.0 - parameter) + xNew * parameter,
                        yOld * (1.0 - parameter) + yNew * parameter
                    );
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    finalize.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Same as the two-argument version, with the zoom blended too; each zoom level counts as one
     * compass radius for the length, so a pure change of 0.0625 levels gives sqrt(0.0625) × 250 ≈
     * 63 ms.
     */
    public void animateCameraToMyLocation(double xNew, double yNew, double zoomNew, Runnable finalize)
    {
        if (myLocation != null) {
            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues(0.0f, 1.0f);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            double mapPixels = getMapPixels(zoomCamera);
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));
            double ppd = 360.0 / mapPixels;

            double longitudeDiff = longitudeMyLocation - longitudeCamera;
            double mercatorDiff = mercatorMyLocation - mercatorCamera;

            double xOld = (ac * (longitudeDiff / ppd) - as * (mercatorDiff / ppd));
            double yOld = (as * (longitudeDiff / ppd) + ac * (mercatorDiff / ppd));

            double zoomOld = zoomCamera;

            double dx = (xNew - xOld) / compassView.r;
            double dy = (yNew - yOld) / compassView.r;
            double dz = (zoomNew - zoomOld);

            double velocityParameter = Math.min(1.0, Math.sqrt(Math.sqrt(dx * dx + dy * dy + dz * dz)));
            long duration = Math.round(animationDuration * velocityParameter);

            valueAnimator.setDuration(duration);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    double parameter = (float) valueAnimator.getAnimatedValue(); // (0, 1)

                    moveCameraToMyLocation
                    (
                        xOld * (1.0 - parameter) + xNew * parameter,
                        yOld * (1.0 - parameter) + yNew * parameter,
                        zoomOld * (1.0 - parameter) + zoomNew * parameter
                    );
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    finalize.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Adds the bearing to the blended values, turning the short way round; 180° of turn counts as
     * one unit for the length.
     */
    public void animateCameraToMyLocation(double xNew, double yNew, double zoomNew, double rotationNew, Runnable finalize)
    {
        if (myLocation != null) {

            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues(0.0f, 1.0f);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            double mapPixels = getMapPixels(zoomCamera);
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));
            double ppd = 360.0 / mapPixels;

            double longitudeDiff = longitudeMyLocation - longitudeCamera;
            double mercatorDiff = mercatorMyLocation - mercatorCamera;

            double xOld = (ac * (longitudeDiff / ppd) - as * (mercatorDiff / ppd));
            double yOld = (as * (longitudeDiff / ppd) + ac * (mercatorDiff / ppd));

            double zoomOld = zoomCamera;

            double rotationOld = bearingCamera;
            double rotationTemp = rotationNew - rotationOld;
            // Wraps the turn into [-180, 180]: going from 10 to 350 gives 340 - 360 × round(0.944)
            // = -20.
            double rotationDelta = rotationTemp - 360.0 * Math.round(rotationTemp / 360.0);

            double dx = (xNew - xOld) / compassView.r;
            double dy = (yNew - yOld) / compassView.r;
            double dz = (zoomNew - zoomOld);
            double dt = (rotationDelta / 180.0);

            double velocityParameter = Math.min(1.0, Math.sqrt(Math.sqrt(dx * dx + dy * dy + dz * dz + dt * dt)));
            long duration = Math.round(animationDuration * velocityParameter);

            valueAnimator.setDuration(duration);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    double parameter = (float) valueAnimator.getAnimatedValue(); // (0, 1)

                    // Rotation is blended as rotationOld plus a part of the wrapped delta, so the
                    // camera never spins the long way; the result may end a multiple of 360 off
                    // rotationNew.
                    moveCameraToMyLocation
                    (
                        xOld * (1.0 - parameter) + xNew * parameter,
                        yOld * (1.0 - parameter) + yNew * parameter,
                        zoomOld * (1.0 - parameter) + zoomNew * parameter,
                        rotationOld + rotationDelta * parameter
                    );
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    finalize.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Turns the camera from its bearing to 360 - bearingCompass the short way, holding the map
     * point at (xOld, yOld), or my location at that offset while following it. The target is read
     * again every frame from the live bearingCompass, and the animated value runs 1 → 0 so the
     * remaining difference shrinks to zero.
     */
    public void animateCameraToCompass(double xOld, double yOld, Runnable finalize)
    {
        if (map != null) {

            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues(1.0f, 0.0f);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            double bearingOld = bearingCamera;
            double bearingTemp = bearingOld - (360.0 - bearingCompass);
            // Example: camera bearing 10 with compass 20 gives target 340, temp -330, wrapped
            // delta 30; the frames run from 370 (the same as 10) down to 340.
            double bearingDelta = bearingTemp - 360.0 * Math.round(bearingTemp / 360.0);

            double dt = (bearingDelta / 90.0);

            // Here the length is the square root of the turn over 90°: 30° gives sqrt(0.333) × 250
            // ≈ 144 ms.
            double velocityParameter = Math.min(1.0, Math.sqrt(Math.abs(dt)));
            long duration = Math.round(animationDuration * velocityParameter);

            valueAnimator.setDuration(duration);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    // Runs from 1 to 0, so the remaining bearing difference shrinks to zero at the
                    // end.
                    double parameter = (float) valueAnimator.getAnimatedValue(); // (1.0, 0.0)

                    if (lockCameraToMyLocation)
                        moveCameraToMyLocation(xOld, yOld, zoomCamera, 360.0 - bearingCompass + bearingDelta * parameter);
                    else
                        moveCameraToBearing(xOld, yOld, 360.0 - bearingCompass + bearingDelta * parameter);
                }
            });

            valueAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    finalize.run();
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Sets an absolute bearing while keeping the map point under offset (x, y) fixed on screen:
     * adding the old-bearing offset lands on that point, and subtracting the new-bearing offset
     * puts it back. With x = y = 0 it turns about the compass center.
     */
    public void moveCameraToBearing(double x, double y, double rotation)
    {
        if (map != null) {
            prepare();

            double mapPixels = getMapPixels(zoomCamera);
            double ppd = 360.0 / mapPixels;
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));

            longitudeCamera += ppd * (ac * x + as * y);
            mercatorCamera += ppd * (-as * x + ac * y);

            bearingCamera = rotation;
            bearingCamera = bearingCamera % 360.0;

            mapPixels = getMapPixels(zoomCamera);
            ppd = 360.0 / mapPixels;
            ac = Math.cos(Math.toRadians(bearingCamera));
            as = Math.sin(Math.toRadians(bearingCamera));

            longitudeCamera -= ppd * (ac * x + as * y);
            mercatorCamera -= ppd * (-as * x + ac * y);

            adjust();

            map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(getLatitude(mercatorCamera), longitudeCamera), (float) zoomCamera, 0, (float) bearingCamera)));
        }
    }

    /**
     * Sets an absolute zoom while keeping the point under (x, y) fixed: that point is camera +
     * ppdOld × offset before and camera + ppd × offset after, which match when the camera moves by
     * (ppdOld - ppd) × offset. From zoom 15 to 16 at density 2, x = 100: longitude rises by 100 ×
     * 1.0729e-5 ≈ 0.00107°.
     */
    public void moveCameraToZoom(double x, double y, double zoom)
    {
        if (map != null) {
            prepare();

            double mapPixels = getMapPixels(zoomCamera);
            double ppdOld = 360.0 / mapPixels;
            zoomCamera = zoom;
            mapPixels = getMapPixels(zoomCamera);
            double ppd = 360.0 / mapPixels;
            double ac = Math.cos(Math.toRadians(bearingCamera));
            double as = Math.sin(Math.toRadians(bearingCamera));

            longitudeCamera += (ppdOld - ppd) * (ac * x + as * y);
            mercatorCamera += (ppdOld - ppd) * (-as * x + ac * y);

            adjust();

            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(getLatitude(mercatorCamera), longitudeCamera), (float) zoomCamera));
        }
    }

    /**
     * Animates absolute zoom values over the full duration; while following my location it zooms
     * about the home offset instead of (x, y).
     */
    public void animateCameraToZoom(double x, double y, double zoom)
    {
        if (map != null) {
            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues((float) zoomCamera, (float) zoom);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.setDuration(animationDuration);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    if (lockCameraToMyLocation)
                        moveCameraToZoom(xHome, yHome, (float) valueAnimator.getAnimatedValue());
                    else
                        moveCameraToZoom(x, y, (float) valueAnimator.getAnimatedValue());
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Slides the stored home offset to (xNew, yNew); with move set the camera follows frame by
     * frame, otherwise only xHome and yHome change. The length is the square root of the distance
     * in compass radii, capped at 1.
     */
    public void animateHomeChange(double xNew, double yNew, boolean move)
    {
        if (myLocation != null) {
            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues(0.0f, 1.0f);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            double xOld = xHome;
            double yOld = yHome;

            double dx = (xOld - xNew);
            double dy = (yOld - yNew);

            double velocityParameter = Math.min(1.0, Math.sqrt(Math.sqrt(dx * dx + dy * dy) / compassView.r));

            long duration = Math.round(animationDuration * velocityParameter);

            valueAnimator.setDuration(duration);

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    double parameter = (float) valueAnimator.getAnimatedValue(); // (0, 1)

                    xHome = xOld * (1.0 - parameter) + xNew * parameter;
                    yHome = yOld * (1.0 - parameter) + yNew * parameter;

                    if (move)
                        moveCameraToMyLocation(xHome, yHome);
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * Shifts a marker by a pixel offset, x right and y up, under the current bearing and zoom;
     * latitude passes through Mercator so the step matches screen pixels at any latitude.
     */
    public void moveMarker(Marker marker, double x, double y)
    {
        double mapPixels = getMapPixels(zoomCamera);
        double ac = Math.cos(Math.toRadians(bearingCamera));
        double as = Math.sin(Math.toRadians(bearingCamera));
        double ppd = 360.0 / mapPixels;

        LatLng latLng = marker.getPosition();

        double longitude = latLng.longitude + (ac * x + as * y) * ppd;
        double latitude = latLng.latitude;

        double mercator = getMercator(latitude) + (-as * x + ac * y) * ppd;

        latitude = getLatitude(mercator);

        latLng = new LatLng(latitude, longitude);

        marker.setPosition(latLng);
    }

    /**
     * With the compass lock on, the bearing belongs to the compass, so this only reopens the info
     * window. Otherwise it turns the camera so the active marker is straight above my location and
     * zooms so the marker sits at targetDistance above the compass center.
     */
    private void alignMyLocationToMarker()
    {
        if (lockCameraToCompass) {
            if (activeMarker != null)
                activeMarker.showInfoWindow();

            return;
        }

        if (activeMarker != null) {

            LatLng latLng = activeMarker.getPosition();

            double longitude = latLng.longitude - longitudeMyLocation;
            double mercator = getMercator(latLng.latitude) - mercatorMyLocation;

            // Bearing clockwise from north in degrees; a marker due east has a positive longitude
            // difference and no Mercator difference, giving 90.
            double bearing = Math.toDegrees(Math.atan2(longitude, mercator));

            double distance = Math.sqrt(longitude * longitude + mercator * mercator);
            double distancePixels = distance * getMapPixels(zoomCamera) / 360.0;

            double quarterHeight = compassView.h / 4.0;
            double heightBelowTop = compassView.h / 2.0 - metrics.density * 90.0f;
            // The larger of a quarter of the view height and half the height less 90 density
            // pixels.
            double targetDistance = Math.max(quarterHeight, heightBelowTop);

            // Zoom change in levels: with targetDistance 600 px, yHome 0 and the marker 150 px
            // away, log2(600 / 150) = 2 levels in.
            double zoom = Math.log((targetDistance - yHome) / distancePixels) / Math.log(2.0);

            zoom = zoomCamera + zoom;

            animateCameraToMyLocation(xHome, yHome, zoom, bearing, new Runnable() {
                @Override
                public void run() {
                    // Snaps to the exact bearing after the animation, whose end value rotationOld
                    // + rotationDelta can differ from it by a multiple of 360.
                    moveCameraToMyLocation(xHome, yHome, zoomCamera, bearing);
                }
            });
        }
    }

    /**
     * Must run before a move changes the camera fields, because adjust() rolls back to these
     * values.
     */
    public void prepare()
    {
        longitudeCameraOld = longitudeCamera;
        mercatorCameraOld = mercatorCamera;
        zoomCameraOld = zoomCamera;
        bearingCameraOld = bearingCamera;
    }

    /**
     * Rejects zooms outside the map's limits. The minimum is the least zoom at which the view's
     * half-diagonal, cy × sqrt(1 + (w/h)²) pixels, fits between the camera and the world's top or
     * bottom edge, the Mercator ordinate ±180, so no rotation shows past the map. For density 2,
     * cy 1000 and w/h 0.5 at ordinate 0 that is log2(703.125 / 180 × 1.118) ≈ 2.13.
     */
    public void adjust()
    {
        if (map != null) {

            double zoomMax = map.getMaxZoomLevel();
            double zoomMin = map.getMinZoomLevel();

            // This is 360 / density, so mapPixelsHeight becomes 360 × cy / (density × 256).
            double ppd = 360.0 / metrics.density;

            double mapPixelsHeight = ppd * compassView.cy / 256.0;
            double w = compassView.w / compassView.h;
            double ln2 = Math.log(2.0);
            double mercatorFreeTop = 180.0 - mercatorCamera;
            double mercatorFreeBottom = 180.0 + mercatorCamera;

            double zoom = Math.log(mapPixelsHeight / mercatorFreeTop * Math.sqrt(1.0 + w * w)) / ln2;
            double zoomBottom = Math.log(mapPixelsHeight / mercatorFreeBottom * Math.sqrt(1.0 + w * w)) / ln2;

            // The edge nearer to the camera gives the higher minimum, so the larger value wins.
            zoom = Math.max(zoom, zoomBottom);

            zoom = Math.max(zoom, zoomMin);

            // A breached minimum restores the old position and keeps the larger of the limit and
            // the old zoom; the bearing is left as set.
            if (zoomCamera < zoom) {
                zoomCamera = Math.max(zoom, zoomCameraOld);
                longitudeCamera = longitudeCameraOld;
                mercatorCamera = mercatorCameraOld;
            }
            else if (zoomCamera > zoomMax) {
                zoomCamera = Math.min(zoomMax, zoomCameraOld);
                longitudeCamera = longitudeCameraOld;
                mercatorCamera = mercatorCameraOld;
            }
        }
    }

    // one pixel is a density pixel
    public double getMapPixels(double zoom)
    {
        // World width in screen pixels: density 2 at zoom 15 gives 2 × 256 × 32768 = 16,777,216,
        // so one pixel spans 360 / 16,777,216 ≈ 2.1458e-5 degrees.
        return metrics.density * 256 * Math.pow(2, zoom);
    }

    public double getMercator(double latitude)
    {
        // Mercator ordinate in degrees, so it shares a scale with longitude: latitude 0 gives
        // ln(tan 45°) = 0, latitude 60 gives about 75.46, and about 85.05 reaches 180.
        return Math.toDegrees(Math.log(Math.tan(Math.toRadians(latitude / 2 + 45))));
    }

    public double getLatitude(double mercator)
    {
        // Inverse of getMercator: ordinate 0 gives 2 × 45 - 90 = 0.
        return 2 * Math.toDegrees(Math.atan(Math.exp(Math.toRadians(mercator))))-90;
    }

    /**
     * Fed by the fused location callback and the last-location request; a null location marks that
     * no fix is known.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMyLocationChange(Location location) {

        if (location != null)
        {
            longitudeMyLocation = location.getLongitude();
            mercatorMyLocation = getMercator(location.getLatitude());

            // The first fix jumps to my location at the default zoom and refreshes the buttons;
            // later fixes move the camera only while it follows my location.
            if (myLocation == null)
            {
                myLocation = location;

                moveCameraToMyLocation(xHome, yHome, zoomDefault);

                updateButtons();
            }
            else
            {
                myLocation = location;

                if (lockCameraToMyLocation)
                    moveCameraToMyLocation(xHome, yHome);
            }

            // Coordinates are retyped on each fix in the current format.
            typeMyLocationCoordinates();

            // Declination is evaluated for the fix's latitude, longitude and altitude in meters at
            // the current time in milliseconds.
            GeomagneticField geomagneticField = new GeomagneticField
                (
                    (float) myLocation.getLatitude(),
                    (float) myLocation.getLongitude(),
                    (float) myLocation.getAltitude(),
                    System.currentTimeMillis()
                );

            declination = geomagneticField.getDeclination();

            typeDeclination();
        }
        else {
            // Without a fix the declination comes from the camera target at sea level, and
            // typeDeclination shows magnetic north because myLocation is null.
            myLocation = null;

            updateButtons();

            getCameraDeclinationIfNoMyLocation();
        }
    }

    /**
     * The callback keeps the fix with the smallest accuracy radius in each batch; on ties the
     * first one stays.
     */
    private void createLocationRequest()
    {
        locationCallback = new LocationCallback()
        {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null)
                    return;

                Location locationBest = null;
                for (Location location : locationResult.getLocations())
                    if ((locationBest == null) || (location.getAccuracy() < locationBest.getAccuracy()))
                        locationBest = location;

                if (locationBest != null)
                    onMyLocationChange(locationBest);
            }
        };

        locationRequest = new LocationRequest();
        // A 10 s interval with no lower bound on how often fixes may arrive, at high accuracy.
        locationRequest.setInterval(10000);
        locationRequest.setFastestInterval(0);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);

        SettingsClient client = LocationServices.getSettingsClient(this);
        // The device's location settings are checked against this request before any updates
        // start.
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener
        (
            this,
            new OnSuccessListener<LocationSettingsResponse>() {
                @Override
                public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                    // Updates are enabled and started at once when the settings already fit.
                    locationUpdatesEnabled = true;
                    startLocationUpdates();
                }
            }
        );

        task.addOnFailureListener(this, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                // Only a resolvable settings failure opens the system dialog, with request code
                // 1234 answered in onActivityResult; other failures leave updates disabled.
                if (((ApiException)e).getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
                {
                    try {
                        ((ResolvableApiException) e).startResolutionForResult(MainActivity.this, 1234);
                    } catch (IntentSender.SendIntentException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        });
    }

    @SuppressLint("MissingPermission")
    private void startLocationUpdates()
    {
        // Starts nothing unless the settings check passed, the permission is granted and updates
        // are not already running.
        if (!locationUpdatesOngoing && locationUpdatesEnabled && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED))
        {
            // The last known location may be null, which takes the no-fix branch of
            // onMyLocationChange.
            fusedLocationProviderClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    onMyLocationChange(location);
                }
            });

            fusedLocationProviderClient.requestLocationUpdates(locationRequest, locationCallback, null);

            locationUpdatesOngoing = true;
        }
    }

    private void stopLocationUpdates()
    {
        // Does nothing when updates never started, so onPause can call it unconditionally.
        if (locationUpdatesOngoing)
        {
            fusedLocationProviderClient.removeLocationUpdates(locationCallback);

            locationUpdatesOngoing = false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A successful resolution only enables updates; the onResume that follows the returning
        // activity starts them. Refusal shows a note whose dismissal or cancel closes the activity
        // without the confirmation.
        if (requestCode == 1234)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                locationUpdatesEnabled = true;
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.note);
                builder.setMessage(R.string.no_google_location);
                builder.setNeutralButton(R.string.close, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        MainActivity.super.finish();
                    }
                });
                alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        MainActivity.super.finish();
                    }
                });
                alertDialog.setCanceledOnTouchOutside(true);
                alertDialog.show();
                return;
            }
        }
    }

    /**
     * Accelerometer and magnetometer events rebuild the north vector, filter it and derive
     * bearingCompass; gyroscope events only rotate the filtered vector between them. While the
     * compass lock is on, each non-gyroscope event also turns the camera.
     */
    @Override
    public void onSensorChanged(SensorEvent event)
    {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
        {
            // Rotates the sensor's x, y by the display rotation; with rotation index 1 (cos 0, sin
            // 1) x becomes -value[1] and y becomes value[0].
            accelerationX = rotationCos * event.values[0] - rotationSin * event.values[1];
            accelerationY = rotationSin * event.values[0] + rotationCos * event.values[1];
            accelerationZ = event.values[2];
        }
        else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
        {
            magneticX = rotationCos * event.values[0] - rotationSin * event.values[1];
            magneticY = rotationSin * event.values[0] + rotationCos * event.values[1];
            magneticZ = event.values[2];
        }
        else if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE)
        {
            // The first gyroscope event has no previous time, so its step is 0 and it only stores
            // the timestamp.
            float gyroDeltaTime = (gyroTimestamp == 0 ? 0.0f : (event.timestamp - gyroTimestamp) / 1e9f);
            gyroTimestamp = event.timestamp;

            gyroX = rotationCos * event.values[0] - rotationSin * event.values[1];
            gyroY = rotationSin * event.values[0] + rotationCos * event.values[1];
            gyroZ = event.values[2];

            // rotate the filtered north vector by the rotation measured by the gyroscope
            float norm2 = (float) Math.sqrt(gyroX * gyroX + gyroY * gyroY + gyroZ * gyroZ);
            if (norm2 != 0) {
                float axisX = gyroX / norm2;
                float axisY = gyroY / norm2;
                float axisZ = gyroZ / norm2;
                // Turn angle in radians, rate times step: 0.5 rad/s over 0.02 s is 0.01 rad.
                double angle = norm2 * gyroDeltaTime;
                float rotCos = (float) Math.cos(angle);
                float rotSin = (float) Math.sin(angle);
                float northY = filteredNorthY;
                float northX = filteredNorthX;
                // Two rows of the axis-angle rotation matrix applied to the filtered pair, with
                // the third component taken as zero, so the vector follows the gyroscope between
                // magnetometer samples.
                filteredNorthY = (rotCos + (1 - rotCos) * axisX * axisX) * northY + (axisX * axisY * (1 - rotCos) - axisZ * rotSin) * northX;
                filteredNorthX = (axisX * axisY * (1 - rotCos) + axisZ * rotSin) * northY + (rotCos + (1 - rotCos) * axisY * axisY) * northX;
            }

            // Gyroscope events end here without recomputing the bearing.
            return;
        }

        // The first event gives a step of 0, so k = 1 and the filter keeps its start value once.
        float deltaTime = (accelerometerTimestamp == 0 ? 0.0f : (event.timestamp - accelerometerTimestamp) / 1e9f);
        accelerometerTimestamp = event.timestamp;

        // North components from gravity and the magnetic field; any unit works since only their
        // angle is used.
        float northY = accelerationZ * magneticX - accelerationX * magneticZ;
        float northX = (accelerationX * accelerationX + accelerationZ * accelerationZ) * magneticY - accelerationY * (accelerationX * magneticX + accelerationZ * magneticZ);

        // northX is quadratic in acceleration and northY linear; multiplying by |a| puts both at
        // the same power, so their ratio, and the bearing, does not depend on gravity's magnitude.
        northY *= (float) Math.sqrt(accelerationX * accelerationX + accelerationY * accelerationY + accelerationZ * accelerationZ);

        if (gyroscope == null)
        {
            // Disagreement between the filtered and the new vector, divided by both lengths; a
            // zero length is replaced by 1 to avoid dividing by zero.
            double angleError = Math.abs(filteredNorthY * northY - filteredNorthX * northX) /
                ((filteredNorthY * filteredNorthY + filteredNorthX * filteredNorthX) != 0.0f ?
                    Math.sqrt(filteredNorthY * filteredNorthY + filteredNorthX * filteredNorthX) : 1.0) /
                ((northY * northY + northX * northX) != 0.0f ?
                    Math.sqrt(northY * northY + northX * northX) : 1.0);

            // Larger disagreement gives a shorter time constant and a quicker response: 0 gives
            // 0.6 s, 0.6 gives 0.6 / e ≈ 0.22 s.
            filterTau = 0.6f * (float) Math.exp(-(float) angleError / 0.6f);
        }
        else
            filterTau = defaultFilterTau;

        // Exponential smoothing weight: a step of 0.02 s with tau 0.5 gives k ≈ 0.961, so each
        // sample contributes about 3.9 percent.
        float k = (float) Math.exp(- deltaTime / filterTau);
        filteredNorthX = k * filteredNorthX + (1.0f - k) * northY;
        filteredNorthY = k * filteredNorthY + (1.0f - k) * northX;

        // bearing of the compass in degrees
        double alpha = Math.toDegrees(Math.atan2(filteredNorthX, filteredNorthY));

        // The declination applies only with true north chosen and a fix known; alpha 30 with
        // declination 3 gives 27.
        double shift = (trueNorth && (myLocation != null) ? declination : 0.0f);

        alpha -= shift;

        bearingCompass = alpha;

        // The camera is turned about the home offset, or kept on my location there while following
        // it.
        if (lockCameraToCompass) {

            if (lockCameraToMyLocation)
                moveCameraToMyLocation(xHome, yHome, zoomCamera, 360.0 - bearingCompass);
            else
                moveCameraToBearing(xHome, yHome, 360.0 - bearingCompass);
        }

        // The compass view is redrawn after every bearing update.
        compassView.invalidate();
    }

    /**
     * Markers are stored as "longitude latitude title" strings in a set, so identical entries
     * merge and their order is not kept; apply() writes in the background.
     */
    public void save()
    {
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();

        editor.putBoolean("trueNorth", trueNorth);
        editor.putBoolean("keepScreenOn", keepScreenOn);
        editor.putBoolean("rememberBrightScreen", rememberBrightScreen);
        editor.putBoolean("brightScreen", brightScreen);
        editor.putBoolean("showCalibrateAtStart", showCalibrateAtStart);
        editor.putBoolean("imperial", compassView.imperial);
        editor.putBoolean("sexagesimal", sexagesimal);
        editor.putInt("mapType", mapType);
        editor.putFloat("sizeCompass", compassView.sizeCompass);
        editor.putFloat("fingerSpace", fingerSpace);
        editor.putInt("housingResolution", compassView.housingResolution);
        editor.putBoolean("showCompassArrow", compassView.showCompassArrow);
        editor.putBoolean("showCompass", compassView.showCompass);
        editor.putBoolean("lockCameraToMyLocation", lockCameraToMyLocation);
        editor.putInt("home", home);
        editor.putBoolean("lockCameraToCompass", lockCameraToCompass);
        editor.putBoolean("markerMode", markerMode);

        ArraySet<String> markerSet = new ArraySet<>();

        // Titles are never empty here because the edit dialog and load() replace empty titles with
        // one space.
        for (Marker marker : markerList)
        {
            String longitude = Double.toString(marker.getPosition().longitude);
            String latitude = Double.toString(marker.getPosition().latitude);
            String title = marker.getTitle();

            markerSet.add(longitude + " " + latitude + " " + title);
        }

        editor.putStringSet("markers", markerSet);

        editor.apply();
    }

    /**
     * Every read uses the current field as its default, so values never saved keep the field
     * initializers. The marker section runs only with the map present and replaces every existing
     * marker, and the window flags and brightness are applied again at the end.
     */
    public void load()
    {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        trueNorth = preferences.getBoolean("trueNorth", trueNorth);
        keepScreenOn = preferences.getBoolean("keepScreenOn", keepScreenOn);
        rememberBrightScreen = preferences.getBoolean("rememberBrightScreen", rememberBrightScreen);

        // brightScreen is restored only when the user chose to remember it.
        if (rememberBrightScreen)
            brightScreen = preferences.getBoolean("brightScreen", brightScreen);

        showCalibrateAtStart = preferences.getBoolean("showCalibrateAtStart", showCalibrateAtStart);

        compassView.imperial = preferences.getBoolean("imperial", compassView.imperial);
        sexagesimal = preferences.getBoolean("sexagesimal", sexagesimal);
        mapType = preferences.getInt("mapType", mapType);
        compassView.sizeCompass = preferences.getFloat("sizeCompass", compassView.sizeCompass);
        fingerSpace = preferences.getFloat("fingerSpace", fingerSpace);
        compassView.housingResolution = preferences.getInt("housingResolution", compassView.housingResolution);
        compassView.showCompassArrow = preferences.getBoolean("showCompassArrow", compassView.showCompassArrow);
        compassView.showCompass = preferences.getBoolean("showCompass", compassView.showCompass);
        lockCameraToMyLocation = preferences.getBoolean("lockCameraToMyLocation", lockCameraToMyLocation);
        markerMode = preferences.getBoolean("markerMode", markerMode);
        home = preferences.getInt("home", home);
        lockCameraToCompass = preferences.getBoolean("lockCameraToCompass", lockCameraToCompass);

        if (map != null)
        {
            Set<String> markerSet = preferences.getStringSet("markers", null);

            // No saved set leaves the current markers in place.
            if (markerSet != null) {

                for (Marker marker : markerList)
                    marker.remove();
                markerList.clear();

                activeMarker = null;

                for (String text : markerSet) {

                    // Splitting on single spaces drops trailing empty parts: a placeholder title "
                    // " is saved as "lon lat  " and splits into two parts, so the rebuilt title is
                    // empty and becomes " " again below. Inner runs of spaces survive, because the
                    // empty parts are joined back with single spaces.
                    String[] position = text.split(" ");

                    double longitude = Double.parseDouble(position[0]);
                    double latitude = Double.parseDouble(position[1]);

                    LatLng latLng = new LatLng(latitude, longitude);

                    Marker marker = map.addMarker(new MarkerOptions().position(latLng));
                    markerList.add(marker);

                    // update marker title that may contain spaces
                    StringBuilder builder = new StringBuilder();
                    // Rejoins the parts after longitude and latitude into the title.
                    for (int i = 2; i < position.length; i = i + 1) {
                        builder.append(position[i]);
                        if (i < position.length - 1)
                            builder.append(" ");
                    }
                    String title = builder.toString();

                    if (title.length() == 0)
                        title = " ";

                    marker.setTitle(title);
                    marker.setDraggable(true);

                    // markers are visible only in markerMode
                    marker.setVisible(markerMode);
                }
            }
        }

        // Keep-screen-on and brightness are applied on every load so the window matches the
        // restored flags.
        Window window = getWindow();

        if (keepScreenOn)
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = (brightScreen ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        window.setAttributes(layoutParams);

        brightScreenButton.setSelected(brightScreen);
        markerModeButton.setSelected(markerMode);
    }

    /**
     * Starts the purchase flow; its result reaches the listener built in onResume. It relies on
     * billingClient, which exists only after the first onResume.
     */
    public void billingSkipAds()
    {
        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .setSku(SKU_SKIP_ADS)
            .setType(BillingClient.SkuType.INAPP)
            .build();

        // Launch the billing flow
        billingClient.launchBillingFlow(this, flowParams);
    }

    /**
     * Synchronous query of the purchases the billing client has cached on the device.
     */
    public void checkCashedPurchases()
    {
        Purchase.PurchasesResult queryPurchases = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
        List<Purchase> purchases = queryPurchases.getPurchasesList();
        if (purchases != null)
            checkPurchases(purchases);
    }

    /**
     * Asynchronous query of the purchase history; an OK, non-null answer goes through
     * checkPurchases.
     */
    public void checkHistoricalPurchases()
    {
        billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, new PurchaseHistoryResponseListener() {
            @Override
            public void onPurchaseHistoryResponse(int responseCode, List<Purchase> purchases) {
                if ((responseCode == BillingClient.BillingResponse.OK) && (purchases != null))
                    checkPurchases(purchases);
            }
        });

    }

    /**
     * Any purchase with the skip-ads id hides the ad; with none, including an empty list, the ad
     * is shown and a new ad request is loaded each call.
     */
    private void checkPurchases(List<Purchase> purchases)
    {
        boolean displayAds = true;

        for (Purchase purchase : purchases)
        {
            if (purchase.getSku().equals(SKU_SKIP_ADS))
            {
                displayAds = false;
                adView.setVisibility(View.GONE);
            }
        }

        if (displayAds)
        {
            adView.setVisibility(View.VISIBLE);

            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    /**
     * Acts only without a fix, using the camera target at sea level, so the declination shown
     * still follows the map area.
     */
    private void getCameraDeclinationIfNoMyLocation()
    {
        if (myLocation == null)
        {
            CameraPosition cameraPosition = map.getCameraPosition();

            GeomagneticField geomagneticField = new GeomagneticField
            (
                (float) cameraPosition.target.latitude,
                (float) cameraPosition.target.longitude,
                0.0f,
                System.currentTimeMillis()
            );

            declination = geomagneticField.getDeclination();

            typeDeclination();
        }
    }

    /**
     * In sexagesimal mode each coordinate is rounded to whole arc seconds before splitting, so
     * seconds never reach 60: 48.8566 gives 175884 s, 2931 min, 48°, 51', 24'', printed as N
     * 48°51'24''.
     */
    private void typeMyLocationCoordinates()
    {
        if (myLocation != null)
        {
            double latitude = myLocation.getLatitude();
            double longitude = myLocation.getLongitude();

            if (sexagesimal)
            {
                int latRound = (int) Math.round(Math.abs(3600 * latitude));
                int latMinutes = latRound / 60;
                int latDegrees = latMinutes / 60;
                int latSeconds = latRound % 60;
                latMinutes = latMinutes % 60;
                String latitudePart = (latitude >= 0 ? "N " : "S ") + latDegrees + "°" + latMinutes + "'" + latSeconds + "''";
                coordinatesView.setText(latitudePart);

                int longRound = (int) Math.round(Math.abs(3600 * longitude));
                int longMinutes = longRound / 60;
                int longDegrees = longMinutes / 60;
                int longSeconds = longRound % 60;
                longMinutes = longMinutes % 60;
                String longitudePart = (longitude >= 0 ? "E " : "W ") + longDegrees + "°" + longMinutes + "'" + longSeconds + "''";
                coordinatesView.append("\n" + longitudePart);
            }
            else {
                // Decimal mode uses six decimals with Locale.US so the decimal mark is always a
                // dot.
                String latitudePart = String.format(Locale.US, "%.6f°", latitude);
                coordinatesView.setText(latitudePart);

                String longitudePart = String.format(Locale.US, "\n%.6f°", longitude);
                coordinatesView.append(longitudePart);
            }
        }
        else
            coordinatesView.setText("");
    }

    /**
     * Declination is rounded to whole minutes: -2.51 gives 151 minutes, shown as W 2°31' in
     * sexagesimal mode or -2.5° otherwise; without a fix only "magn north" is shown.
     */
    private void typeDeclination()
    {
        int decl = Math.round(60.0f * Math.abs(declination));
        int declDegrees = decl / 60;
        int declMinutes = decl % 60;

        TextView textView = findViewById(R.id.declination);

        if (myLocation == null)
            textView.setText("magn north");
        else
        {
            if (trueNorth)
            {
                if (sexagesimal)
                {
                    String declinationPart = "true north\ndecl=" + (declination >= 0 ? "E " : "W ") + declDegrees + "°" + declMinutes + "'";
                    textView.setText(declinationPart);
                }
                else {
                    String declinationPart = String.format(Locale.US, "true north\ndecl=%.1f°", declination);
                    textView.setText(declinationPart);
                }
            }
            else
            {
                if (sexagesimal)
                {
                    String declinationPart = "magn north\ndecl=" + (declination >= 0 ? "E " : "W ") + declDegrees + "°" + declMinutes + "'";
                    textView.setText(declinationPart);
                }
                else {
                    String declinationPart = String.format(Locale.US, "magn north\ndecl=%.1f°", declination);
                    textView.setText(declinationPart);
                }
            }
        }
    }

    /**
     * The do-not-show button clears showCalibrateAtStart, which the next save() stores.
     */
    private void showStartMessageDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.note_about_google_maps);

        View startMessage = getLayoutInflater().inflate(R.layout.start_message, null);
        alert.setView(startMessage);

        alert.setPositiveButton
        (
            R.string.close,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }
            }
        );

        alert.setNegativeButton
        (
            R.string.do_not_show,
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    showCalibrateAtStart = false;
                    dialog.dismiss();
                }
            }
        );

        alert.show();
    }

    /**
     * The three compass-detail buttons are enabled only while the compass is shown; the home
     * button is selected while following my location and activated when home is not 0.
     */
    private void updateButtons()
    {
        lockCameraToCompassButton.setSelected(lockCameraToCompass);
        lockCameraToMyLocationButton.setActivated(lockCameraToMyLocation);
        switchHomeButton.setSelected(lockCameraToMyLocation);
        switchHomeButton.setActivated(home != 0);
        showHideRulerButton.setSelected(compassView.showRuler);
        showHideCompassButton.setSelected(compassView.showCompass);
        showHideCompassArrowButton.setSelected(compassView.showCompassArrow);
        setEnabled(showHideCompassArrowButton, compassView.showCompass);
        setEnabled(resolutionCompassButton, compassView.showCompass);
        setEnabled(sizeCompassButton, compassView.showCompass);
        brightScreenButton.setSelected(brightScreen);
    }

    /**
     * Disabled buttons are tinted with a half-transparent white in MULTIPLY mode; enabling clears
     * the tint.
     */
    private void setEnabled(ImageButton imageButton, boolean enabled)
    {
        imageButton.setEnabled(enabled);

        if (enabled)
            imageButton.clearColorFilter();
        else
            imageButton.setColorFilter(0x80FFFFFF, PorterDuff.Mode.MULTIPLY);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * With end set, dismissing or cancelling the note closes the activity through super.finish(),
     * skipping the confirmation; otherwise it is a plain note.
     */
    public void showMessage(int id, boolean end)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.note);
        builder.setMessage(id);
        builder.setNeutralButton(R.string.close, null);

        if (end)
        {
            AlertDialog alertDialog = builder.create();
            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    MainActivity.super.finish();
                }
            });
            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    MainActivity.super.finish();
                }
            });
            alertDialog.show();
            return;
        }

        builder.show();
    }

    /**
     * Cycles three steps: 0 hides everything, 1 shows the left buttons and coordinates, 2 also
     * shows the right buttons and declination.
     */
    public void onButtons(View view)
    {
        showButtons = (showButtons + 1) % 3;

        leftButtons.setVisibility(showButtons > 0 ? View.VISIBLE : View.INVISIBLE);
        coordinatesView.setVisibility(showButtons > 0 ? View.VISIBLE : View.INVISIBLE);
        declinationView.setVisibility(showButtons > 1 ? View.VISIBLE : View.INVISIBLE);
        rightButtons.setVisibility(showButtons > 1 ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Cycles types 0 to 3 with the same mapping as onMapReady; from 2 it goes to 3, the styled
     * normal map, then back to 0.
     */
    public void onSetMapType(View view)
    {
        if (map != null) {
            mapType = (mapType + 1) % 4;

            if (mapType == 3)
                map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style));
            else
                map.setMapStyle(null);

            map.setMapType
            (
                mapType == 0 ? GoogleMap.MAP_TYPE_NORMAL :
                mapType == 1 ? GoogleMap.MAP_TYPE_TERRAIN :
                mapType == 2 ? GoogleMap.MAP_TYPE_SATELLITE :
                GoogleMap.MAP_TYPE_NORMAL
            );

            compassView.setColors();
        }
    }

    /**
     * The lock is set only when the turn animation ends, so onSensorChanged does not steer the
     * camera while the animation does; switching off takes effect at once.
     */
    public void onLockCameraToCompass(View view)
    {
        if (!lockCameraToCompass)
            animateCameraToCompass
            (
                xHome, yHome,
                new Runnable() {
                    @Override
                    public void run() {
                        lockCameraToCompass = true;
                        updateButtons();
                    }
                }
            );
        else
        {
            lockCameraToCompass = false;
            updateButtons();
        }
    }

    /**
     * While following my location the zoom also goes back to zoomDefault; otherwise only the
     * position moves.
     */
    public void onCameraToMyLocation(View view)
    {
        if (lockCameraToMyLocation)
            animateCameraToMyLocation
            (
                xHome, yHome, zoomDefault,
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }
            );
        else
            animateCameraToMyLocation
            (
                xHome, yHome,
                new Runnable() {
                    @Override
                    public void run() {
                    }
                }
            );
    }

    /**
     * Animates one zoom level in about the home offset; moveCameraToZoom and adjust() clamp each
     * frame to the limits.
     */
    public void onZoomIn(View view)
    {
        if (map != null)
        {
            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues((float) zoomCamera, (float) zoomCamera + 1.0f);
            valueAnimator.setDuration(animationDuration);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    moveCameraToZoom(xHome, yHome, (float) valueAnimator.getAnimatedValue());
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * One zoom level out about the home offset, clamped the same way.
     */
    public void onZoomOut(View view)
    {
        if (map != null)
        {
            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues((float) zoomCamera, (float) zoomCamera - 1.0f);
            valueAnimator.setDuration(animationDuration);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());

            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    moveCameraToZoom(xHome, yHome, (float) valueAnimator.getAnimatedValue());
                }
            });

            valueAnimator.start();
        }
    }

    /**
     * The buttons inside the inflated layout are looked up on the dialog after show(), once its
     * content view is in place.
     */
    public void onInfo(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info_title);

        View infoBody = getLayoutInflater().inflate(R.layout.info, null);

        builder.setView(infoBody);
        builder.setPositiveButton(R.string.close, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();

        Button orienteeringButton = alertDialog.findViewById(R.id.orienteering);

        orienteeringButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                    ScrollView scrollView = new ScrollView(MainActivity.this);

                    ImageView imageView = new ImageView(MainActivity.this);

                    imageView.setImageResource(R.drawable.orienteering);
                    imageView.setScaleType(ImageView.ScaleType.FIT_START);
                    imageView.setAdjustViewBounds(true);

                    scrollView.addView(imageView);

                    builder.setView(scrollView);
                    builder.show();
                }
            }
        );

        Button webSiteButton = alertDialog.findViewById(R.id.webSiteButton);

        webSiteButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(webSite));
                        startActivity(i);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        );
    }

    /**
     * The checked items follow the order of the settings array, with fingerSpace turned into a
     * flag by the 0.5 threshold. Each change applies at once, and save() stores it at the next
     * onPause.
     */
    public void onSettings(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.settings);

        boolean[] checkedItems =
        {
            trueNorth,
            compassView.imperial,
            sexagesimal,
            fingerSpace > 0.5f,
            keepScreenOn,
            rememberBrightScreen
        };

        builder.setMultiChoiceItems(R.array.settingsitems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i, boolean b)
            {
                Window window = getWindow();

                switch (i)
                {
                    case 0:
                    {
                        trueNorth = b;
                        compassView.invalidate();
                        typeDeclination();
                        break;
                    }
                    case 1:
                    {
                        compassView.imperial = b;
                        compassView.invalidate();
                        break;
                    }
                    case 2:
                    {
                        sexagesimal = b;
                        typeMyLocationCoordinates();
                        typeDeclination();
                        break;
                    }
                    case 3:
                    {
                        // The lift is either one marker height or none.
                        fingerSpace = (b ? 1.0f : 0.0f);
                        break;
                    }
                    case 4:
                    {
                        keepScreenOn = b;

                        if (keepScreenOn)
                            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        else
                            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        break;
                    }
                    case 5:
                    {
                        // Only the flag changes; the current brightness stays until the next
                        // load().
                        rememberBrightScreen = b;
                        break;
                    }
                }
            }
        });

        builder.setPositiveButton(R.string.close, null);

        // Clearing asks for confirmation only when markers exist; the deletion removes them from
        // the map, empties the list and clears the active marker.
        builder.setNeutralButton
        (
            R.string.clear_all_markers,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    if (markerList.size() > 0)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.clear_all_markers_question);

                        builder.setPositiveButton
                        (
                            R.string.yes,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    for (Marker marker : markerList)
                                        marker.remove();

                                    markerList.clear();

                                    activeMarker = null;
                                }
                            }
                        );

                        builder.setNegativeButton(R.string.no, null);

                        builder.show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setTitle(R.string.no_markers_to_clear);
                        builder.setNeutralButton(R.string.close, null);
                        builder.show();
                    }
                }
            }
        );

        builder.show();
    }

    /**
     * With the ad hidden the alternative list lacks Skip Ads, so every index from 1 up is shifted
     * by one: alternative item 1 maps to case 2.
     */
    public void onMenu(View view)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.menu);

        final boolean showSkipAds = adView.getVisibility() == View.VISIBLE;

        builder.setItems
        (
            (showSkipAds ? R.array.menuitems : R.array.menuitems_alt),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    if (!showSkipAds && (i > 0)) i += 1; // skip button Skip Ads
                    switch (i)
                    {
                        case 0: // Privacy Policy
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://policy.maker.example/privacy")));
                            break;

                        case 1: // Skip Ads
                            billingSkipAds();
                            break;

                        case 2: // Web site
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse(webSite)));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            break;

                        case 3: // More Apps
                            try {
                                // Tries the store app's scheme first and falls back to the web
                                // store page when that fails.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://search?q=pub:" + company)));
                            } catch (Exception anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("http://play.google.com/store/search?q=pub:" + company)));
                            }
                            break;

                        case 4: // Share App
                            try {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_title));
                                sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
                                startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.share_app_title)));
                            } catch (Exception ex) {
                                Toast.makeText(MainActivity.this, R.string.cannot_open, Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 5: // Feedback
                            try {
                                Intent sendIntent = new Intent(Intent.ACTION_SENDTO);
                                sendIntent.setData(Uri.parse("mailto:"));
                                sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
                                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.feedback_title));
                                // Without an app that can send mail nothing is started.
                                if (sendIntent.resolveActivity(getPackageManager()) != null) {
                                    startActivity(sendIntent);
                                }
                            } catch (Exception ex) {
                                Toast.makeText(MainActivity.this, R.string.cannot_open, Toast.LENGTH_SHORT).show();
                            }
                            break;

                        case 6: // Rate Us
                            final String appPackageName = getPackageName();
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                            } catch (ActivityNotFoundException anfe) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        );
        builder.setNegativeButton(R.string.close, null);
        builder.show();
    }

    /**
     * Following starts only after the camera has slid my location to the home offset; switching
     * off takes effect at once.
     */
    public void onLockCameraToMyLocation(View view)
    {
        if (!lockCameraToMyLocation)
            animateCameraToMyLocation
            (
                xHome, yHome,
                new Runnable() {
                    @Override
                    public void run() {
                        lockCameraToMyLocation = true;
                        updateButtons();
                    }
                }
            );
        else
        {
            lockCameraToMyLocation = false;
            updateButtons();
        }
    }

    /**
     * Toggles home between 0 and 1. For home 1 the target is yNew = r × sizeCompass - cy + delta:
     * with cy 1000, r 400, size 1.0 and delta 20 my location moves 580 px below the compass
     * center; the camera follows only while locked to my location.
     */
    public void onSwitchHome(View view)
    {
        home = (home + 1) % 2;

        switchHomeButton.setActivated(home == 1);

        double xNew = 0;
        double yNew = (home == 0 ? 0.0 : compassView.r * compassView.sizeCompass - compassView.cy + delta);

        animateHomeChange(xNew, yNew, lockCameraToMyLocation);
    }

    public void onShowHideRuler(View view)
    {
        compassView.showRuler = !compassView.showRuler;

        updateButtons();

        compassView.invalidate();
    }

    /**
     * Leaving marker mode closes the info windows, hides every marker and clears the selection;
     * entering shows them again. Drag state and the button icon reset either way.
     */
    public void onMarkerMode(View view)
    {
        markerMode = !markerMode;

        view.setSelected(markerMode);

        markerMove = false;
        markerModeButton.setImageResource(R.drawable.marker);

        if (!markerMode)
        {
            activeMarker = null;

            for (Marker marker : markerList) {
                marker.hideInfoWindow();
                marker.setVisible(false);
            }
        }
        else
        {
            for (Marker marker : markerList)
                marker.setVisible(true);
        }
    }

    /**
     * Hiding fades animationParameter from 1 to 0 and clears showCompass at the end; showing sets
     * showCompass at the start and fades in from 0 to 1, so the compass is drawn during both
     * fades.
     */
    public void onShowHideCompass(View view)
    {
        if (compassView.showCompass)
        {
            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues(1.0f, 0.0f);
            valueAnimator.setInterpolator(new AccelerateInterpolator());
            valueAnimator.setDuration(animationDuration);

            valueAnimator.addUpdateListener
            (
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        compassView.animationParameter = (float) valueAnimator.getAnimatedValue();
                        compassView.invalidate();
                    }
                }
            );

            valueAnimator.addListener
            (
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                        compassView.showCompass = false;
                        updateButtons();
                    }

                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }
                }
            );

            valueAnimator.start();
        }
        else
        {
            ValueAnimator valueAnimator = new ValueAnimator();

            valueAnimator.setFloatValues(0.0f, 1.0f);
            valueAnimator.setInterpolator(new DecelerateInterpolator());
            valueAnimator.setDuration(animationDuration);

            valueAnimator.addUpdateListener
            (
                new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        compassView.animationParameter = (float) valueAnimator.getAnimatedValue();
                        compassView.invalidate();
                    }
                }
            );

            valueAnimator.addListener
            (
                new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator)
                    {
                        compassView.showCompass = true;
                        updateButtons();
                    }

                    @Override
                    public void onAnimationEnd(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationCancel(Animator animator)
                    {
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator)
                    {
                    }
                }
            );

            valueAnimator.start();
        }
    }

    public void onShowHideCompassArrow(View view)
    {
        compassView.showCompassArrow = !compassView.showCompassArrow;

        updateButtons();

        compassView.invalidate();
    }

    /**
     * Cycles 1, 5, 10, 15, 30, 45, 90, 180 and back to 1; any other stored value restarts the
     * cycle at 1.
     */
    public void onCompassResolution(View view)
    {
        int resolution = 1;

        if (compassView.housingResolution == 1)
            resolution = 5;
        else if (compassView.housingResolution == 5)
            resolution = 10;
        else if (compassView.housingResolution == 10)
            resolution = 15;
        else if (compassView.housingResolution == 15)
            resolution = 30;
        else if (compassView.housingResolution == 30)
            resolution = 45;
        else if (compassView.housingResolution == 45)
            resolution = 90;
        else if (compassView.housingResolution == 90)
            resolution = 180;
        else if (compassView.housingResolution == 180)
            resolution = 1;

        compassView.setHousingResolution(resolution);

        compassView.invalidate();
    }

    /**
     * Steps the size 0.3, 0.4 … 1.0 and back to 0.3; the 1.05 threshold tolerates float drift from
     * repeated additions. With home 1 the offset becomes -(h - cy - r × size - delta), for h 2000,
     * cy 1000, r 400, size 1.0, delta 20 that is -580, and the camera follows if locked.
     */
    public void onCompassSize(View view)
    {
        compassView.sizeCompass += 0.1f;

        if (compassView.sizeCompass > 1.05f)
            compassView.sizeCompass = 0.3f;

        if (home > 0) {
            yHome = - (compassView.h - compassView.cy - compassView.r * compassView.sizeCompass - delta);

            if (lockCameraToMyLocation)
                moveCameraToMyLocation(0, yHome);
        }
    }

    /**
     * Full brightness overrides the system level; turning it off hands the level back to the
     * system.
     */
    public void onBrightScreen(View view)
    {
        brightScreen = !brightScreen;

        updateButtons();

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.screenBrightness = (brightScreen ? WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL : WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE);
        window.setAttributes(layoutParams);

        brightScreenButton.setSelected(brightScreen);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        // The menu key steps through the same visibility cycle as the on-screen toggle.
        if (keyCode == KeyEvent.KEYCODE_MENU)
            onButtons(null);

        return super.onKeyUp(keyCode, event);
    }
}
