// Stand-in for Play services' SettingsClient: the check passes while the device's GPS location
// is on, else it fails with a resolution that opens the location settings.
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.tasks.Task;

public class SettingsClient {
    private final LocationManager locationManager;

    SettingsClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        // Checks only that GPS is on and ignores the request, which the real client evaluates.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            return new Task<>(new LocationSettingsResponse(), null);
        return new Task<>(null, new ResolvableApiException(LocationSettingsStatusCodes.RESOLUTION_REQUIRED));
    }
}
