/*
 * Static helpers for Android UI work and text formatting: toasts from any thread, screen-on and
 * keyboard control, format escaping, bundle dumps, index wrapping, a storage check and sharing a
 * channel. Toasts from worker threads go through one Handler bound to the main looper. Both
 * shareChannel overloads map their channel to a ContentDescriptor and pass it to one private
 * method that opens the share chooser.
 */
package tv.velbedex.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import tv.velbedex.common.ShareTool;
import tv.velbedex.content.ContentDescriptor;
import tv.velbedex.content.ContentType;

/**
 * Small UI and formatting helpers shared by the screens.
 */
public final class Utils {

    /**
     * Bound to the main looper when the class loads, so code on any thread can post work to the
     * main thread through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Utils() {
    }

    public static void displayToast(Context context, int resId) {
        displayToast(context, context.getText(resId), Toast.LENGTH_SHORT);
    }

    public static void displayToast(Context context, int resId, int duration) {
        displayToast(context, context.getText(resId), duration);
    }

    public static void displayToast(Context context, CharSequence text) {
        displayToast(context, text, Toast.LENGTH_SHORT);
    }

    /**
     * Callers on worker threads get the toast posted to the main thread, where Toast must be made.
     */
    public static void displayToast(final Context context, final CharSequence text, final int duration) {
        // Comparing loopers tells whether the caller is on the main thread; a worker thread may
        // have no looper at all, and then myLooper is null and the post branch runs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, text, duration).show();
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, text, duration).show();
                }
            });
        }
    }

    public static void keepScreenOn(Window window) {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void releaseScreenOn(Window window) {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Flags 0 passes none of the hide options; the token is that of the window the view is
        // attached to.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Doubles every '%', so the text shows as is where it is used as a format string (preference
     * summaries). Null stays null.
     */
    public static String escapeFormatString(CharSequence text) {
        // Example: "50% off" becomes "50%% off", which String.format prints back as "50% off".
        return text == null ? null : text.toString().replace("%", "%%");
    }

    /**
     * For log output: the bundle's keys and values, or "null".
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("Bundle{");
        // first puts ", " only between entries, e.g. keys a and b give "Bundle{a=1, b=2}"; an
        // empty bundle gives "Bundle{}".
        boolean first = true;
        for (String key : bundle.keySet()) {
            if (!first) {
                sb.append(", ");
            }
            first = false;
            sb.append(key).append('=').append(bundle.get(key));
        }
        return sb.append('}').toString();
    }

    /**
     * Null-safe trim.
     */
    public static String trim(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * Maps any index, also a negative one, into 0..size-1 by wrapping around.
     */
    public static int normalizeIndex(int index, int size) {
        // Java's % keeps the sign of the dividend, so size is added before a second modulo.
        // Example: index -1 with size 5 gives -1, then 4, then 4; index 7 gives 2. A size of 0
        // throws ArithmeticException.
        return ((index % size) + size) % size;
    }

    public static boolean sdCardPresent() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Opens the share chooser with the channel's link. An upcoming event is shared as the live
     * channel it will be broadcast on.
     */
    public static void shareChannel(Context context, tv.velbedex.channel.Channel channel) {
        final ContentDescriptor content;
        // Recorded items are shared by their own id; any type other than RECORDED or UPCOMING
        // falls to the live default.
        switch (channel.type) {
            case RECORDED:
                content = new ContentDescriptor(ContentType.RECORDED, channel.id);
                break;
            case UPCOMING:
                content = new ContentDescriptor(ContentType.LIVE, channel.channelId);
                break;
            default:
                content = new ContentDescriptor(ContentType.LIVE, channel.id);
                break;
        }
        share(context, content);
    }

    public static void shareChannel(Context context, tv.velbedex.library.player.data.Channel channel) {
        final ContentDescriptor content;
        // Same mapping as the other overload, read through the getters of the player data Channel.
        switch (channel.getType()) {
            case RECORDED:
                content = new ContentDescriptor(ContentType.RECORDED, channel.getId());
                break;
            case UPCOMING:
                content = new ContentDescriptor(ContentType.LIVE, channel.getChannelId());
                break;
            default:
                content = new ContentDescriptor(ContentType.LIVE, channel.getId());
                break;
        }
        share(context, content);
    }

    private static void share(Context context, ContentDescriptor content) {
        Intent shareIntent = ShareTool.createShareIntent(context.getResources(), content);
        // A null title leaves the chooser's heading to the system.
        context.startActivity(Intent.createChooser(shareIntent, null));
    }
}
