/*
 * Static helpers that let subclasses show, hide, enable or disable any number of views in one
 * call; show and hide go through setVisibility, and enable and disable go through setEnabled.
 */
package tv.velbedex.velbedex.helper;

import android.view.View;

public class VisualStateManagerBase {

    protected static void show(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    protected static void hide(View... views) {
        // GONE rather than INVISIBLE, so hidden views take up no layout space.
        setVisibility(View.GONE, views);
    }


    protected static void setVisibility(int visibility, View... views) {
        for (View v : views) {
            v.setVisibility(visibility);
        }
    }

    protected static void enable(View... views) {
        setEnabled(true, views);
    }

    protected static void disable(View... views) {
        setEnabled(false, views);
    }


    protected static void setEnabled(boolean enabled, View... views) {
        for (View v : views) {
            v.setEnabled(enabled);
        }
    }


}
