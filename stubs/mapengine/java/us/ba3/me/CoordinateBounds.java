// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me;

/** South-west (min) and north-east (max) corners of an area. */
public class CoordinateBounds {
    public Location min;
    public Location max;

    public CoordinateBounds(Location min, Location max) {
        this.min = min;
        this.max = max;
    }
}
