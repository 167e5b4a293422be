/*
 * Swaps a font across the whole app by writing, through reflection, into a static field of
 * Typeface.
 */
package fr.velsara.climats.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.lang.reflect.Field;

public class FontsOverride {

	/**
	 * Replaces one of Typeface's static typefaces (DEFAULT, DEFAULT_BOLD, MONOSPACE, SANS_SERIF,
	 * SERIF) by a font read from the assets. Views that use that typeface then draw with it.
	 */
	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		// The font is loaded before the field lookup. A bad asset name therefore fails here with
		// an exception, while a bad field name is only printed.
		final Typeface newTypeface = Typeface.createFromAsset(context.getAssets(), fontAssetName);
		try {
			final Field staticField = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			// setAccessible lets the write go through even when the field is not public.
			staticField.setAccessible(true);
			staticField.set(null, newTypeface);
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}
}
