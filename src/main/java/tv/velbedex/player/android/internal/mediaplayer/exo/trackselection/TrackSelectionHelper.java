package tv.velbedex.player.android.internal.mediaplayer.exo.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.b.a;
import com.google.android.exoplayer2.b.d;
import com.google.android.exoplayer2.b.e;
import com.google.android.exoplayer2.b.f;
import com.google.android.exoplayer2.b.g;
import com.google.android.exoplayer2.b_2;
import com.google.android.exoplayer2.source.n;

import java.util.Map;

import javax.annotation.Nullable;

import quince.Pair;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

/**
 * Helps track and track format selection.
 */
@SuppressWarnings("WeakerAccess")
public class TrackSelectionHelper implements TrackInfoProvider {

	/**
	 * One shared factory serves every single-format selection.
	 */
	private static final f.a FIXED_FACTORY = new d.a();

	private final b_2[] renderers;
	private final e trackSelector;
	private final a.a_2 adaptiveTrackSelectionFactory;
	private final TrackSelectionConverter trackSelectionConverter;

	private g trackSelectionArray;

	public TrackSelectionHelper(b_2[] renderers, e trackSelector, a.a_2 adaptiveTrackSelectionFactory) {
		trackSelectionConverter = new TrackSelectionConverter(this);
		// Empty until the first onTracksChanged call replaces it.
		trackSelectionArray = new g();
		this.renderers = renderers;
		this.trackSelector = trackSelector;
		this.adaptiveTrackSelectionFactory = adaptiveTrackSelectionFactory;
	}

	public Pair<MediaTrackGroupHolder, Map<MediaTrack.TrackType, MediaTrackSelection>> onTracksChanged(g
		trackSelectionArray) {
		this.trackSelectionArray = trackSelectionArray;
		// Java evaluates arguments left to right, so the group bindings are rebuilt before the
		// selections are resolved against them. Swapping the two calls would look up stale
		// bindings and fail verifyNotNull.
		return Pair.of(
			trackSelectionConverter.trackGroupsToMediaTrackGroupHolder(renderers, mappedTracksLength()),
			trackSelectionConverter.trackSelectionsToMediaTracks(renderers, trackSelectionArray)
		);
	}

	/**
	 * Sets the track (and track formats subset) that must be selected. If no formats are explicitly
	 * set actively, than all of the formats are selected for adaptive selection.
	 * @param trackToSelect The track
	 * @param trackSpecificMediaFormatIndices the indices of the mediaFormats within the specified
	 *                                        {@param trackToSelect} that must be active. No more
	 *                                        requested.
	 */
	public void selectTrack(MediaTrack trackToSelect, @Nullable int[] trackSpecificMediaFormatIndices) {
		int rendererIndex = TrackSelectionConverter.findFirstRendererForType(renderers,
			TrackSelectionConverter.trackTypeToExoTrackType(trackToSelect.trackType), mappedTracksLength());

		n rendererTrackGroups = trackSelector.a().a(rendererIndex);
		e.b selectionOverride;
		f.a trackSelectionFactory;
		// Null or empty means every format of the track. For example, 3 formats give {0, 1, 2} and
		// the adaptive factory, while a single format uses FIXED_FACTORY.
		if (trackSpecificMediaFormatIndices == null || trackSpecificMediaFormatIndices.length == 0) {
			trackSpecificMediaFormatIndices = TrackSelectionConverter.fillArrayWithIndicesFrom(trackToSelect.mediaFormats);
			trackSelectionFactory = trackToSelect.mediaFormats.size() > 1 ? adaptiveTrackSelectionFactory : FIXED_FACTORY;
		} else {
			trackSelectionFactory = trackSpecificMediaFormatIndices.length > 1 ? adaptiveTrackSelectionFactory : FIXED_FACTORY;
		}
		selectionOverride = trackSelectionConverter.createSelectionOverrideForTrack(trackSelectionFactory, trackToSelect,
			trackSpecificMediaFormatIndices);

		if (rendererIndex != TrackSelectionConverter.NOT_FOUND && selectionOverride != null) {
			// Clears the flag that disableRenderer sets, so a previously disabled renderer picks
			// up the override.
			if (trackSelector.a(rendererIndex)) {
				trackSelector.a(rendererIndex, false);
			}
			trackSelector.a(rendererIndex, rendererTrackGroups, selectionOverride);
		}
	}

	public void selectDefaultTrack(MediaTrack.TrackType type) {
		int rendererIndex = TrackSelectionConverter.findFirstRendererForType(renderers,
			TrackSelectionConverter.trackTypeToExoTrackType(type), mappedTracksLength());

		if (rendererIndex != TrackSelectionConverter.NOT_FOUND) {
			// Re-enables the renderer if disableRenderer had switched it off.
			if (trackSelector.a(rendererIndex)) {
				trackSelector.a(rendererIndex, false);
			}
			trackSelector.b(rendererIndex);
		}
	}

	public void disableRenderer(MediaTrack.TrackType type) {
		int rendererIndex = TrackSelectionConverter.findFirstRendererForType(renderers,
			TrackSelectionConverter.trackTypeToExoTrackType(type), mappedTracksLength());
		if (rendererIndex != TrackSelectionConverter.NOT_FOUND) {
			trackSelector.a(rendererIndex, true);
		}
	}

	public MediaFormat currentMediaFormatForTrackType(MediaTrack.TrackType trackType) {
		int rendererIndex =
			TrackSelectionConverter.findFirstRendererForType(renderers, TrackSelectionConverter.trackTypeToExoTrackType(trackType),
				mappedTracksLength());
		Format selectedTrackFormat = trackSelectionArray.a(rendererIndex).f();
		return TrackSelectionConverter.exoFormatToMediaFormat(trackType, selectedTrackFormat);
	}

	/**
	 * 0 while no mapped track info exists, so renderer lookups return NOT_FOUND and no groups are
	 * converted.
	 */
	private int mappedTracksLength() {
		e.a mappedTracks = trackSelector.a();
		return mappedTracks == null ? 0 : mappedTracks.a;
	}

	@Override
	public n getTrackGroupsForRenderer(int rendererIndex) {
		return trackSelector.a().a(rendererIndex);
	}

	@Override
	public int getTrackFormatSupport(int rendererIndex, int trackGroupIndex, int trackIndex) {
		return trackSelector.a().a(rendererIndex, trackGroupIndex, trackIndex);
	}
}
