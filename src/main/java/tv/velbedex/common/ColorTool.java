package tv.velbedex.common;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Utility class using DrawableCompat to handle tints
 */
public class ColorTool {

	/** Tints a drawable with the provided color.
	 */
	public static Drawable tintDrawable(Drawable drawable, int color) {
		// mutate() keeps the tint from leaking into other drawables that share the same state, and
		// wrap() makes tinting work on older platforms. Callers must use the returned drawable,
		// not the one passed in.
		drawable = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTint(drawable, color);

		return drawable;
	}

	/** An overloaded tintDrawable method which uses the provided colorId (Color resource)
	 *  instead of a simple color (int) to tint the drawable.
	 */
	public static Drawable tintDrawable(Context context, Drawable drawable, int colorId) {
		//ContextCompat.getColor method parses the xml color file
		//and returns the color as an int.
		int color = ContextCompat.getColor(context, colorId);

		return tintDrawable(drawable, color);
	}

	/** An overloaded tintDrawable method which uses a ColorStateList object
	 *  to tint the drawable.
	 */
	public static Drawable tintDrawable(Drawable drawable, ColorStateList colors) {
		// Same mutate-and-wrap as the single-color overload, so the tint can follow the view's
		// state.
		drawable = DrawableCompat.wrap(drawable.mutate());
		DrawableCompat.setTintList(drawable, colors);

		return drawable;
	}

}
