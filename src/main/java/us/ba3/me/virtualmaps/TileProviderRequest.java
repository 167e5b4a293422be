package us.ba3.me.virtualmaps;

import us.ba3.me.CoordinateBounds;

public class TileProviderRequest {
    public SphericalMercatorRasterTile[] sphericalMercatorRasterTiles;
    public CoordinateBounds bounds;
    public String fileName;
    public String cachedImageName;
    private long nativeHandle;
    public TileProviderResponse responseType;
    
    public TileProviderRequest() {
        // New requests start as kTileResponseUnknown. requestTile changes this only when the tile
        // array is non-null.
        this.responseType = TileProviderResponse.kTileResponseUnknown;    
    }
    
    /**
     * The TileProviderRequest's copy constructor
     * Creates a TileProviderRequest instance and sets its values to
     * argTileProviderRequest.
     * @param argTileProviderRequest the object of type TileProviderRequest that this object should
     * be a copy of.
     */
    public TileProviderRequest(TileProviderRequest argTileProviderRequest) {
        this.responseType = argTileProviderRequest.responseType;
        this.fileName = argTileProviderRequest.fileName;
        this.cachedImageName = argTileProviderRequest.cachedImageName;
        this.nativeHandle = argTileProviderRequest.nativeHandle;
        this.bounds = argTileProviderRequest.bounds;
        // A null or empty tile array leaves this copy's array null. Each tile is copied through
        // its own shallow copy constructor.
        if(argTileProviderRequest.sphericalMercatorRasterTiles != null && argTileProviderRequest.sphericalMercatorRasterTiles.length > 0) {
            this.sphericalMercatorRasterTiles = new SphericalMercatorRasterTile[argTileProviderRequest.sphericalMercatorRasterTiles.length];
            for (int i = 0; i < argTileProviderRequest.sphericalMercatorRasterTiles.length; i++) {
                sphericalMercatorRasterTiles[i] = new SphericalMercatorRasterTile(argTileProviderRequest.sphericalMercatorRasterTiles[i]);
            }
        }
    }
 
}
