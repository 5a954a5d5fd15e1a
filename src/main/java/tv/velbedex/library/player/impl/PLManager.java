/*
 * Connects a native playback engine (PLNative) to an Android view hierarchy, an AudioTrack and a
 * set of listener callbacks. The constructor loads the native library, and createPlayer hands this
 * object to PLNative together with the user, session and channel settings; startStreaming and
 * stopStreaming then run a streaming session. The public on… methods record a playback State and
 * relay events to whichever listeners are registered. Setters for late listeners replay the cached
 * state, channel or module info. The rendering surface and its last geometry are static, so every
 * instance shares them.
 */
package tv.velbedex.library.player.impl;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.ConditionVariable;
import android.os.CountDownTimer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.base.MoreObjects;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.DecoderStatus;
import tv.velbedex.library.player.IPlayerListener;
import tv.velbedex.library.player.data.Channel;
import tv.velbedex.library.player.data.LiveChannel;
import tv.velbedex.library.player.data.PlaybackError;
import tv.velbedex.library.player.data.RecordedChannel;
import tv.velbedex.library.player.data.UMSRejectReason;
import tv.velbedex.library.player.impl.rtmp.AmfObject;

/**
 * Acts as the SurfaceHolder callback for the PLView it creates, so surface creation and
 * destruction switch native surface readiness and 3D mode.
 */
public final class PLManager implements SurfaceHolder.Callback {
	/*
	 * Playback states
	 */
	private enum State {
		Stopped,
		Playing,
		Buffering,
		Paused
	}

	/** Debug mode. set to false for production */
	static final boolean PLDEBUG = false;
	/** Debug logger */
	private static final Logger logger = LoggerFactory.getLogger(PLManager.class);

	protected static final int DEFAULT_WIDTH = 320;
	protected static final int DEFAULT_HEIGHT = 200;

	static PLView surface;

	static boolean showWatermark = true;

	static int lastWidth = DEFAULT_WIDTH;
	static int lastHeight = DEFAULT_HEIGHT;

	private AmfObject umsModuleInfo;
	private UMSModuleInfoListener umsModuleInfoListener = UMSModuleInfoListener.noopListener;
	IPlayerListener playerListener;
	private IChatListener chatListener;
	private IChannelListener channelListener;

	ConditionVariable surfaceGate = new ConditionVariable();
	boolean isZoomed = false;

	final Context context;
	private final String userId;
	private final String sessionId;
	private long channelId;
	private final boolean displaySupports3D;
	private boolean allow3DView;
	private boolean channelIs3d;
	private Channel.ChannelType channelType;
	private Channel channel;
	/**
	 * Starts as Playing, so a player listener registered before any event immediately receives
	 * onResumePlayback.
	 */
	State state = State.Playing;
	private final FrameStatistics videoFrameStatistics = new FrameStatistics();
	private final FrameStatistics audioFrameStatistics = new FrameStatistics();
	/**
	 * The last reported health values; onFrameStatistics compares against them so listeners hear
	 * only about changes.
	 */
	DecoderStatus prevVideoHealth = DecoderStatus.Ok;
	DecoderStatus prevAudioHealth = DecoderStatus.Ok;
	private String channelPassword = null;
	private LogoHandler logoHandler;

	private AudioTrack mAudioTrack;

	ViewGroup mLayout;

	/**
	 * The frame drop timer is built here but only counts down between startStreaming and
	 * stopStreaming.
	 */
	public PLManager(Context ctx, String userId, String sessionId,
			String channelPassword, LogoHandlerListener logoHandlerListener) {
		context = ctx;
		this.userId = userId;
		this.sessionId = sessionId;
		this.displaySupports3D = PLView.is3DSupported();
		this.channelPassword = channelPassword;
		frameDropTimer = new FrameDropTimer(FRAME_DROP_CHECK_LENGTH_MILLIS,
				FRAME_DROP_CHECK_FREQUENCY_MILLIS);

		{
			PLNative.initPlayerLibrary(ctx);
		}
		logoHandler = new LogoHandler(ctx, logoHandlerListener);
	}

