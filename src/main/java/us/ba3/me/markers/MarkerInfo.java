package us.ba3.me.markers;

import android.graphics.Bitmap;
import android.graphics.PointF;

import us.ba3.me.Location;
import us.ba3.me.util.ImageUtil;

/**
 * <p>
 * This class contains the information about a marker. This includes the
 * visibility of the marker, an image byte array, its location and other
 * variables.
 * </p>
 */
public final class MarkerInfo {
    /**
     * <p>Set this variable to false to make the marker not appear</p>
     */
    public boolean isVisible = true;
    public int uid;
    /**
     * The image data that constitutes the marker's icon
     */
    public byte[] imageData;
    /**
     * A string holding extra meta-information about the marker
     */
    public String metaData = "";
    public float weight = 0;
    public float rotation = 0;
    public MarkerRotationType rotationType = MarkerRotationType.kMarkerRotationScreenEdgeAligned;
    public Location location = new Location();
    public String cachedImageName = "";
    public PointF anchorPoint = new PointF();    //0,0
    public PointF offset = new PointF();         //0,0
    public PointF hitTestSize = new PointF();    //0,0
    public int minimumLevel = 0;
    public boolean nearestNeighborTextureSampling = false;
    public int imageWidth = 0;
    public int imageHeight = 0;
    
    /**
     * Call this method to set the image that the marker will display
     * @param argImage the image to set the markers icon to
     */
    public void setImage(Bitmap argImage) {
        // Sets the three fields together. Assigning imageData directly leaves imageWidth and
        // imageHeight at their old values, 0 by default.
        imageData = ImageUtil.getBitmapData(argImage);
        imageWidth = argImage.getWidth();
        imageHeight = argImage.getHeight();
    }
    
}
