/*
 * Connects ExoPlayer's DefaultTrackSelector and renderers to the player's track API, and also
 * serves as the TrackInfoProvider from which its own TrackSelectionConverter reads groups and
 * support levels. onTracksChanged stores the latest selection array and rebuilds the converted
 * track lists and current selections. selectTrack, selectDefaultTrack and disableRenderer find the
 * first renderer of a type among the mapped renderers and change the selector's parameters.
 * selectTrack relies on the bindings made by the last onTracksChanged, so its tracks should come
 * from that call's result.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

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

	private final Renderer[] renderers;
	private final DefaultTrackSelector trackSelector;
	private final TrackSelectionConverter trackSelectionConverter;

	/**
	 * Starts empty, so currentMediaFormatForTrackType returns null until the first
	 * onTracksChanged.
	 */
	private TrackSelectionArray trackSelectionArray;

	public TrackSelectionHelper(Renderer[] renderers, DefaultTrackSelector trackSelector) {
		// Passing this before the other fields are set works because the converter constructor
		// only stores the reference and calls back later.
		trackSelectionConverter = new TrackSelectionConverter(this);
		trackSelectionArray = new TrackSelectionArray();
		this.renderers = renderers;
		this.trackSelector = trackSelector;
	}

	public Pair<MediaTrackGroupHolder, Map<MediaTrack.TrackType, MediaTrackSelection>> onTracksChanged(TrackSelectionArray
		trackSelectionArray) {
		// Stored first so currentMediaFormatForTrackType reads the same array; group conversion
		// runs before selection conversion because it rebuilds the bindings the latter looks up.
		this.trackSelectionArray = trackSelectionArray;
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

		// The renderer's current groups are fetched here because setSelectionOverride needs them
		// alongside the override.
		TrackGroupArray rendererTrackGroups = rendererIndex == TrackSelectionConverter.NOT_FOUND ? null
			: trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
		DefaultTrackSelector.SelectionOverride selectionOverride;
		// Null or empty means every format of the track. For example, 3 formats give {0, 1, 2}. The
		// track selector selects adaptively among several formats and fixes a single one.
		if (trackSpecificMediaFormatIndices == null || trackSpecificMediaFormatIndices.length == 0) {
			trackSpecificMediaFormatIndices = TrackSelectionConverter.fillArrayWithIndicesFrom(trackToSelect.mediaFormats);
		}
		selectionOverride = trackSelectionConverter.createSelectionOverrideForTrack(trackToSelect,
			trackSpecificMediaFormatIndices);

		// Nothing happens unless both a renderer and a bound track exist; a disabled renderer is
		// re-enabled first so the override can take effect.
		if (rendererIndex != TrackSelectionConverter.NOT_FOUND && selectionOverride != null) {
			if (trackSelector.getParameters().getRendererDisabled(rendererIndex)) {
				trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(rendererIndex, false));
			}
			trackSelector.setParameters(trackSelector.buildUponParameters().setSelectionOverride(rendererIndex, rendererTrackGroups, selectionOverride));
		}
	}

	/**
	 * Re-enables the renderer if needed and clears its overrides so the selector chooses tracks
	 * itself; with no renderer of the type nothing changes.
	 */
	public void selectDefaultTrack(MediaTrack.TrackType type) {
		int rendererIndex = TrackSelectionConverter.findFirstRendererForType(renderers,
			TrackSelectionConverter.trackTypeToExoTrackType(type), mappedTracksLength());

		if (rendererIndex != TrackSelectionConverter.NOT_FOUND) {
			if (trackSelector.getParameters().getRendererDisabled(rendererIndex)) {
				trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(rendererIndex, false));
			}
			trackSelector.setParameters(trackSelector.buildUponParameters().clearSelectionOverrides(rendererIndex));
		}
	}

	/**
	 * Only the first renderer of the type is disabled; selectTrack and selectDefaultTrack
	 * re-enable it.
	 */
	public void disableRenderer(MediaTrack.TrackType type) {
		int rendererIndex = TrackSelectionConverter.findFirstRendererForType(renderers,
			TrackSelectionConverter.trackTypeToExoTrackType(type), mappedTracksLength());
		if (rendererIndex != TrackSelectionConverter.NOT_FOUND) {
			trackSelector.setParameters(trackSelector.buildUponParameters().setRendererDisabled(rendererIndex, true));
		}
	}

	public MediaFormat currentMediaFormatForTrackType(MediaTrack.TrackType trackType) {
		int rendererIndex =
			TrackSelectionConverter.findFirstRendererForType(renderers, TrackSelectionConverter.trackTypeToExoTrackType(trackType),
				mappedTracksLength());
		// Null when no renderer of the type exists, the stored array is shorter than the renderer
		// index, or that renderer has no selection.
		if (rendererIndex == TrackSelectionConverter.NOT_FOUND || rendererIndex >= trackSelectionArray.length
			|| trackSelectionArray.get(rendererIndex) == null) {
			return null;
		}
		// Converts only the format currently chosen within the selection, not the whole set of
		// formats.
		Format selectedTrackFormat = ((ExoTrackSelection) trackSelectionArray.get(rendererIndex)).getSelectedFormat();
		return TrackSelectionConverter.exoFormatToMediaFormat(trackType, selectedTrackFormat);
	}

	private int mappedTracksLength() {
		MappingTrackSelector.MappedTrackInfo mappedTracks = trackSelector.getCurrentMappedTrackInfo();
		// 0 before the selector has mapped any tracks, so renderer lookups then find nothing and
		// conversion produces empty lists.
		return mappedTracks == null ? 0 : mappedTracks.getRendererCount();
	}

	@Override
	public TrackGroupArray getTrackGroupsForRenderer(int rendererIndex) {
		// Assumes mapped track info exists; the converter only calls back for renderer indices
		// below the mapped renderer count.
		return trackSelector.getCurrentMappedTrackInfo().getTrackGroups(rendererIndex);
	}

	@Override
	public int getTrackFormatSupport(int rendererIndex, int trackGroupIndex, int trackIndex) {
		return trackSelector.getCurrentMappedTrackInfo().getTrackSupport(rendererIndex, trackGroupIndex, trackIndex);
	}
}
