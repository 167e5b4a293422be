/*
 * Recolors drawables and image views with color filters built from color resources, and rebuilds
 * an ARGB int under a new alpha.
 */
package fr.velsara.climats.utils;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class ColorUtils {

	/*** TINT ***/
    public static void tint(Drawable drawable, Context context, int colorId) {
    	// MULTIPLY scales each pixel by the color, so white areas take the full color and black
    	// stays black.
    	drawable.setColorFilter(context.getResources().getColor(colorId), PorterDuff.Mode.MULTIPLY);
    }

    public static void tint(ImageView image, Context context, int colorId) {
		// The first argument multiplies each channel by the resource color.
		ColorFilter filter = new LightingColorFilter(context.getResources().getColor(colorId), 1);
		image.setColorFilter(filter);
    }
	
	public static void desaturate(ImageView iv){
			ColorMatrix colorMatrix = new ColorMatrix();
			// Saturation 0 reduces every pixel to its gray level.
			colorMatrix.setSaturation(0);
	
			ColorMatrixColorFilter colorMatrixFilter = new ColorMatrixColorFilter(colorMatrix);
			iv.setColorFilter(colorMatrixFilter);
	}


	public static int getColorWithAlpha(int color, int alpha) {
    	// Keeps only the RGB bytes of color, e.g. 0xFF336699 gives red 0x33, green 0x66, blue
    	// 0x99, under the given alpha (0 to 255).
    	int baseRed = (color >>16) & 0xFF;
		int baseGreen = (color >>8) & 0xFF;
		int baseBlue = (color) & 0xFF;
    	// Alpha goes in the top byte, so 0xFF336699 with alpha 128 gives 0x80336699.
    	return (alpha << 24) | (baseRed << 16) | (baseGreen << 8) | baseBlue;
	}

}
