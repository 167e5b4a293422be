// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me;

import us.ba3.me.styles.LineStyle;

public class HaloPulse {
    public String name;
    public Location location = new Location();
    public float minRadius;
    public float maxRadius;
    public float animationDuration;
    public float repeatDelay;
    public boolean fade;
    public float fadeDelay;
    public int zOrder;
    public LineStyle lineStyle = new LineStyle();
}
