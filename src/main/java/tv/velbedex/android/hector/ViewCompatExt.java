/*
 * Sets view backgrounds across API levels. Before KitKat, both overloads route through
 * setBackgroundJb, which keeps the view's padding for nine-patches that have none; later versions
 * call the platform setters directly.
 */
package tv.velbedex.android.hector;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.View;

import javax.annotation.Nullable;

public class ViewCompatExt {

    /**
     * All-zero rectangle compared against a nine-patch's reported padding.
     */
    private static final Rect ninePatchNoPadding = new Rect(0, 0, 0, 0);


    public static void setBackground(View view, int drawableResId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // The resource is resolved to a Drawable first because the padding check needs the
            // drawable itself.
            ViewCompatExt.setBackgroundJb(view, view.getContext().getResources().getDrawable(drawableResId));
        } else {
            view.setBackgroundResource(drawableResId);
        }
    }

    public static void setBackground(View view, @Nullable Drawable drawable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ViewCompatExt.setBackgroundJb(view, drawable);
        } else {
            view.setBackground(drawable);
        }
    }

    // Keeps the view's own padding when a nine-patch without padding is set as background
    private static void setBackgroundJb(View view, @Nullable Drawable background) {
        if (background != null && background instanceof NinePatchDrawable) {
            Rect padding = new Rect();
            background.getPadding(padding);
            if (padding.equals(ninePatchNoPadding)) {
                // Captured before setBackground, which applies the drawable's padding to the view;
                // setting it again afterwards undoes that replacement.
                Rect oldPadding = new Rect(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), view.getPaddingBottom());
                view.setBackground(background);
                view.setPadding(oldPadding.left, oldPadding.top, oldPadding.right, oldPadding.bottom);
            } else {
                view.setBackground(background);
            }
        } else {
            view.setBackground(background);
        }
    }

}
