/*
 * Two helpers that read display metrics: one from the window manager's default display, the other
 * from the context's resources.
 */
package fr.velsara.climats.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtils {

	/**
	 * Size of the default display in pixels: {width, height}.
	 */
	public static int[] getScreenDimensions(Context context) {
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(metrics);
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/**
	 * Rounds to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
	 */
	public static int convertDpsToPixels(Context context, int dps) {
		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds half up for positive values. For example, 3 dp at
		// density 1.5 gives 4.5 + 0.5 = 5.
		return (int) (dps * density + 0.5f);
	}
}
