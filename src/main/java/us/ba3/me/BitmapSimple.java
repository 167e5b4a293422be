package us.ba3.me;

import android.graphics.Bitmap;
import android.util.Log;

import us.ba3.me.util.ImageUtil;

/**
 * <p>
 * A general representation of a bitmap in memory.
 * </p>
 */
public final class BitmapSimple {
    /**
     * The raw image data that represents the bitmap
     */
    public byte[] imageData;
    /**
     * The width of the bitmap
     */
    public int width = 0;
    /**
     * The height of the bitmap
     */
    public int height = 0;
    
    /**
     * The constructor for creating an empty BitmapSimple
     */
    public BitmapSimple() {
    }
    
    /**
     * The constructor for creating a BitmapSimple from the Android Bitmap
     */
    public BitmapSimple(Bitmap argImage) {
        Log.i("BitmapSimple constructed: ", "w:" + argImage.getWidth() + " h:" + argImage.getHeight());
        // width and height come from the same Bitmap as imageData. A null argImage throws in the
        // log call above before any field is set.
        this.imageData = ImageUtil.getBitmapData(argImage);
        this.width = argImage.getWidth();
        this.height = argImage.getHeight();
    }
}
