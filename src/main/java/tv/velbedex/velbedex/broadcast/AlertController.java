/*
 * Base for showing and hiding alerts. Subclasses implement the string versions of show and hide,
 * and the final int versions first look up resource IDs through the stored context.
 */
package tv.velbedex.velbedex.broadcast;

import android.content.Context;

/* package */ abstract class AlertController {

    private final Context context;

    public AlertController(Context context) {
        this.context = context;
    }

    abstract void show(String message);
    abstract void show(String title, String message);

    /* package */ abstract void hide();

    /* package */ final void show(final int message) {
        show(context.getString(message));
    }

    /* package */ final void show(final int title, final int message) {
        show(context.getString(title), context.getString(message));
    }

}
