/*
 * Receives subtitle updates from the player: the current list of subtitle tracks, and the chosen
 * subtitle track.
 */
package tv.velbedex.subtitle;

import java.util.List;

import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

public interface SubtitleListener {

    void subtitleListChanged(List<MediaTrack> subtitleTracks);

    void subtitleTrackSelected(MediaTrackSelection subtitleTrackSelection);
}
