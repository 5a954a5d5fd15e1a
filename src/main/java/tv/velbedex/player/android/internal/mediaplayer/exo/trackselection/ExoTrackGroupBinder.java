/*
 * Links each MediaTrack to an ExoPlayer TrackGroup and that group's index using three parallel
 * lists, so lookups can run in either direction. Entry i in one list belongs with entry i in the
 * others; bindTrackGroup appends to all three together and clear empties all three, which keeps
 * their lengths equal. Lookups scan linearly and return the first match, so if a track is bound
 * twice the earlier binding wins.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo.trackselection;

import com.google.android.exoplayer2.source.TrackGroup;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import quince.Verify;

import tv.velbedex.player.api.trackselection.MediaTrack;

public class ExoTrackGroupBinder {
    private final List<MediaTrack> mediaTrackList = new ArrayList<>();
    private final List<Integer> exoTrackGroupIndices = new ArrayList<>();
    private final List<TrackGroup> exoTrackGroups = new ArrayList<>();

    void bindTrackGroup(MediaTrack mediaTrack, TrackGroup exoTrackGroup, int exoTrackGroupIndex) {
        Verify.verifyNotNull(mediaTrack);
        Verify.verifyNotNull(exoTrackGroup);
        Verify.verify(exoTrackGroupIndex >= 0);

        mediaTrackList.add(mediaTrack);
        exoTrackGroups.add(exoTrackGroup);
        exoTrackGroupIndices.add(exoTrackGroupIndex);
    }

    void clear() {
        mediaTrackList.clear();
        exoTrackGroups.clear();
        exoTrackGroupIndices.clear();
    }

    @Nullable TrackGroup exoTrackGroupForMediaTrack(MediaTrack mediaTrack) {
        for (int i = 0; i < mediaTrackList.size(); i++) {
            if (mediaTrackList.get(i).equals(mediaTrack)) {
                return exoTrackGroups.get(i);
            }
        }
        // A null result means the track was never bound or was removed by clear.
        return null;
    }

    int exoTrackGroupIndexForMediaTrack(MediaTrack mediaTrack) {
        for (int i = 0; i < mediaTrackList.size(); i++) {
            if (mediaTrackList.get(i).equals(mediaTrack)) {
                return exoTrackGroupIndices.get(i);
            }
        }
        // -1 marks an unbound track; real indices are never negative because bindTrackGroup
        // rejects them.
        return -1;
    }

    /**
     * Matches groups with TrackGroup.equals, so an equal but separate group instance also finds
     * the track.
     */
    @Nullable MediaTrack mediaTrackForExoTrackGroup(TrackGroup exoTrackGroup) {
        for (int i = 0; i < exoTrackGroups.size(); i++) {
            if (exoTrackGroups.get(i).equals(exoTrackGroup)) {
                return mediaTrackList.get(i);
            }
        }
        return null;
    }
}
