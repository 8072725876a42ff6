// Stand-in for Google Play services' com.google.android.gms.maps.UiSettings (not served here).
package com.google.android.gms.maps;

/** Map controls and gestures; this stand-in draws no controls, so the setters have no effect. */
public final class UiSettings {
    UiSettings() {}

    /** @param enabled ignored */
    public void setZoomControlsEnabled(boolean enabled) {}

    /** @param enabled ignored */
    public void setRotateGesturesEnabled(boolean enabled) {}

    /** @param enabled ignored */
    public void setTiltGesturesEnabled(boolean enabled) {}

    /** @param enabled ignored */
    public void setMapToolbarEnabled(boolean enabled) {}
}
