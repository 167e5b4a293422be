/*
 * Mutable holder for the phone's state: a LatLng position and an altitude, plus a float
 * inclination and heading. All start at zero and are set and read through plain accessors.
 */
package fr.velsara.climats.compass;

public class PhonePosition {

    private LatLng latLng = new LatLng(0.0, 0.0);
    private double altitude = 0.0;

    private float inclination = 0.0f;
    private float heading = 0.0f;

    public PhonePosition() {
        super();
    }

    //****************************************  GETTER & SETTER ***********************************************************//

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public float getInclination() {
        return inclination;
    }

    public void setInclination(float inclination) {
        this.inclination = inclination;
    }

    public float getHeading() {
        return heading;
    }

    public void setHeading(float heading) {
        this.heading = heading;
    }

    /**
     * Builds multi-line text. this is concatenated through toString, which this class does not
     * override, so the first line shows Object's class name and hash form.
     */
    public String description() {
        return("Description: " + this + "\n Latitude: "+ this.latLng.latitude +
                "\n Longitude: " + this.latLng.longitude + "\n Altitude: " + this.altitude + "\n Heading: "
                + this.heading + "\n Inclination: " + this.inclination);
    }
}
