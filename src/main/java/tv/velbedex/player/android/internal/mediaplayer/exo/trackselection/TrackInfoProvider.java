/*
 * Lets track-selection code read each renderer's track groups and the support level of a format,
 * addressed by renderer, group and format index.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo.trackselection;

import com.google.android.exoplayer2.source.TrackGroupArray;

interface TrackInfoProvider {
    int getTrackFormatSupport(int exoRendererIndex, int exoTrackGroupIndex, int exoFormatIndex);

    TrackGroupArray getTrackGroupsForRenderer(int exoRendererIndex);
}
