package tv.velbedex.adaptv;

import android.util.Log;

import tv.velbedex.adaptv.ALogConfig.LogLevel;

/**
 * Scoped logging of the ADAPTV module. Each scope (a Loggabble from ALogConfig) has its own lowest
 * level; messages below it are dropped. A message with arguments is formatted with String.format.
 */
public class ALog {

	private static final String TAG = "ADAPTV";

	/**
	 * A log scope: its lowest printed level and the label put before each of its messages.
	 */
	public static class Loggabble {
		final LogLevel level;
		final String label;

		public Loggabble(LogLevel level, String label) {
			this.level = level;
			this.label = label;
		}
	}

	public static void v(Loggabble scope, String msg, Object... args) {
		log(LogLevel.Verbose, scope, msg, args, null);
	}

	public static void d(Loggabble scope, String msg, Object... args) {
		log(LogLevel.Debug, scope, msg, args, null);
	}

	public static void i(Loggabble scope, String msg, Object... args) {
		log(LogLevel.Info, scope, msg, args, null);
	}

	public static void w(Loggabble scope, String msg, Object... args) {
		log(LogLevel.Warning, scope, msg, args, null);
	}

	public static void e(Loggabble scope, String msg, Object... args) {
		log(LogLevel.Error, scope, msg, args, null);
	}

	public static void e(Loggabble scope, String msg, Throwable t) {
		log(LogLevel.Error, scope, msg, new Object[0], t);
	}

	private static void log(LogLevel level, Loggabble scope, String msg, Object[] args, Throwable t) {
		// LogLevel is declared from the most detailed level to None, so a scope at None prints nothing.
		if (level.ordinal() < scope.level.ordinal()) return;

		String text = scope.label + (args.length > 0 ? String.format(msg, args) : msg);
		switch (level) {
		case Verbose:
			Log.v(TAG, text, t);
			break;
		case Debug:
			Log.d(TAG, text, t);
			break;
		case Info:
			Log.i(TAG, text, t);
			break;
		case Warning:
			Log.w(TAG, text, t);
			break;
		default:
			Log.e(TAG, text, t);
			break;
		}
	}
}
