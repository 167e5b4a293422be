// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me.styles;

public class PolygonStyle {
    public int fillColor;
    public float strokeWidth;
    public float outlineWidth;
}
