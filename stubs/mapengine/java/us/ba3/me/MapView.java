// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import us.ba3.me.markers.DynamicMarker;
import us.ba3.me.styles.LineStyle;
import us.ba3.me.styles.PolygonStyle;

/**
 * The map view. It keeps the maps, markers, shapes, halos and camera position it is given, and
 * calls its ready listeners on the UI thread once it has been attached to a window. The methods
 * may be called from any thread.
 */
public class MapView extends View {

    private final List<ReadyListener> readyListeners = new ArrayList<ReadyListener>();
    private boolean readyPosted = false;
    private boolean ready = false;

    private final Map<String, MapInfo> maps = new LinkedHashMap<String, MapInfo>();
    private final Map<String, Map<String, DynamicMarker>> markers = new HashMap<String, Map<String, DynamicMarker>>();
    private final Map<String, List<Location[]>> lines = new HashMap<String, List<Location[]>>();
    private final Map<String, List<Location[]>> polygons = new HashMap<String, List<Location[]>>();
    private final Map<String, HaloPulse> haloPulses = new HashMap<String, HaloPulse>();

    private Location3D location = new Location3D(0, 0, 0);
    private double minimumZoom;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!readyPosted) {
            readyPosted = true;
            post(new Runnable() {
                @Override
                public void run() {
                    List<ReadyListener> listeners;
                    synchronized (MapView.this) {
                        ready = true;
                        listeners = new ArrayList<ReadyListener>(readyListeners);
                    }
                    for (ReadyListener listener : listeners) {
                        listener.engineReady(MapView.this);
                    }
                }
            });
        }
    }

    /** A listener added once the engine is ready is called at once. */
    public void addReadyListener(ReadyListener listener) {
        boolean callNow;
        synchronized (this) {
            readyListeners.add(listener);
            callNow = ready;
        }
        if (callNow) {
            listener.engineReady(this);
        }
    }

    public synchronized boolean isReady() {
        return ready;
    }

    // ---- camera

    public synchronized void setMinimumZoom(double minimumZoom) {
        this.minimumZoom = minimumZoom;
    }

    public synchronized double getMinimumZoom() {
        return minimumZoom;
    }

    /** Where the camera starts; no listener is told. */
    public synchronized void setStartLocation(Location3D start) {
        location = new Location3D(start.latitude, start.longitude, start.altitude);
    }

    /** Moves the camera (there is no animation here, the duration is ignored). */
    public synchronized void setLocation3D(Location3D newLocation, double animationDuration) {
        location = new Location3D(newLocation.latitude, newLocation.longitude, newLocation.altitude);
    }

    public synchronized Location3D getLocation3D() {
        return new Location3D(location.latitude, location.longitude, location.altitude);
    }

    public synchronized Location getLocation() {
        return new Location(location.latitude, location.longitude);
    }

    public synchronized double getAltitude() {
        return location.altitude;
    }

    /**
     * Screen position of a coordinate, from the camera's centre and altitude (the altitude is
     * taken as the height in metres the view shows).
     */
    public synchronized PointF convertCoordinate(Location coordinate) {
        // The real engine projects points through its rendered camera. This stub instead uses a
        // flat estimate of 111320 m per degree of longitude, times the cosine of latitude, and
        // 110540 m per degree of latitude.
        int width = getWidth();
        int height = getHeight();
        double metresPerPixel = location.altitude / Math.max(height, 1);
        if (metresPerPixel <= 0) {
            metresPerPixel = 1;
        }
        double dx = (coordinate.longitude - location.longitude) * 111320 * Math.cos(Math.toRadians(location.latitude));
        double dy = (coordinate.latitude - location.latitude) * 110540;
        return new PointF((float) (width / 2.0 + dx / metresPerPixel), (float) (height / 2.0 - dy / metresPerPixel));
    }

    // ---- maps

    public synchronized void addMBTilesMap(String mapName, String sqliteFileName, String defaultTileName,
                                           ImageDataType imageDataType, boolean compressTextures, int zOrder,
                                           MapLoadingStrategy loadingStrategy) {
        // The real engine reads tiles from the MBTiles file. This stub only records the map's
        // name, file and zOrder, and ignores the default tile, image type, compression and loading
        // strategy.
        MapInfo mapInfo = new MapInfo();
        mapInfo.name = mapName;
        mapInfo.sqliteFileName = sqliteFileName;
        mapInfo.zOrder = zOrder;
        maps.put(mapName, mapInfo);
    }

    public synchronized void addMapUsingMapInfo(MapInfo mapInfo) {
        maps.put(mapInfo.name, mapInfo);
    }

    /** Removes the map and everything drawn in it. */
    public synchronized void removeMap(String mapName, boolean clearCache) {
        // clearCache is ignored here, as the stub holds no tiles to cache.
        maps.remove(mapName);
        markers.remove(mapName);
        lines.remove(mapName);
        polygons.remove(mapName);
    }

    /** The info of a map, or null when there is no such map. */
    public synchronized MapInfo getMapInfo(String mapName) {
        return maps.get(mapName);
    }

    public synchronized void setMapAlpha(String mapName, double alpha) {
        MapInfo mapInfo = maps.get(mapName);
        if (mapInfo != null) {
            mapInfo.alpha = (float) alpha;
        }
    }

    // ---- vector shapes (ignored when the map does not exist)

    public synchronized void addLineToVectorMap(String mapName, Location[] points, LineStyle style) {
        // Only the points are kept and the style is ignored, while the real engine draws the line
        // with that style.
        if (maps.containsKey(mapName)) {
            shapes(lines, mapName).add(points);
        }
    }

    public synchronized void addPolygonToVectorMap(String mapName, Location[] points, PolygonStyle style) {
        if (maps.containsKey(mapName)) {
            shapes(polygons, mapName).add(points);
        }
    }

    public synchronized List<Location[]> getLines(String mapName) {
        return new ArrayList<Location[]>(shapes(lines, mapName));
    }

    public synchronized List<Location[]> getPolygons(String mapName) {
        return new ArrayList<Location[]>(shapes(polygons, mapName));
    }

    private static List<Location[]> shapes(Map<String, List<Location[]>> all, String mapName) {
        List<Location[]> list = all.get(mapName);
        if (list == null) {
            list = new ArrayList<Location[]>();
            all.put(mapName, list);
        }
        return list;
    }

    // ---- dynamic markers (ignored when the map or the marker does not exist)

    public synchronized void addDynamicMarkerToMap(String mapName, DynamicMarker marker) {
        if (!maps.containsKey(mapName)) {
            return;
        }
        Map<String, DynamicMarker> mapMarkers = markers.get(mapName);
        if (mapMarkers == null) {
            mapMarkers = new LinkedHashMap<String, DynamicMarker>();
            markers.put(mapName, mapMarkers);
        }
        mapMarkers.put(marker.name, marker);
    }

    /** The marker, or null when there is no such marker. */
    public synchronized DynamicMarker getDynamicMarker(String mapName, String markerName) {
        Map<String, DynamicMarker> mapMarkers = markers.get(mapName);
        return mapMarkers == null ? null : mapMarkers.get(markerName);
    }

    public synchronized void hideDynamicMarker(String mapName, String markerName) {
        DynamicMarker marker = getDynamicMarker(mapName, markerName);
        if (marker != null) {
            marker.isVisible = false;
        }
    }

    public synchronized void showDynamicMarker(String mapName, String markerName) {
        DynamicMarker marker = getDynamicMarker(mapName, markerName);
        if (marker != null) {
            marker.isVisible = true;
        }
    }

    /** The marker gets a new Location object: the one it had is left unchanged. */
    public synchronized void setDynamicMarkerLocation(String mapName, String markerName, Location newLocation, double animationDuration) {
        // The duration is ignored and the marker moves at once, where the real engine animates the
        // move.
        DynamicMarker marker = getDynamicMarker(mapName, markerName);
        if (marker != null) {
            marker.location = new Location(newLocation.latitude, newLocation.longitude);
        }
    }

    public synchronized void setDynamicMarkerImage(String mapName, String markerName, Bitmap image) {
        DynamicMarker marker = getDynamicMarker(mapName, markerName);
        if (marker != null) {
            marker.image = image;
        }
    }

    public synchronized void setDynamicMarkerAnchorPoint(String mapName, String markerName, PointF anchorPoint) {
        DynamicMarker marker = getDynamicMarker(mapName, markerName);
        if (marker != null) {
            marker.anchorPoint = new PointF(anchorPoint.x, anchorPoint.y);
        }
    }

    // ---- halo pulses

    public synchronized void addHaloPulse(HaloPulse haloPulse) {
        haloPulses.put(haloPulse.name, haloPulse);
    }

    /** The halo, or null when there is no such halo. */
    public synchronized HaloPulse getHaloPulse(String name) {
        return haloPulses.get(name);
    }

    /** The halo gets a new Location object: the one it had is left unchanged. */
    public synchronized void setHaloPulseLocation(String name, Location newLocation, double animationDuration) {
        HaloPulse haloPulse = haloPulses.get(name);
        if (haloPulse != null) {
            haloPulse.location = new Location(newLocation.latitude, newLocation.longitude);
        }
    }
}
