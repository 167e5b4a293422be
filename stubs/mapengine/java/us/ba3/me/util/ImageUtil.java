// Stand-in for the map engine (us.ba3.me): no real rendering, it only keeps what the app sets and reads.
package us.ba3.me.util;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class ImageUtil {
    /** The raw pixels of the bitmap, in its own config. */
    public static byte[] getBitmapData(Bitmap bitmap) {
        ByteBuffer buffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(buffer);
        return buffer.array();
    }
}
