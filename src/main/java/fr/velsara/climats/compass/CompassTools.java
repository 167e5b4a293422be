/*
 * Static helpers for the compass that share no state. They test whether a direction falls near a
 * target angle, give flat-plane distances and initial bearings between coordinates, compute an
 * arccosine angle, resize bitmaps keeping their aspect ratio, and copy a raw resource to a file.
 */
package fr.velsara.climats.compass;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class CompassTools {

    /**
     * Uses the plain absolute difference with no wrap at 360: position 10, middle 5, margin 6
     * gives 5 and true, while 359 against 1 gives 358 and false.
     */
    public static boolean doesPtIsValidHoriz( double positionPhoneDegrees, double degreesForMiddle, double marginIndice )
    {
        double difference = positionPhoneDegrees - degreesForMiddle;
        if(Math.abs(difference) > marginIndice)
            return(false);
        return true;
    }

    public static boolean isPointValidVertical( double positionPhoneDegrees, double degreesForMiddle, double marginIndice ) {

        double difference = positionPhoneDegrees - degreesForMiddle;
        // The second test accepts differences across the 0/360 seam: position 359, middle 1,
        // margin 5 gives 358, which is above 355, so the point is valid.
        if ((Math.abs(difference) <= marginIndice) | (Math.abs(difference) > (360.0 - marginIndice))) {
            return (true);
        }
        return(false);
    }

    /**
     * Copies a raw resource into DefaultProperties.xml in the app files directory.
     * @param resources raw resource id
     * @param context context used to reach the resources and files directory
     * @return the destination file, or null when the copy failed
     */
    public static File getRawAsFile(int resources, Context context) {
        InputStream defaultProperties = null;
        FileOutputStream fos = null;
        File tempFile = null;

        // The destination name is fixed, so every call overwrites the same file whatever resource
        // id is passed.
        tempFile = new File(context.getFilesDir() + File.separator + "DefaultProperties.xml");
        try {
            defaultProperties = context.getResources().openRawResource(resources);
            fos = new FileOutputStream(tempFile);
            byte[] buf = new byte[512];
            int len;

            // read returns -1 at end of stream, which ends the loop; each chunk of up to 512 bytes
            // is written with its actual length.
            while ((len = defaultProperties.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
            fos.close();
            return (tempFile);
        } catch (IOException e) {
            // The copy failed: no file.
            return null;
        } finally {
            // Closes both streams on every path, and close errors here are swallowed so they do
            // not propagate.
            try {
                if (fos != null) fos.close();
                if (defaultProperties != null) defaultProperties.close();
            } catch (IOException e) { }
        }
    }


    /**
     * Weights the squared latitude and longitude differences by fixed coefficients and takes the
     * square root, a flat-plane approximation. The sign of each difference does not matter because
     * it is squared.
     */
    public static double distancePy(
            double d_lat, double d_lon,
            double a_lat, double a_lon) {
        /* Approximate projection plane on Earth. */
        double coef_lat = 12365.44;
        double coef_lon = 5750.1889;

        double passage_lat = (d_lat - a_lat);
        double passage_lon = a_lon - d_lon;

        return Math.sqrt(
                passage_lat * passage_lat * coef_lat + passage_lon * passage_lon * coef_lon);
    }

    public static double distancePy( LatLng _dep, LatLng _arr )
    {
        double coef_lat = 12365.440000000004;
        double coef_lon = 5750.1889;

        double passage_lat = _arr.latitude - _dep.latitude;
        double passage_lon = _arr.longitude - _dep.longitude;

        return Math.sqrt(
                passage_lat * passage_lat * coef_lat + passage_lon * passage_lon * coef_lon);
    }

    /**
     * Initial great-circle bearing from dep to arr. atan2 gives -180..180 degrees, and adding 360
     * then taking the remainder maps it to 0..360, so -90 becomes 270 and 45 stays 45.
     */
    public static double bearing(LatLng dep, LatLng arr)
    {
        double latitude1 = Math.toRadians(dep.latitude);
        double latitude2 = Math.toRadians(arr.latitude);
        double longDiff = Math.toRadians(arr.longitude - dep.longitude);
        double cosLat2 = Math.cos(latitude2);
        double y = Math.sin(longDiff) * cosLat2;
        double x = Math.cos(latitude1) * Math.sin(latitude2) - Math.sin(latitude1) * cosLat2 * Math.cos(longDiff);
        return (Math.toDegrees(Math.atan2(y, x)) + 360) % 360;
    }
    public static double bearing(double startLat, double startLng, double endLat, double endLng){
        double latitude1 = Math.toRadians(startLat);
        double latitude2 = Math.toRadians(endLat);
        double longDiff= Math.toRadians(endLng-startLng);
        double y= Math.sin(longDiff)*Math.cos(latitude2);
        double x=Math.cos(latitude1)*Math.sin(latitude2)-Math.sin(latitude1)*Math.cos(latitude2)*Math.cos(longDiff);
        return (Math.toDegrees(Math.atan2(y, x))+360)%360;
    }


    //****************************************  FUNCTION BITMAP ***********************************************************//

    public static float getAcosPythagore( float adjacentSide, float otherSide )
    {
        // Angle in degrees between the adjacent side and the hypotenuse: sides 1 and 1 give
        // acos(1/√2) = 45, and both sides zero give 0/0, which returns NaN.
        return (float) Math.toDegrees(Math.acos(adjacentSide
                / Math.sqrt(adjacentSide * adjacentSide + otherSide * otherSide)));
    }

    public static Bitmap getResizedBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        // The longer side becomes maxSize and the other is scaled by the ratio, then truncated:
        // 400×200 with maxSize 100 gives ratio 2 and 100×50. Square and tall images take the else
        // branch, so 200×200 gives 100×100.
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        }
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    public static Bitmap getResizedBitmap(Bitmap image, int width, int height) {
        return Bitmap.createScaledBitmap(image, width, height, true);
    }

    /**
     * Same sizing as getResizedBitmap, but it returns {width, height} without creating a bitmap.
     */
    public static int[] getRatioBitmap(Bitmap image, int maxSize) {
        int width = image.getWidth();
        int height = image.getHeight();

        float bitmapRatio = (float)width / (float) height;
        if (bitmapRatio > 1) {
            width = maxSize;
            height = (int) (width / bitmapRatio);
        } else if (bitmapRatio < 1) {
            height = maxSize;
            width = (int) (height * bitmapRatio);
        } else {
            width = maxSize;
            height = maxSize;
        }
        return new int[]{width, height};
    }

}
