/*
 * Puts a one-button home-screen widget on screen whose click opens the broadcast screen with a
 * marker that asks for an instant broadcast. On each update or resize a layout is chosen: before
 * Jelly Bean it is the fixed initial layout, and from Jelly Bean on it is picked from the widget's
 * current minimum width. addListenerToWidget then attaches the click intent and pushes the views
 * to the widget manager. The started screen can test for the marker with shouldStartAutoBroadcast,
 * and the nested Large subclass reuses all of this under its own component name.
 */
package tv.velbedex.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.android.client.HWDep;
import tv.velbedex.loginmodule.activities.PhoneLogin;
import tv.velbedex.velbedex.R;
import tv.velbedex.velbedex.VelbedexApp;

public class InstantBcWidgetProvider extends AppWidgetProvider {
    private final static Logger logger = LoggerFactory
            .getLogger(InstantBcWidgetProvider.class);
    /**
     * Extra key and value put on the click intent; shouldStartAutoBroadcast matches both exactly.
     */
    public static final String KEY_WIDGET_FUNCTION = "tv.velbedex.widget.BroadcastType";
    public static final String VALUE_WIDGET_FUNCTION_INSTANT_BC = "InstantBroadcast";


    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Widget ids are looked up for the runtime class, so an instance of a subclass only
        // refreshes widgets registered under that subclass.
        ComponentName widgets = new ComponentName(context, getClass());
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(widgets);

        // Every widget of this provider is refreshed, not only the ids handed in, while the ids
        // handed in are what goes into each click intent.
        for (final int appWidgetId : allWidgetIds) {
            RemoteViews views;
            // Before Jelly Bean there are no size options to read, so the layout from the widget's
            // provider info is used as is.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                int initialLayout = appWidgetManager.getAppWidgetInfo(appWidgetId).initialLayout;
                views = new RemoteViews(context.getPackageName(), initialLayout);
            } else {
                views = getRemoteViewsForResizableWidget(context, appWidgetManager, appWidgetId);
            }
            addListenerToWidget(context, appWidgetManager, appWidgetId, appWidgetIds, views);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    private void addListenerToWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId, int[] allWidgetIds, RemoteViews views) {
        Intent intent;
        HWDep.getUserInterface();

        // The dispatch table decides which screen the click opens.
        Intent startActivityIntent = ((VelbedexApp) context.getApplicationContext())
                .getActivityDispatchTable().selectBroadcastScreen();
        intent = PhoneLogin.createIntent(context);
        intent.putExtra("KEY_INTENT_AFTER_LOGIN", startActivityIntent);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From here on the extras and flags are applied to the broadcast-screen intent taken from
        // the dispatch table.
        intent = startActivityIntent;

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, allWidgetIds);
        intent.putExtra(KEY_WIDGET_FUNCTION, VALUE_WIDGET_FUNCTION_INSTANT_BC);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The widget id is the request code, so each widget gets its own PendingIntent;
        // FLAG_CANCEL_CURRENT drops an earlier one with the same code, so the extras set here
        // replace older ones instead of being ignored.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, appWidgetId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        views.setOnClickPendingIntent(R.id.instantrecord, pendingIntent);

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Returns RemoteViews for the Home Screen widget. If the widget can be resized, it determines
     * the best layout case for the current size of the widget.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private RemoteViews getRemoteViewsForResizableWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        // The options hold the widget's current size in dp as reported by the host.
        Bundle options = appWidgetManager.getAppWidgetOptions(widgetId);
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        return getRemoteViews(context, minWidth, minHeight);
    }

    /**
     * Called by the Android system when the size of the widget changes. We need to handle this
     * ourselves to inflate the correct layout for the new size.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);

        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        Object[] sizes = {minWidth, minHeight, maxWidth, maxHeight};

        // The click intent built here carries the ids of every widget of this class.
        int[] allWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context, getClass()));

        // Update the RemoteViews for the new layout params
        RemoteViews views = getRemoteViews(context, minWidth, minHeight);
        // The new layout is pushed at once; addListenerToWidget then pushes it again with the
        // click handler set, since a freshly built RemoteViews has none.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        addListenerToWidget(context, appWidgetManager, appWidgetId, allWidgetIds, views);
    }

    /**
     * Get the correct RemoteViews layout to use depending on the size of the home screen widget.
     */
    private RemoteViews getRemoteViews(Context context, int minWidth, int minHeight) {
        // Only the width picks the layout; minHeight does not affect the result.
        int cellsForWidth = getCellsForSize(minWidth);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_instant_bc_1x1);
        // Widths up to 110 give one cell and the 1x1 layout; anything from 111 up gives two or
        // more cells and the 1x2 layout.
        if (cellsForWidth>1) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_instant_bc_1x2);
        }
        return views;
    }

    /**
     * Translate the given size to number of grid cells
     */
    private static int getCellsForSize(int size) {
        // Finds the smallest n of at least 2 with 70n - 30 not below size and returns n - 1.
        // Example: size 100 stops at n = 2 (110) and returns 1; size 111 passes 110, stops at n =
        // 3 (180) and returns 2. Zero or negative sizes return 1.
        int n = 2;
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }

    /**
     * True only for a non-null intent whose KEY_WIDGET_FUNCTION extra equals
     * VALUE_WIDGET_FUNCTION_INSTANT_BC, as a click intent from this widget carries; a missing
     * extra or any other value gives false.
     */
    public static boolean shouldStartAutoBroadcast(Intent intent) {
        boolean result = false;
        if(intent!=null){
            String widgetFunction = intent.getStringExtra(InstantBcWidgetProvider.KEY_WIDGET_FUNCTION);
            if(widgetFunction != null) {
                if (widgetFunction.equals(InstantBcWidgetProvider.VALUE_WIDGET_FUNCTION_INSTANT_BC)) {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Adds no behaviour; it is a second provider component, and getClass() in onUpdate keeps its
     * widget ids apart from the base provider's.
     */
    public static class InstantBcWidgetProviderLarge extends InstantBcWidgetProvider {

    }

}