	public void setRootLayout(ViewGroup vg) {
		this.mLayout = vg;
	}

	public void setLogoLayout(ViewGroup vgImage) {
		logoHandler.start(vgImage);
	}

	public synchronized void setChatListener(IChatListener chatListener) {
		this.chatListener = chatListener;
	}

	public synchronized void setPlayerListener(IPlayerListener playerListener) {
		this.playerListener = playerListener;

		// Send the player's current state to the new listener
		switch (state) {
		case Stopped:
			onVideoEnded();
			break;
		case Playing:
			onResumePlayback();
			break;
		case Buffering:
			onBufferUnderrun();
			break;
		default:
			break;
		}
	}

	public synchronized void setChannelListener(IChannelListener channelListener) {
		this.channelListener = channelListener;
		// Send initial channel data if we already have them
		if (channelListener != null && channel != null)
			channelListener.onChannelInfo(channel);
	}

	public synchronized void setUMSModuleInfoListener(
			UMSModuleInfoListener umsModuleInfoListener) {
		// A null listener is replaced by the no-op one, so onUMSModuleInfo never needs a null
		// check.
		this.umsModuleInfoListener = MoreObjects.firstNonNull(
				umsModuleInfoListener, UMSModuleInfoListener.noopListener);
		// Replays cached module info, so a listener set after the info arrived still gets it; the
		// logo handler receives it again too.
		if (umsModuleInfo != null) {
			this.umsModuleInfoListener.onUMSModuleInfo(umsModuleInfo);
			logoHandler.onUMSModuleInfo(umsModuleInfo);
		}
	}

	/**
	 * Reapplies the current 3D preference, because a new channel may differ in being stereo.
	 */
	private final void setChannel(Channel channel) {
		this.channel = channel;
		channelIs3d = channel.is3D();
		set3DView(allow3DView);
	}

	public final boolean allow3DView(boolean allow) {
		allow3DView = allow;
		return set3DView(allow3DView);
	}

	/**
	 * Overrides the channel's own 3D flag until the next setChannel call resets it from channel
	 * info.
	 */
	public final boolean force3DView(boolean set) {
		allow3DView = set;
		channelIs3d = set;
		return set3DView(allow3DView);
	}

	private final boolean set3DView(final boolean allow) {
		// Example: a 3D channel with viewing allowed on a display without 3D support gives show3D
		// false, so native 3D-to-2D conversion is turned on.
		final boolean show3D = allow && channelIs3d && displaySupports3D;
		// Without a surface nothing reaches the native side, but the caller still gets the
		// computed answer.
		if (surface != null) {
			PLNative.set3Dto2Dconversion(channelIs3d && !show3D);
			surface.switch3DMode(show3D);
		}
		return show3D;
	}

	/**
	 * Flushing resets to the 320x200 defaults. Otherwise the last known geometry is reused, so a
	 * recreated surface keeps the video size.
	 */
	public void createSurface(boolean flushBuffer) {
		if (flushBuffer) {
			setMovieGeometry(DEFAULT_WIDTH, DEFAULT_HEIGHT, true);
		} else {
			setMovieGeometry(lastWidth, lastHeight, false);
		}
	}

	void setMovieGeometry(final int width, final int height) {
		setMovieGeometry(width, height, false);
	}

