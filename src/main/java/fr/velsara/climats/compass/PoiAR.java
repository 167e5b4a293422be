/*
 * Holds one augmented-reality point of interest: its id, position, altitude and distance, the
 * values computed for placing it, and the screen rectangles, point and bitmap used to draw it.
 * onTouch_POI opens NodeActivity for a point by passing its id. POI_ComparatorDistance sorts
 * points nearest first. Both constructors create a 1×1 ARGB_8888 bitmap, so finalBitmap is not
 * null right after construction.
 */
package fr.velsara.climats.compass;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.RectF;

import fr.velsara.climats.NodeActivity;

import java.util.Comparator;

public class PoiAR implements Comparator<PoiAR> {

    public int id;
    public LatLng latLng;
    public double altitude;
    public String name;
    public double distanceToMe;

    public RectF _rectF;
    public Point realPosScreen;

    public Bitmap finalBitmap;

    public int heightLine = 0;
    public String information;


    public RectF _flagBar;
    public RectF rectCheckCollisionSpace;

    public boolean show =true;

    public float diferenceAltitude;
    public double bearing;

    public float angleToCheckHoriz;
    public float adaptSizeBox;


    public PoiAR(int id, double altitude, double latitude, double longitude, String name) {
        this.id=id;
        // The cast truncates toward zero, so 1234.9 is stored as 1234.0. The distance starts at 0,
        // and the rectangles and screen point start empty.
        this.setAltitude((int) altitude);
        this.setLatLng(new LatLng(latitude, longitude));
        this.setName(name);
        this.setDistanceToMe(0.0);
        this.set_rectF(new RectF());
        this.set_flagBar(new RectF());
        rectCheckCollisionSpace= new RectF();
        this.setRealPosScreen(new Point());
        // A 1×1 placeholder gives finalBitmap a value to use until a real bitmap is set.
        finalBitmap=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    /**
     * Unlike the other constructor, this leaves _flagBar and realPosScreen null. distanceToMe is
     * unboxed, so passing a null distance throws NullPointerException.
     */
    public PoiAR(int id, LatLng latLng, int altitude, String name, Double distanceToMe, RectF _rectF, String information) {
        this.id=id;
        this.latLng = latLng;
        this.altitude = altitude;
        this.name = name;
        this.distanceToMe = distanceToMe;
        this._rectF = _rectF;
        rectCheckCollisionSpace= new RectF();
        this.setInformation(information);
        finalBitmap=Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    }

    public static void onTouch_POI( PoiAR poi, Context context)
    {
        // The target activity receives the point's id under the extra key "id" and is started from
        // the given context.
        Intent intent = new Intent(context, NodeActivity.class);
        intent.putExtra("id", poi.id);
        context.startActivity(intent);
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Double getDistanceToMe() {
        return distanceToMe;
    }

    /**
     * Unboxes into the primitive field, so a null argument throws NullPointerException.
     */
    public void setDistanceToMe(Double distanceToMe) {
        this.distanceToMe = distanceToMe;
    }

    public RectF get_rectF() {
        return _rectF;
    }

    public void set_rectF(RectF _rectF) {
        this._rectF = _rectF;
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

    public double getBearing() {
        return bearing;
    }

    public void setBearing(double bearing) {
        this.bearing = bearing;
    }

    public float getDiferenceAltitude() {
        return diferenceAltitude;
    }

    public void setDiferenceAltitude(float diferenceAltitude) {
        this.diferenceAltitude = diferenceAltitude;
    }

    public float getAngleToCheckHoriz() {
        return angleToCheckHoriz;
    }

    public void setAngleToCheckHoriz(float angleToCheckHoriz) { this.angleToCheckHoriz = angleToCheckHoriz;   }

    public float getAdaptSizeBox() {
        return adaptSizeBox;
    }

    public void setAdaptSizeBox(float adaptSizeBox) {        this.adaptSizeBox = adaptSizeBox;   }


    public Bitmap getFinalBitmap() {
        return finalBitmap;
    }

    public void setFinalBitmap(Bitmap finalBitmap) {
        this.finalBitmap = finalBitmap;
    }

    @Override
    public int compare(PoiAR p1, PoiAR p2) {
        return 0;
    }

    public static Comparator<PoiAR> POI_ComparatorDistance = new Comparator<PoiAR>(){
        public int compare(PoiAR p1, PoiAR p2){
            // Compares the boxed distances with Double.compareTo, nearest first. Since the field
            // is primitive neither side is null, and NaN sorts after all other values.
            return p1.getDistanceToMe().compareTo(p2.getDistanceToMe());
        }};
}
