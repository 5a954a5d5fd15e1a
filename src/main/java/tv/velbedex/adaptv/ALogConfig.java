package tv.velbedex.adaptv;

import tv.velbedex.adaptv.ALog.Loggabble;

/**
 * Log module configuration switches.
 * Set log level and log scope for the ALog module.
 * 
 * ADAPTV project
 */
public class ALogConfig {

	/**
	 * Log level enums.
	 */
	public static enum LogLevel {
		/**
		 * Declared from the most detailed level to the least, with None last.
		 */
		Verbose,
		Debug,
		Info,
		Warning,
		Error,
		None
	}
	
	/* Playback status. */
	public static final Loggabble LOG_PLAYBACK_STATE = new Loggabble(LogLevel.Error, "PLAYBACK_STATE > ");
	/**
	 * Every scope below starts at Error; the string is the label for that scope.
	 */
	public static final Loggabble LOG_STREAM_BUFFERING = new Loggabble(LogLevel.Error, "LOG_STREAM_BUFFERING > ");
	public static final Loggabble LOG_CALLBACKS = new Loggabble(LogLevel.Error, "LOG_CALLBACKS > ");
	
	/* Data (vast) */
	public static final Loggabble LOG_DATA = new Loggabble(LogLevel.Error, "LOG_DATA > ");
	
	/* AdaptvApp state */
	public static final Loggabble LOG_ADAPTV_STATE = new Loggabble(LogLevel.Error, "LOG_ADAPTV_STATE > ");

	/* MediaPlayer state */
	public static final Loggabble LOG_MEDIAPLAYER = new Loggabble(LogLevel.Error, "LOG_MEDIAPLAYER > ");
	
	/* Downloader states */
	public static final Loggabble LOG_DOWNLOADER = new Loggabble(LogLevel.Error, "LOG_DOWNLOADER > ");
	public static final Loggabble LOG_XML_DOWNLOADER = new Loggabble(LogLevel.Error, "LOG_XML_DOWNLOADER > ");
	public static final Loggabble LOG_VIDEO_DOWNLOADER = new Loggabble(LogLevel.Error, "LOG_VIDEO_DOWNLOADER > ");
	
	/**
	 * Used by findBestVideo in AdData to report the chosen video.
	 */
	public static final Loggabble LOG_VAST_PARSER = new Loggabble(LogLevel.Error, "LOG_VAST_PARSER > ");
	
	/* Developer options (not for production use) */
	public static final boolean DUMP_DOWNLOADER_NETWORK_DATA = false;
	
}
