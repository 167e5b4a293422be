/*
 * Immutable coordinate holder: both fields are final, set once by the constructor, and not
 * range-checked.
 */
package fr.velsara.climats.compass;

/**
 * A latitude/longitude pair in decimal degrees.
 */
public class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
