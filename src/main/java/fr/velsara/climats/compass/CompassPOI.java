/*
 * Holds one point of interest for the compass view: its position, altitude, name, distance from
 * the user, and the screen rectangles and point used to place it. The first constructor fills
 * every rectangle and the screen point with empty objects and sets the distance to zero. The
 * second constructor takes the distance and one rectangle from the caller and leaves the flag bar
 * and screen point null. POI_ComparatorDistance orders points by ascending distance for sorting.
 */
package fr.velsara.climats.compass;

import android.graphics.Point;
import android.graphics.RectF;

import java.util.Comparator;

public class CompassPOI implements Comparator<CompassPOI>  {

    public LatLng latLng;
    public double altitude;
    public String name;
    public Double distanceToMe;
    public RectF _rectF;

    public Point realPosScreen;

    public int heightLine;
    public String information;
    public boolean clickable;

    public RectF _flagBar;


    public CompassPOI(double altitude, double latitude, double longitude, String name, boolean clickable) {
        // The cast truncates toward zero before storing, so an altitude of 1234.9 is kept as
        // 1234.0.
        this.setAltitude((int)altitude);
        this.setLatLng(new LatLng(latitude, longitude));
        this.setName(name);
        this.setDistanceToMe(0.0);
        this.set_rectF(new RectF());
        this.set_flagBar(new RectF());
        this.setClickable(clickable);
        this.setRealPosScreen(new Point());
    }

    /**
     * Leaves _flagBar and realPosScreen null and heightLine at 0, so a caller reading them after
     * this constructor gets those values.
     */
    public CompassPOI(LatLng latLng, int altitude, String name, Double distanceToMe, boolean clickable, RectF _rectF, String information) {
        this.latLng = latLng;
        this.altitude = altitude;
        this.name = name;
        this.distanceToMe = distanceToMe;
        this.clickable = clickable;
        this._rectF = _rectF;
        this.setInformation(information);
    }

    public Double getDistanceToMe() {
        return distanceToMe;
    }

    public void setDistanceToMe(Double distanceToMe) {
        this.distanceToMe = distanceToMe;
    }

    public RectF get_rectF() {
        return _rectF;
    }

    public void set_rectF(RectF _rectF) {
        this._rectF = _rectF;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getAltitude() {
        return altitude;
    }

    public void setAltitude(Integer altitude) {
        this.altitude = altitude;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public String getInformation() {
        return information;
    }

    public void setInformation(String information) {
        this.information = information;
    }

    public int getHeightLine() {
        return heightLine;
    }

    public void setHeightLine(int heightLine) {
        this.heightLine = heightLine;
    }

    public RectF get_flagBar() {
        return _flagBar;
    }

    public void set_flagBar(RectF _flagBar) {
        this._flagBar = _flagBar;
    }

    public Point getRealPosScreen() {
        return realPosScreen;
    }

    public void setRealPosScreen(Point realPosScreen) {
        this.realPosScreen = realPosScreen;
    }

    @Override
    public int compare(CompassPOI p1, CompassPOI p2) {
        return 0;
    }

    /**
     * Sorts nearest first with Double.compareTo. A null distance, which the second constructor or
     * setDistanceToMe can store, makes the comparison throw NullPointerException.
     */
    public static Comparator<CompassPOI> POI_ComparatorDistance = new Comparator<CompassPOI>(){
        public int compare(CompassPOI p1, CompassPOI p2){
            return p1.getDistanceToMe().compareTo(p2.getDistanceToMe());
        }};
}
