// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me.virtualmaps;

/** Serves tiles to a virtual map; the engine calls requestTile off the UI thread. */
public interface BackgroundTileProvider {
    void requestTile(TileProviderRequest request);
}