	void setMovieGeometry(final int width, final int height,
			final boolean flushBuffer) {
		// View changes must run on the UI thread, so the rebuild is posted to the layout. The lock
		// on this object keeps it from interleaving with listener setters.
		mLayout.post(new Runnable() {

			@Override
			public void run() {
				synchronized (PLManager.this) {
					// With no player listener the whole rebuild is skipped, and lastWidth and
					// lastHeight stay unchanged.
					if (playerListener != null) {
						mLayout.removeAllViews();
						// The old view stops reporting to this object and frees its bitmap before
						// a new one replaces it.
						if (surface != null) {
							surface.setSurfaceListener(null);
							surface.recycleBitmap();
						}

						lastWidth = width;
						lastHeight = height;

						int[] real_width_height = calculateDimensions(mLayout,
								lastWidth, lastHeight, isZoomed);

						// The new view gets the source size for its frame buffer and the scaled
						// size for display, plus the gate that waitForSurface blocks on.
						surface = new PLView(context, width,
								height, real_width_height[0],
								real_width_height[1], flushBuffer,
								surfaceGate, PLManager.this);
						surface.showWatermark(showWatermark);
						mLayout.addView(surface, real_width_height[0],
								real_width_height[1]);

						playerListener.setMovieGeometry(width, height, surface);
						logoHandler.setScreenHeight(real_width_height[1]);
					}
				}
			}
		});
	}

	/**
	 * Scales width and height by one factor so the aspect ratio is kept. Before layout the
	 * container measures 0, which gives a 0x0 result.
	 */
	static int[] calculateDimensions(ViewGroup layout, int width, int height,
			boolean badZoom) {
		int containter_width = layout.getWidth();
		int containter_height = layout.getHeight();

		float scaleX = (float) containter_width / width;
		float scaleY = (float) containter_height / height;

		// Fit the smaller scale unless zoomed, then fill with the larger one
		float scalePerc = scaleX;
		// Since > binds tighter than ^, zoom inverts the choice. Example: a 1280x720 container
		// with 320x200 video gives scaleX 4 and scaleY 3.6, so unzoomed it is 1152x720 and zoomed
		// it is 1280x800, which overflows vertically.
		if (scaleX > scaleY ^ badZoom)
			scalePerc = scaleY;

		int scaled_width = (int) (width * scalePerc);
		int scaled_height = (int) (height * scalePerc);

		return new int[] { scaled_width, scaled_height };
	}

	public void setZoomState(boolean mode) {
		this.isZoomed = mode;
		updateSurfaceSize();
	}

	public void updateSurfaceSize() {
		// Rebuilds only after a surface exists, so zooming before playback just stores the flag.
		if (surface != null && lastWidth > 0 && lastHeight > 0) {
			setMovieGeometry(lastWidth, lastHeight, false);
		}
	}

	public boolean getZoomState() {
		return isZoomed;
	}

	public static void showWaterMark(boolean b) {
		PLManager.showWatermark = b;
	}

	public void chatData(boolean irc, boolean twitter, boolean socialStream,
			String ircServer, String ircRoom, String twitterPrefix,
			String twitterSuffix) {
		logger.debug(
				"ChatData: irc:{}, twitter:{}, socialStream:{}, ircServer:{}, ircRoom:{}, twitterPrefix:{}, twitterSuffix:{}",
				irc, twitter, socialStream, ircServer, ircRoom, twitterPrefix,
				twitterSuffix);
		// Dropped silently when no chat listener is set; this is not synchronized with
		// setChatListener.
		if (chatListener != null)
			chatListener.chatData(irc, twitter, socialStream, ircServer,
					ircRoom, twitterPrefix, twitterSuffix);
	}

	public void onChannelInfo(AmfObject amf) {
		// setChannelType must run first; switching on a null enum throws NullPointerException.
		switch (channelType) {
		case LIVE:
			Channel chan = channel = PLManager.extractLiveChannel(channelId,
					amf);
			setChannel(chan);
			if (channelListener != null)
				channelListener.onChannelInfo(chan);
			return;

		case RECORDED:

			Channel rchan = channel = PLManager.extractRecordedChannel(
					channelId, amf);
			setChannel(rchan);
			if (channelListener != null)
				channelListener.onChannelInfo(rchan);
			return;

		default:
			throw new IllegalStateException("Unknown channel type: "
					+ channelType);
		}
	}

