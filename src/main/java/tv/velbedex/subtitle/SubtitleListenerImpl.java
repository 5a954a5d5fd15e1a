/*
 * Keeps the player's usable subtitle tracks and drives the toolbar's CC button.
 * subtitleListChanged keeps only tracks that have media formats, and shows the button when any
 * remain or hides it otherwise. It also re-applies the remembered track through the
 * SubtitleTrackSelector when that track appears in the new list. The remembered track comes from
 * setSelectedTrack or from the first non-null selection report.
 */
package tv.velbedex.subtitle;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.LoggerFactory;

import tv.velbedex.header.PlayerToolbarController;
import tv.velbedex.objects.playerfragment.PlayerController;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

public class SubtitleListenerImpl implements SubtitleListener {

    private static final org.slf4j.Logger logger = LoggerFactory.getLogger(SubtitleListenerImpl.class);

    private final PlayerToolbarController toolbarController;
    private final PlayerController.SubtitleTrackSelector subtitleTrackSelector;

    public List<MediaTrack> trackList = null;
    public MediaTrack selectedTrack;

    public SubtitleListenerImpl(PlayerToolbarController toolbarController, PlayerController.SubtitleTrackSelector subtitleTrackSelector) {
        this.toolbarController = toolbarController;
        this.subtitleTrackSelector = subtitleTrackSelector;
    }

    @Override
    public void subtitleListChanged(List<MediaTrack> subtitleTracks) {
        // Builds a new list on every call, so no track from an earlier list remains. A null or
        // empty input leaves the list empty and hides the button.
        trackList = new ArrayList<>();

        if (subtitleTracks != null && subtitleTracks.size() != 0) {
            for (MediaTrack mediaTrack : subtitleTracks) {
                if (mediaTrack.mediaFormats.size() > 0) {
                    trackList.add(mediaTrack);
                    if ((selectedTrack != null) && (selectedTrack.equals(mediaTrack))) {
                        subtitleTrackSelector.setSubtitleTrack(selectedTrack);
                    }
                }
            }

            if (trackList.size() > 0) {
                toolbarController.showCCButton();
            } else {
                toolbarController.hideCCButton();
            }
        } else {
            toolbarController.hideCCButton();
        }
    }

    @Override
    public void subtitleTrackSelected(MediaTrackSelection subtitleTrackSelection) {
        // Records only the first reported selection and ignores later reports while a track is
        // remembered; only setSelectedTrack can replace it.
        if (subtitleTrackSelection != null && selectedTrack == null) {
            selectedTrack = subtitleTrackSelection.trackGroup;
        }
    }

    public void setSelectedTrack(MediaTrack track) {
        selectedTrack = track;
    }
}
