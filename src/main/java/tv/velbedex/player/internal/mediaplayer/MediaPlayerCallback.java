/*
 * Events a playback engine reports back to its owner. They cover lifecycle (initialized, ready,
 * completed), errors, buffering and its percentage, video size, progress and seeking. They also
 * cover subtitles and changes in available tracks, selections and formats.
 */
package tv.velbedex.player.internal.mediaplayer;

import javax.annotation.Nullable;

import quince.Optional;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

public interface MediaPlayerCallback
{
    void onInitialized();

    void onReadyToPlay();

    /**
     * Unlike every other callback here, this one returns a value to the engine.
     */
    boolean onError();

    void onPlaybackCompleted();

    void onBufferingStarted();

    void onBufferingFinished();

    void onBufferingUpdated(final int percent);

    void onVideoSizeChanged(final int width, final int height);

    /**
     * Duration is an Optional, so progress can be reported while the duration is still unknown.
     */
    void onProgressChanged(final long position, final Optional<Long> duration);

    void onSeekCompleted();

    void onSubtitleEvent(final SubtitleHolder subtitleHolder);

    void onTracksChanged(final MediaTrackGroupHolder mediaTracks);

    /**
     * A null selection is allowed for the given track type.
     */
    void onTrackSelected(final MediaTrack.TrackType trackType, @Nullable final MediaTrackSelection selection);

    void formatSelected(final MediaTrack.TrackType trackType, final MediaFormat format);
}
