/*
 * Holds one shared bitmap, created once when the class loads.
 */
package fr.velsara.climats.utils;

import android.graphics.Bitmap;

public class BitmapUtils {

	/**
	 * A single transparent pixel, for places that need a bitmap but must show nothing.
	 */
	public static final Bitmap EMPTY_BITMAP = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
}
