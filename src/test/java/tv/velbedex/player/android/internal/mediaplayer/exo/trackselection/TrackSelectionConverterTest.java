/*
 * Checks TrackSelectionConverter, which turns ExoPlayer Format objects into the player API's
 * MediaFormat with a mime type, width and readable name, and TrackSelectionHelper before any
 * tracks have been mapped. Formats are built with Format.Builder, and the helper gets an empty
 * renderer array with a DefaultTrackSelector.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo.trackselection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;

@RunWith(RobolectricTestRunner.class)
public class TrackSelectionConverterTest {

    @Test
    public void exoFormatsGetTheirMimeTypeAndReadableNames() {
        final MediaFormat video = TrackSelectionConverter.exoFormatToMediaFormat(MediaTrack.TrackType.Video,
                new Format.Builder().setId("v1").setSampleMimeType("video/avc").setWidth(1280).setHeight(720)
                        .setFrameRate(30f).setAverageBitrate(2500000).build());
        final MediaFormat audio = TrackSelectionConverter.exoFormatToMediaFormat(MediaTrack.TrackType.Audio,
                new Format.Builder().setSampleMimeType("audio/mp4a-latm").setLanguage("en")
                        .setChannelCount(2).setSampleRate(48000).build());

        assertEquals("video/avc", video.mimeType);
        // The video name is the height, then p, then the frame rate as a float: 720 and 30f give
        // 720p30.0.
        assertEquals("720p30.0", video.name);
        assertEquals(1280, video.width);
        // The audio name joins the language, the channel count with ch and the sample rate with
        // Hz, separated by commas: en, 2 and 48000 give en, 2ch, 48000Hz.
        assertEquals("en, 2ch, 48000Hz", audio.name);
    }

    @Test
    public void noVideoFormatIsReportedBeforeTheTracksAreMapped() {
        // With no renderers and no selection made, the helper has no mapped tracks to read from.
        final TrackSelectionHelper helper = new TrackSelectionHelper(new Renderer[0],
                new DefaultTrackSelector(RuntimeEnvironment.getApplication()));

        // Asking for the video format before tracks are mapped returns null rather than failing.
        assertNull(helper.currentMediaFormatForTrackType(MediaTrack.TrackType.Video));
    }
}