	/**
	 * Cached so listeners registered later can be replayed the same data.
	 */
	public void onUMSModuleInfo(AmfObject amf) {
		umsModuleInfo = amf;
		umsModuleInfoListener.onUMSModuleInfo(amf);
		logoHandler.onUMSModuleInfo(amf);
	}

	/**
	 * Unlike resume and end, this notifies on the caller's thread without taking the lock.
	 */
	public void onBufferUnderrun() {
		state = State.Buffering;
		if (playerListener != null)
			playerListener.onBufferUnderrun();
	}

	public void onResumePlayback() {
		state = State.Playing;
		// Delivered on a separate thread that takes this object's lock, so the callback waits for
		// any synchronized setter in progress.
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (PLManager.this) {
					if (playerListener != null)
						playerListener.onResumePlayback();
				}
			}
		}, "velbedex_on_resume_playback").start();
	}

	public void onVideoEnded() {
		state = State.Stopped;
		new Thread(new Runnable() {
			@Override
			public void run() {
				synchronized (PLManager.this) {
					if (playerListener != null)
						playerListener.onVideoEnded();
				}
			}
		}, "velbedex_on_video_ended").start();
	}

	public void onPlaybackError(final int e) {
		// The int is treated as an ordinal; a value outside the enum range throws
		// ArrayIndexOutOfBoundsException.
		onPlaybackError(PlaybackError.values()[e]);
	}

	public synchronized void onPlaybackError(final PlaybackError e) {
		logger.debug("playback error: {}", e);
		if (playerListener != null)
			playerListener.onPlaybackError(e);
		// Stopping runs on its own thread, so the caller and the listener callback are not held up
		// by native shutdown.
		new Thread("playback error stopper") {
			@Override
			public void run() {
				stopStreaming();
				stopPlayer();
			};
		}.start();
	}

	public void onUMSReject(final int reason) {
		onUMSReject(UMSRejectReason.values()[reason]);
	}

	public void onUMSReject(final UMSRejectReason reason) {
		logger.debug("ums reject: {}", reason);
		if (playerListener != null) {
			playerListener.onUMSReject(reason);
		}
	}

	public void bufferingProgress(final int progress) {
		state = State.Buffering;
		if (playerListener != null)
			playerListener.bufferingProgress(progress);
	}

	/**
	 * The latest ratio from onFrameStatistics, read by the frame drop timer. This class only ever
	 * sets highFrameDrop to true, so high drop is reported once.
	 */
	int frameDropRatio;
	boolean highFrameDrop;

	public void onFrameStatistics(final int frameDropRatio,
			final int videoFrameCount, final int videoCorruptCount,
			final int audioFrameCount, final int audioCorruptCount) {
		logger.trace(
				"Frame statistics: frameDropRatio: {}, video: {}/{} audio: {}/{}",
				frameDropRatio, videoFrameCount, videoCorruptCount,
				audioFrameCount, audioCorruptCount);

		this.frameDropRatio = frameDropRatio;
		// Each FrameStatistics object turns frame and corrupt counts into a DecoderStatus.
		final DecoderStatus audioHealth = audioFrameStatistics.update(
				audioFrameCount, audioCorruptCount);
		final DecoderStatus videoHealth = videoFrameStatistics.update(
				videoFrameCount, videoCorruptCount);

		// Fires only when audio or video health differs from the previous call; a change in
		// highFrameDrop alone is reported by the timer instead.
		if (playerListener != null
				&& (prevAudioHealth != audioHealth || prevVideoHealth != videoHealth)) {
			playerListener.onDecoderStatus(highFrameDrop, audioHealth,
					videoHealth);
		}
		prevAudioHealth = audioHealth;
		prevVideoHealth = videoHealth;
	}

	/**
	 * The countdown lasts one minute and ticks every ten seconds, so the drop check runs about six
	 * times after each startStreaming and then stops.
	 */
	private static final int FRAME_DROP_CHECK_LENGTH_MILLIS = 60000; // one
																		// minute
	private static final int FRAME_DROP_CHECK_FREQUENCY_MILLIS = 10000; // 10
																			// second
	private final static int MIN_DROPPED_FRAME_PERCENT_TO_REPORT = 10;
	private final CountDownTimer frameDropTimer;

	final class FrameDropTimer extends CountDownTimer {
		FrameDropTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long l) {
			checkFrameDrop();
		}

		@Override
		public void onFinish() {
			checkFrameDrop();
		}

		private void checkFrameDrop() {
			// Only while Playing, and strictly above 10 percent: a ratio of 11 is reported, but 10
			// is not.
			if (state == State.Playing
					&& frameDropRatio > MIN_DROPPED_FRAME_PERCENT_TO_REPORT
					&& !highFrameDrop) {
				highFrameDrop = true;
				if (playerListener != null)
					playerListener.onDecoderStatus(highFrameDrop,
							prevAudioHealth, prevVideoHealth);
			}
		}
	}

	public void onViewerCountChanged(final boolean online, final int viewers) {
		if (playerListener != null) {
			playerListener.onViewerCountChanged(online, viewers);
		}
	}

	public void onAgeLockChanged(int status) {
		logger.debug("onAgeLockChanged: {}", status);
		if (playerListener != null)
			playerListener.onAgeLockChanged(status);
	}

	public void timeCounterChanged(int current, int duration) {
		if (playerListener != null) {
			playerListener.timeCounterChanged(current, duration);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// /////////////////////////////////////////////////////////////////////////////////////
	// Audio
	// ////////////////////////////////////////////////////////////////////////////////////////
	// ////////////////////////////////////////////////////////////////////////
	public boolean initAudio(int sampleRate, int bytesPerSample,
			int audioChannels) {

		// Any channel count other than 1 is played as stereo.
		final int audioChannelConfig = (audioChannels == 1) ? AudioFormat.CHANNEL_OUT_MONO
				: AudioFormat.CHANNEL_OUT_STEREO;
		int audio_format;

		// The error is only logged; the next line falls back to 8-bit PCM for any size other than
		// 2.
		if (bytesPerSample != 1 && bytesPerSample != 2) {
			logger.error(
					"Unexpected audio format: bytes per sample: {}. Using 8 bit PCM",
					bytesPerSample);

		}
		audio_format = (bytesPerSample == 2) ? AudioFormat.ENCODING_PCM_16BIT
				: AudioFormat.ENCODING_PCM_8BIT;

		// Invalid parameters make getMinBufferSize return a negative error code, and the
		// constructor then rejects it with the IllegalArgumentException caught below.
		final int bufsize = AudioTrack.getMinBufferSize(sampleRate,
				audioChannelConfig, audio_format);
		try {
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					audioChannelConfig, audio_format, bufsize,
					AudioTrack.MODE_STREAM);
		} catch (IllegalArgumentException e) {
			logger.error("Could not create AudioTrack!", e);
			return false;
		}
		// A track that failed to initialize is released right away, so the caller must not start
		// or write to it after false.
		if (mAudioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
			mAudioTrack.release();
			return false;
		}
		return true;

	}

	/**
	 * Requires a prior initAudio that returned true; otherwise mAudioTrack is null or released.
	 */
	public void startAudio() {
		mAudioTrack.play();
	}

	/**
	 * Pausing and then flushing discards queued data. After release, initAudio must run again before
	 * startAudio or playAudio.
	 */
	public void stopAudio() {
		mAudioTrack.pause();
		mAudioTrack.flush();
		mAudioTrack.stop();
		mAudioTrack.release();
	}

	public int playAudio(byte[] data, int offset, int size) {
		// Returns the number of bytes written, or a negative AudioTrack error code.
		return mAudioTrack.write(data, offset, size);
	}

	public void setBufferCapacity(int capacity) {
		try {
			// The direct buffer is stored statically in PLView and shared with native code through
			// setTargetPointer.
			PLView.buffer = ByteBuffer.allocateDirect(capacity);
		} catch (OutOfMemoryError e) {
			// One garbage collection and retry before giving up.
			System.gc();
			try {
				PLView.buffer = ByteBuffer.allocateDirect(capacity);
			} catch (OutOfMemoryError ee) {
				// On a second failure the surface is marked not ready, and stopping plus the error
				// report run on a separate thread. The return skips handing a buffer to native
				// code.
				PLNative.setSurfaceReady(false);
				new Thread("Player-OOM-stopper") {
					@Override
					public void run() {
						stopStreaming();
						stopPlayer();
						onPlaybackError(PlaybackError.OutOfMemory);
					}
				}.start();
				return;
			}
		}
		PLNative.setTargetPointer(PLView.buffer);

	}

	public void copyToSurface() {
		// Frames are copied only while the view is visible; surface must already exist.
		if (surface.getVisibility() == View.VISIBLE) {
			surface.copyToSurface();
		}
	}

	public boolean waitForSurface(long milliseconds) {
		// ConditionVariable.block returns true if the gate opened within the timeout, false if it
		// timed out.
		return surfaceGate.block(milliseconds);
	}

	public synchronized void pauseVideo() {
		// Toggles between Paused and Playing; any other state becomes Paused. The native call is
		// made either way, so it acts as a toggle too.
		state = (state == State.Paused) ? State.Playing : State.Paused;
		PLNative.pauseVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Reapplies 3D mode to the new surface before native rendering is told it may draw.
		set3DView(allow3DView);
		PLNative.setSurfaceReady(true);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Native rendering is stopped first, then 3D mode is switched off.
		PLNative.setSurfaceReady(false);
		set3DView(false);
	}

	public void destroyView() {
		// Clearing the player listener still replays the state switch, but every callback path
		// checks for null. The channel and module info listeners are kept.
		setPlayerListener(null);
		setChatListener(null);
		PLNative.setSurfaceReady(false);
		logoHandler.stop();
	}

	public void setChannelType(Channel.ChannelType channelType) {
		this.channelType = channelType;
		logoHandler.setChannelType(channelType);
	}

	public void setChannelId(long id) {
		channelId = id;
	}

	/**
	 * Fields missing from the AMF data fall back to 0 or an empty string. The channel is marked 3D
	 * only when dimensionFormat is exactly "stereo3d".
	 */
	final static RecordedChannel extractRecordedChannel(long videoId,
			AmfObject chan) {
		AmfObject ocha = chan.chainExtract("channelId");
		AmfObject ometa;
		AmfObject otitle = null;
		AmfObject ouserName = null;
		AmfObject othumb;
		AmfObject odf;
		AmfObject ovd;

		long channelId = ocha == null ? 0 : ocha.longValue();

		ometa = chan.chainExtract("moduleConfig");
		if (ometa != null) {
			ometa = ometa.chainExtract("meta");
			if (ometa != null) {
				otitle = ometa.chainExtract("title");
				ouserName = ometa.chainExtract("userName");
			}
		}
		odf = chan.chainExtract("dimensionFormat");
		String df = odf == null ? null : odf.stringValue();
		boolean is3d = df != null && df.equals("stereo3d");

		othumb = chan.chainExtract("thumbnailUrl");
		ovd = chan.chainExtract("videoDate");
		// videoDate is read as an int, with 0 when it is absent.
		int vd = ovd == null ? 0 : ovd.intValue();

		return new RecordedChannel(channelId, null, videoId,
				otitle == null ? "" : otitle.stringValue(),
				ouserName == null ? "" : ouserName.stringValue(),
				othumb == null ? "" : othumb.stringValue(), false, false, is3d,
				0, "", vd);
	}

	private static int parseInt(AmfObject amfObject) {
		// Reads the value as a string; a missing object gives 0.
		return amfObject == null ? 0 : parseInt(amfObject.stringValue());
	}

	private static int parseInt(String string) {
		int result;
		try {
			// Non-numeric or null text throws NumberFormatException, which becomes 0.
			result = Integer.parseInt(string);
		} catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	final static LiveChannel extractLiveChannel(long id, AmfObject chan) {
		AmfObject ometa;
		AmfObject ostitle = null;
		AmfObject ootitle = null;
		AmfObject ouserName = null;
		AmfObject oost;
		final AmfObject oof;
		AmfObject odf;
		AmfObject osa = null;

		ometa = chan.chainExtract("moduleConfig");
		if (ometa != null) {
			ometa = ometa.chainExtract("meta");
			if (ometa != null) {
				ostitle = ometa.chainExtract("tagline");
				ootitle = ometa.chainExtract("title");
				ouserName = ometa.chainExtract("userName");
			}
		}
		oof = chan.chainExtract("isFeaturedOnVelbedex");
		oost = chan.chainExtract("status");
		// A missing status is treated as offline; otherwise only the exact text "offline" means
		// offline.
		boolean offline = oost == null ? true : oost.stringValue().equals(
				"offline");
		odf = chan.chainExtract("dimensionFormat");
		String df = odf == null ? null : odf.stringValue();
		boolean is3d = df != null && df.equals("stereo3d");

		osa = chan.chainExtract("startedAt");

		final AmfObject ochatEnabled = chan.chainExtract("chatEnabled");
		final AmfObject osocialStream = chan
				.chainExtract("socialStreamEnabled");

		// Flags whose AMF field is missing default to false, and viewer and follower counts
		// default to 0 when absent or unparsable.
		return new LiveChannel(id, ootitle == null ? "" : ootitle.stringValue(),
				ostitle == null ? "" : ostitle.stringValue(),
				ouserName == null ? "" : ouserName.stringValue(), "",
				oof != null && oof.boolValue, false, is3d,
				parseInt(chan.chainExtract("viewerNumber")),
				parseInt(chan.chainExtract("followerNumber")), "",
				osa == null ? "" : osa.stringValue(), offline,
				ochatEnabled != null && ochatEnabled.boolValue,
				osocialStream != null && osocialStream.boolValue,
				PLListManager.parseVideoCodecInfo(chan
						.chainExtract("videoCodec")));
	}

	static boolean playerCreated() {
		return PLNative.playerCreated();
	}

	void createPlayer(long waitForSurfaceTimeout,
			boolean forceSoftwareAudioDecode, boolean forceSoftwareVideoDecode,
			int networkType, final InvitationType invitationType) {
		// Passes this object to the native player together with the session, channel and decode
		// settings; channelType and channelId should be set beforehand.
		PLNative.createPlayer(userId, sessionId, channelType, channelId,
				channelPassword, this, waitForSurfaceTimeout,
				forceSoftwareAudioDecode, forceSoftwareVideoDecode,
				networkType, invitationType);
	}

	void startStreaming() {
		PLNative.startStreaming();
		// Restarts the one-minute frame drop check for each new stream.
		frameDropTimer.start();
	}

	void stopStreaming() {
		// The timer is cancelled first, so no drop check runs while native streaming shuts down.
		frameDropTimer.cancel();
		PLNative.stopStreaming();
	}

	public void stopPlayer() {
		PLNative.stopPlayer();
	}

	/**
	 * Static, so it acts on the native library as a whole, not on one manager.
	 */
	public static void release() {
		PLNative.release();
	}

	/**
	 * The position is given as a percentage of the stream.
	 */
	public static void seekTo(int percent) {
		PLNative.seekTo(percent);
	}

	static void switchStreamToLowerQuality() {
		PLNative.switchStreamToLowerQuality();
	}

	static void switchStreamToHigherQuality() {
		PLNative.switchStreamToHigherQuality();
	}

	static void disableAndSwitchStream() {
		PLNative.disableAndSwitchStream();
	}

}
