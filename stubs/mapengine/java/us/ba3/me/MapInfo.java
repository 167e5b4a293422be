// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me;

/** What the engine keeps about one map (layer). */
public class MapInfo {
    public String name;
    public int zOrder;
    public float alpha = 1f;
    /** The MBTiles file of a tiles map; null for other maps. */
    public String sqliteFileName;
}
