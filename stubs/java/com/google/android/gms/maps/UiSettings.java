// Stand-in for Google Maps' UiSettings (play-services-maps).
package com.google.android.gms.maps;

public class UiSettings {
    /**
     * Ignored; the real map shows or hides its compass.
     */
    public void setCompassEnabled(boolean enabled) {
    }
}
