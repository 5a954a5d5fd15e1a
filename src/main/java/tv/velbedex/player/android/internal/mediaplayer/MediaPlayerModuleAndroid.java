/*
 * Builds the ExoPlayer-based Android player for this module. The given stream statistics client is
 * wrapped in an ExoStreamStatHelper, which is both kept in the inherited statClient field and
 * handed to the player as its bandwidth listener, so stream stats and bandwidth samples reach the
 * same object.
 */
package tv.velbedex.player.android.internal.mediaplayer;

import android.content.Context;
import android.view.Surface;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

import java.util.concurrent.ScheduledExecutorService;

import quince.Preconditions;

import tv.velbedex.player.android.internal.mediaplayer.exo.AndroidExoPlayerThreadSafe;
import tv.velbedex.player.android.internal.mediaplayer.exo.ExoStreamStatHelper;
import tv.velbedex.player.internal.MediaPlayerModuleBase;
import tv.velbedex.player.internal.mediaplayer.IMediaPlayer;
import tv.velbedex.ums.StreamStatClient;

public class MediaPlayerModuleAndroid extends MediaPlayerModuleBase<Surface> {
	private final Context context;
	private final int uid;
	private final ScheduledExecutorService executor;

	public MediaPlayerModuleAndroid(Context _instance, int _uid, ScheduledExecutorService _executor) {
		super();
		context = _instance;
		uid = _uid;
		executor = _executor;
	}

	@Override
	public IMediaPlayer<Surface> createPlayer(StreamStatClient _statClient) {
		// createPlayer can succeed only once per module: the first call fills statClient, so any
		// later call fails this check before a second player is made.
		Preconditions.checkState(statClient == null);
		statClient = new ExoStreamStatHelper(_statClient);

		// The stats helper is passed in as the player's bandwidthMeterListener, so it must be
		// castable to BandwidthMeter.EventListener.
		return new AndroidExoPlayerThreadSafe(context, this, (BandwidthMeter.EventListener) statClient, executor);
	}
}
