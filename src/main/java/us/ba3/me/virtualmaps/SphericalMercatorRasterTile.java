package us.ba3.me.virtualmaps;

import android.graphics.Bitmap;
import android.util.Log;

import us.ba3.me.BitmapSimple;

public class SphericalMercatorRasterTile {
    /**
     * <p>The slippy x coordinate of the tile you are requesting or providing</p>
     */
    public int slippyX = 0;
    /**
     * <p>The slippy y coordinate of the tile you are requesting or providing</p>
     */
    public int slippyY = 0;
    /**
     * <p>The slippy zoom level coordinate of the tile you are requesting or providing</p>
     */
    public int slippyZ = 0;
    /**
     * <p>"left" of the tile in spherical mercator projection coordinates.</p>
     */
    public double minX = 0.0;
    /**
     * <p>"bottom" of the tile in spherical mercator projection coordinates.</p>
     */
    public double minY = 0.0;
    /**
     * <p>"right" of the tile in spherical mercator projection coordinates.</p>
     */
    public double maxX = 0.0;
    /**
     * <p>"top" of the tile in spherical mercator projection coordinates.</p>
     */
    public double maxY = 0.0;
    /**
     * <p>The file name of the tile image</p>
     */
    public String fileName;
    /**
     * <p>The name of a cached image, used instead of image.
     * When it is set, image is null.</p>
     */
    public String cachedImageName;


    public BitmapSimple image;
    public boolean compressTexture;
    
    /**
     * <p>The constructor for creating an empty tile</p>
     */
    public SphericalMercatorRasterTile() {
    }
    
    /**
     * <p>The SphericalMercatorRasterTile's copy constructor</p>
     * <p>Creates a SphericalMercatorRasterTile instance and sets its values to
     * argSphericalMercatorRasterTile</p>
     * @param argSphericalMercatorRasterTile the object of type SphericalMercatorRasterTile that this object should
     * be a copy of
     */
    public SphericalMercatorRasterTile(SphericalMercatorRasterTile argSphericalMercatorRasterTile) {
        // Shallow copy: the image reference is shared with the source.
        slippyX = argSphericalMercatorRasterTile.slippyX;
        slippyY = argSphericalMercatorRasterTile.slippyY;
        slippyZ = argSphericalMercatorRasterTile.slippyZ;
        minX = argSphericalMercatorRasterTile.minX;
        minY = argSphericalMercatorRasterTile.minY;
        maxX = argSphericalMercatorRasterTile.maxX;
        maxY = argSphericalMercatorRasterTile.maxY;
        fileName = argSphericalMercatorRasterTile.fileName;
        image = argSphericalMercatorRasterTile.image;
        cachedImageName = argSphericalMercatorRasterTile.cachedImageName;
        compressTexture = argSphericalMercatorRasterTile.compressTexture;
    }
    
    /**
     * Clears cachedImageName to "" so only the bitmap source is set.
     */
    public void setImage(Bitmap argImage, boolean argCompressTextureinGL) {
    	Log.i("SphericalMercatorRasterTile", "setImage");
        image = new BitmapSimple(argImage);
        compressTexture = argCompressTextureinGL;
        cachedImageName = "";
    }
    /**
     * The reverse of the bitmap setter: image becomes null, and compressTexture is reset because
     * there is no bitmap to compress.
     */
    public void setImage(String argCachedImageName) {
        cachedImageName = argCachedImageName;
        image = null;
        compressTexture = false;
    }
    
    
}
