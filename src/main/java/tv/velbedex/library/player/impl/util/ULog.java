package tv.velbedex.library.player.impl.util;

import android.util.Log;

import java.util.Arrays;

/**
 * Tagged logging over android.util.Log. The message is a String.format pattern for the args; with
 * no args it is logged as it is. A Throwable as the last arg is not a format arg: its stack trace
 * is logged after the message.
 */
public final class ULog {

    private ULog() {}

    public static void v(String tag, String format, Object... args) {
        log(Log.VERBOSE, tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        log(Log.DEBUG, tag, format, args);
    }

    public static void i(String tag, String format, Object... args) {
        log(Log.INFO, tag, format, args);
    }

    public static void w(String tag, String format, Object... args) {
        log(Log.WARN, tag, format, args);
    }

    public static void e(String tag, String format, Object... args) {
        log(Log.ERROR, tag, format, args);
    }

    private static void log(int priority, String tag, String format, Object[] args) {
        Throwable throwable = null;
        if (args.length > 0 && args[args.length - 1] instanceof Throwable) {
            throwable = (Throwable) args[args.length - 1];
            args = Arrays.copyOf(args, args.length - 1);
        }
        String message = args.length > 0 ? String.format(format, args) : String.valueOf(format);
        if (throwable != null) {
            message = message + '\n' + Log.getStackTraceString(throwable);
        }
        Log.println(priority, tag, message);
    }
}
