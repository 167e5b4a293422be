// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me.markers;

import android.graphics.Bitmap;
import android.graphics.PointF;

import us.ba3.me.Location;

public class DynamicMarker {
    public String name;
    public Location location = new Location();
    public PointF anchorPoint = new PointF();
    public Bitmap image;
    public boolean compressTexture;
    /** Set by MapView.hideDynamicMarker / showDynamicMarker. */
    public boolean isVisible = true;

    public void setImage(Bitmap image, boolean compressTexture) {
        this.image = image;
        this.compressTexture = compressTexture;
    }
}
