/*
 * Feeds ExoPlayer bandwidth samples into the stream statistics helper it extends.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.player.internal.MediaPlayerModuleBase;
import tv.velbedex.ums.StreamStatClient;

public class ExoStreamStatHelper extends MediaPlayerModuleBase.StreamStatHelper implements BandwidthMeter.EventListener {

    private static final Logger logger = LoggerFactory.getLogger(ExoStreamStatHelper.class);

    public ExoStreamStatHelper(StreamStatClient ssc) {
        super(ssc);
    }

    @Override
    public void onBandwidthSample(int elapsedMs, long bytes, long bitrate) {
        // Arguments go as (bytes, elapsedMs), the reverse of the callback's order; bitrate is not
        // forwarded.
        bandwidthReport(bytes, elapsedMs);
        Object[] args = {bytes, elapsedMs, bitrate};
    }
}
