// Stand-in for Google Maps' UiSettings: keeps what the app sets.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean allGesturesEnabled = true, zoomControlsEnabled = true, compassEnabled = true, myLocationButtonEnabled = true;

    /**
     * One flag here; Google Maps switches each gesture separately.
     */
    public void setAllGesturesEnabled(boolean enabled) { allGesturesEnabled = enabled; }
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
}
