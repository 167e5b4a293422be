/*
 * Serves raster map tiles from a web tile server, backed by a disk cache. For each tile in a
 * request, requestTile builds a cache file name from the tile's slippy coordinates. It reuses the
 * cached file when the file exists and its header shows a non-zero size; otherwise it downloads
 * from the z/x/y URL into the same path. It then writes the path onto the tile and the outcome
 * onto the request's responseType. cacheFolder is set once in the constructor and is shared by
 * every lookup.
 */
package us.ba3.me.virtualmaps;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import us.ba3.me.util.FileDownloader;

public class InternetTileProvider implements BackgroundTileProvider {

    private static String TAG = "InternetTileProvider";
    public String tilesUrl;
    public String shortName;
    public String tileFileExtension;
    public File cacheFolder;

    public InternetTileProvider(File argDataDir, String argTilesUrl, String argShortName, String argTileFileExtension) {
        this.tilesUrl = argTilesUrl;
        this.shortName = argShortName;
        this.tileFileExtension = argTileFileExtension;
        try {
            // Each provider gets its own subfolder, named shortName, under the data directory.
            // mkdirs returns false rather than throwing when it cannot create the folder, so the
            // catch only logs exceptions raised while building the path.
            cacheFolder = new File(argDataDir, this.shortName);
            cacheFolder.mkdirs();
        } catch (Exception e) {
            Log.w(TAG, e.getMessage());
        }
    }

    public String getTileURL(int x, int y, int z) {

        // For example, x=3, y=5, z=4 with extension png gives tilesUrl + "/4/3/5.png".
        return tilesUrl + "/" + z + "/" + x + "/" + y + "." + tileFileExtension;
    }

    public String getTileFileName(int x, int y, int z) {

        // The same tile is cached as "3_5_4.png", which gives each tile one file.
        return x + "_" + y + "_" + z + "." + tileFileExtension;
    }

    public boolean existsInCache(String argFileName) {
        File myFile = new File(cacheFolder, argFileName);
        // Directories and unreadable files count as absent, which sends requestTile down the
        // download path.
        if (myFile.isFile() && myFile.canRead()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean downloadFile(String argURL, String argFullFileNameToDownloadTo) {
        try {
            // Any exception from the download is logged and turned into false instead of
            // propagating.
            FileDownloader.downloadFile(argURL, argFullFileNameToDownloadTo);
            return true;
        } catch (Exception ex) {
            Log.w(TAG, "Failed to download " + argURL + " " + ex.getMessage());
        }
        return false;
    }

    public boolean bitmapWillDecode(String argFullFileName) {
        Bitmap decoded = null;
        try {
            File file = new File(argFullFileName);
            FileInputStream oIS = new FileInputStream(file);
            decoded = BitmapFactory.decodeStream(oIS);
            oIS.close();
        } catch (Exception ex) {
            Log.w("Bitmapfactory failed", ex.getMessage());
        }
        if (decoded != null) {
            return true;
        }
        return false;
    }

    public boolean bitmapFileHasNonZeroBounds(String argFullFileName) {
        boolean result = false;
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // Only the header is decoded, so no pixels are loaded. A truncated or non-image file
            // leaves the bounds non-positive and is treated as missing, which triggers a fresh
            // download.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(argFullFileName, opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) {
                result = true;
            }
        } catch (Exception ex) {
            Log.w("Bitmapfactory failed", ex.getMessage());
        }
        return result;
    }

    public void requestTile(TileProviderRequest request) {
        // In this case, we already know what we want back: a complete
        // file. So, we will deal with that directly.
        if (request.sphericalMercatorRasterTiles != null) {
            // When the tile array is null, nothing runs and responseType keeps its previous value.
            for (int i = 0; i < request.sphericalMercatorRasterTiles.length; i++) {
                String oFileName = getTileFileName(request.sphericalMercatorRasterTiles[i].slippyX,
                                                   request.sphericalMercatorRasterTiles[i].slippyY,
                                                   request.sphericalMercatorRasterTiles[i].slippyZ);
                String oGoodFileName = cacheFolder.getAbsolutePath() + File.separator + oFileName;
                if (existsInCache(oFileName) && bitmapFileHasNonZeroBounds(oGoodFileName)) {
                    request.sphericalMercatorRasterTiles[i].fileName = oGoodFileName;
                } else {
                    String oURL = getTileURL(request.sphericalMercatorRasterTiles[i].slippyX,
                                             request.sphericalMercatorRasterTiles[i].slippyY,
                                             request.sphericalMercatorRasterTiles[i].slippyZ);
                    // Not in the cache: download the tile
                    if (downloadFile(oURL, oGoodFileName)) {

                        request.sphericalMercatorRasterTiles[i].fileName = oGoodFileName;
                    } else {
                        // One failed tile marks the whole request as not available. The check
                        // below keeps that value even if later tiles succeed.
                        request.responseType = TileProviderResponse.kTileResponseNotAvailable;
                    }
                }
                if (request.responseType != TileProviderResponse.kTileResponseNotAvailable) {
                    // Reached only while every tile so far has a file, telling the caller to
                    // render from the fileName set on each tile.
                    request.responseType = TileProviderResponse.kTileResponseRenderFilename;
                }
            }

        }

    }

}
