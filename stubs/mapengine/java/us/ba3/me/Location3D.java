// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me;

public class Location3D {
    public double latitude;
    public double longitude;
    public double altitude;

    public Location3D(double latitude, double longitude, double altitude) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
    }
}
