/*
 * Translates ExoPlayer renderer track groups, formats and selections into the player's MediaTrack,
 * MediaFormat and MediaTrackSelection types, and turns a chosen MediaTrack plus format indices
 * back into a DefaultTrackSelector selection override. trackGroupsToMediaTrackGroupHolder has to
 * run first for each track change, because it clears and refills the two binders that record which
 * ExoPlayer group index and format index each converted track and format came from.
 * trackSelectionsToMediaTracks and createSelectionOverrideForTrack then look up those bindings, so
 * they only match tracks from the most recent refresh. Group lists and support levels are read
 * through the TrackInfoProvider passed in.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo.trackselection;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.Strings;
import quince.UnmodifiableList;
import quince.Verify;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrack;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

/**
 * Converts between internal Exoplayer datatypes and player core datatypes.
 */
public class TrackSelectionConverter {

	private static final Logger logger = LoggerFactory.getLogger(TrackSelectionConverter.class);

	/**
	 * Sentinel returned by the renderer and format lookups here; it is also compared with the
	 * group index from ExoTrackGroupBinder to detect a track that was not bound.
	 */
	static final int NOT_FOUND = -1;

	private final TrackInfoProvider trackInfoProvider;
	/**
	 * Pairs each MediaTrack built in the last refresh with its ExoPlayer TrackGroup and group
	 * index; cleared at the start of every refresh.
	 */
	private final ExoTrackGroupBinder mappedTrackGroups;
	/**
	 * One entry per fully supported format from the last refresh, holding its group index, its
	 * format index within the group and the converted MediaFormat; used to map MediaFormats back
	 * to ExoPlayer format indices.
	 */
	private final List<ExoFormatBinder> mappedSupportedFormats;

	/**
	 * Starts with empty bindings, which stay empty until trackGroupsToMediaTrackGroupHolder runs.
	 */
	public TrackSelectionConverter(TrackInfoProvider trackInfoProvider) {
		this(trackInfoProvider, new ExoTrackGroupBinder(), new ArrayList<>());
	}

	/*package*/ TrackSelectionConverter(TrackInfoProvider trackInfoProvider, ExoTrackGroupBinder mappedTrackGroups, List<ExoFormatBinder> mappedSupportedFormats) {
		this.trackInfoProvider = trackInfoProvider;
		this.mappedTrackGroups = mappedTrackGroups;
		this.mappedSupportedFormats = mappedSupportedFormats;
	}

	/**
	 * Scans only the first rendererCount entries, so callers pass the mapped renderer count;
	 * returns the lowest matching index, e.g. renderer types [2, 1, 1] and type 1 give 1.
	 */
	static int findFirstRendererForType(Renderer[] renderers, int trackType, int rendererCount) {
		for (int rendererIndex = 0; rendererIndex < rendererCount; rendererIndex++) {
			if (trackType == renderers[rendererIndex].getTrackType()) {
				return rendererIndex;
			}
		}
		return NOT_FOUND;
	}

	/**
	 * Only the list's size is read, so an empty list gives an empty array.
	 */
	static int[] fillArrayWithIndicesFrom(List list) {
		int[] array = new int[list.size()];
		for (int i = 0; i < array.length; i++) {
			array[i] = i;
		}
		return array;
	}

	// Exo renderer track types: 1 = audio, 2 = video, 3 = text
	@Nullable
	static MediaTrack.TrackType exoTrackTypeToTrackType(int exoTrackType) {
		// Any other renderer type gives null, which trackSelectionsToMediaTracks uses to skip that
		// renderer.
		MediaTrack.TrackType trackType;
		switch (exoTrackType) {
			case 1:
				trackType = MediaTrack.TrackType.Audio;
				break;
			case 2:
				trackType = MediaTrack.TrackType.Video;
				break;
			case 3:
				trackType = MediaTrack.TrackType.Text;
				break;
			default:
				trackType = null;
				break;
		}
		return trackType;
	}

	/**
	 * Inverse of exoTrackTypeToTrackType for the three supported types; a null trackType makes the
	 * enum switch throw NullPointerException before the default branch is reached.
	 */
	static int trackTypeToExoTrackType(MediaTrack.TrackType trackType) {
		int exoTrackType;
		switch (trackType) {
			case Video:
				exoTrackType = 2;
				break;
			case Audio:
				exoTrackType = 1;
				break;
			case Text:
				exoTrackType = 3;
				break;
			default:
				throw new IllegalStateException("Not Supported Type: " + trackType);
		}
		return exoTrackType;
	}

	/*package*/ MediaTrackGroupHolder trackGroupsToMediaTrackGroupHolder(Renderer[] renderers, int availableRendererCount) {
		// Both binders are reset before rebuilding, so bindings from an earlier track set never
		// mix with the new one; later overrides must use tracks returned by this call.
		mappedSupportedFormats.clear();
		mappedTrackGroups.clear();
		List<MediaTrack> videoTrackGroups = new ArrayList<>();
		List<MediaTrack> audioTrackGroups = new ArrayList<>();
		List<MediaTrack> subtitleTrackGroups = new ArrayList<>();
		// Only the first renderer of each type is converted, later ones of the same type are
		// logged and skipped, and a type with no renderer keeps its empty list.
		boolean seenVideoRendererType = false;
		boolean seenAudioRendererType = false;
		boolean seenTextRendererType = false;

		// availableRendererCount is 0 when nothing has been mapped yet, which leaves all three
		// lists empty.
		for (int i = 0; i < availableRendererCount; i++) {
			int exoTrackType = renderers[i].getTrackType();

			switch (exoTrackType) {
				case 1:
					if (!seenAudioRendererType) {
						audioTrackGroups = gatherTracksWithSupportedFormats(i, MediaTrack.TrackType.Audio);
						seenAudioRendererType = true;
					} else {
						logger.warn("Multiple Audio renderer found, WTF?!");
					}
					break;
				case 2:
					if (!seenVideoRendererType) {
						videoTrackGroups = gatherTracksWithSupportedFormats(i, MediaTrack.TrackType.Video);
						seenVideoRendererType = true;
					} else {
						logger.warn("Multiple Video renderer found, WTF?!");
					}
					break;
				case 3:
					if (!seenTextRendererType) {
						subtitleTrackGroups = gatherTracksWithSupportedFormats(i, MediaTrack.TrackType.Text);
						seenTextRendererType = true;
					} else {
						logger.warn("Multiple Text renderer found, WTF?!");
					}
					break;
				default:
					// ignore
					break;
			}
		}
		return new MediaTrackGroupHolder(videoTrackGroups, audioTrackGroups, subtitleTrackGroups);
	}

	/*package*/ Map<MediaTrack.TrackType, MediaTrackSelection> trackSelectionsToMediaTracks(Renderer[] renderers, TrackSelectionArray trackSelectionArray) {
		// A renderer whose selection slot is null still stores its type with a null value, so a
		// present key with null means nothing is selected; a later renderer of the same type
		// overwrites an earlier one.
		Map<MediaTrack.TrackType, MediaTrackSelection> selections = new HashMap<>();
		// Selection index i is taken as renderer index i, so renderers must have at least
		// trackSelectionArray.length entries.
		for (int i = 0; i < trackSelectionArray.length; i++) {
			int exoTrackType = renderers[i].getTrackType();
			MediaTrack.TrackType trackType = exoTrackTypeToTrackType(exoTrackType);
			if (trackType == null) {
				continue;
			}
			ExoTrackSelection trackSelection = (ExoTrackSelection) trackSelectionArray.get(i);
			MediaTrackSelection mediaTrackSelection = null;
			if (trackSelection != null) {
				UnmodifiableList.Builder<MediaFormat> mediaFormatsBuilder = UnmodifiableList.builder();
				for (int j = 0; j < trackSelection.length(); j++) {
					// Formats are converted in selection order so getSelectedIndex below points
					// into the same list.
					mediaFormatsBuilder.add(exoFormatToMediaFormat(trackType, trackSelection.getFormat(j)));
				}
				// The track comes from the bindings made by the last
				// trackGroupsToMediaTrackGroupHolder call, so that call must precede this one for
				// the same track set.
				MediaTrack mediaTrack = mappedTrackGroups.mediaTrackForExoTrackGroup(trackSelection.getTrackGroup());
				Verify.verifyNotNull(mediaTrack, "TrackGroup not found, there's most certainly an inconsistency in the bound data.");
				mediaTrackSelection = new MediaTrackSelection(mediaTrack, mediaFormatsBuilder.build(), trackSelection.getSelectedIndex());
			}
			selections.put(trackType, mediaTrackSelection);
		}
		return selections;
	}

	private List<MediaTrack> gatherTracksWithSupportedFormats(int rendererIndex, MediaTrack.TrackType trackType) {
		// Every group becomes a MediaTrack, even one with no supported formats, so a track's
		// position in the returned list equals its group index.
		TrackGroupArray trackGroups = trackInfoProvider.getTrackGroupsForRenderer(rendererIndex);
		List<MediaTrack> mediaTracks = new ArrayList<>(trackGroups.length);
		for (int groupIndex = 0; groupIndex < trackGroups.length; groupIndex++) {
			TrackGroup trackGroup = trackGroups.get(groupIndex);
			List<MediaFormat> supportedFormats = new ArrayList<>();

			for (int formatIndex = 0; formatIndex < trackGroup.length; formatIndex++) {
				// Support is queried per renderer, group and format index; only the fully handled
				// level keeps a format.
				int trackFormatSupport = trackInfoProvider.getTrackFormatSupport(rendererIndex, groupIndex, formatIndex);
				Format exoFormat = trackGroup.getFormat(formatIndex);
				// 4: the format is fully handled by the renderer
				if (trackFormatSupport == 4) {
					MediaFormat mediaFormat = exoFormatToMediaFormat(trackType, exoFormat);
					// Records the group and format indices so
					// mediaFormatToExoTrackIdsForGroupIndex can map this MediaFormat back; formats
					// that are not fully supported get no entry and cannot be chosen through an
					// override.
					mappedSupportedFormats.add(new ExoFormatBinder(groupIndex, formatIndex, mediaFormat));
					supportedFormats.add(mediaFormat);
				} else {
					logUnsupportedFormat(exoFormat, trackFormatSupport);
				}
			}
			MediaTrack mediaTrack = new MediaTrack(UnmodifiableList.copyOf(supportedFormats), trackType);
			// This binding is what createSelectionOverrideForTrack and
			// trackSelectionsToMediaTracks later look up.
			mappedTrackGroups.bindTrackGroup(mediaTrack, trackGroup, groupIndex);
			mediaTracks.add(mediaTrack);
		}
		return UnmodifiableList.copyOf(mediaTracks);
	}

	@SuppressWarnings("ConstantConditions")
	@Nullable
	DefaultTrackSelector.SelectionOverride createSelectionOverrideForTrack(MediaTrack track, int[] desiredFormatIndices) {
		// A track not bound in the last refresh gives NOT_FOUND and the method returns null, which
		// selectTrack treats as nothing to apply.
		int mappedTrackGroupIndex = mappedTrackGroups.exoTrackGroupIndexForMediaTrack(track);
		DefaultTrackSelector.SelectionOverride selectionOverride;
		if (mappedTrackGroupIndex == NOT_FOUND) {
			selectionOverride = null;
		} else {
			// desiredFormatIndices index the track's own supported-format list, not the ExoPlayer
			// group: if ExoPlayer formats 0 and 2 are supported they become track formats 0 and 1,
			// and index 1 here is mapped back to ExoPlayer format 2 by the next call.
			List<MediaFormat> desiredMediaFormats = filterMediaFormats(track.mediaFormats, desiredFormatIndices);
			int[] selectedTrackFormatIndicesForMappedTrackGroup = mediaFormatToExoTrackIdsForGroupIndex(desiredMediaFormats, mappedTrackGroupIndex);
			selectionOverride = new DefaultTrackSelector.SelectionOverride(mappedTrackGroupIndex, selectedTrackFormatIndicesForMappedTrackGroup);
		}
		return selectionOverride;
	}

	/*package*/ int[] mediaFormatToExoTrackIdsForGroupIndex(List<MediaFormat> desiredMediaFormats, int mappedTrackGroupIndex) {
		// Output keeps the order of desiredMediaFormats; each format is matched on group index and
		// equals, taking the first matching entry, and a format with no entry throws
		// IllegalStateException.
		int[] res = new int[desiredMediaFormats.size()];
		int index = 0;
		for (MediaFormat mediaFormat : desiredMediaFormats) {
			int exoTrackId = NOT_FOUND;
			for (ExoFormatBinder binder : mappedSupportedFormats) {
				if (binder.exoTrackGroupIndex == mappedTrackGroupIndex && binder.mediaFormat.equals(mediaFormat)) {
					exoTrackId = binder.exoFormatIndex;
					break;
				}
			}
			if (exoTrackId == NOT_FOUND) {
				throw new IllegalStateException("Format not found. Maybe it was taken from the wrong Track?!");
			}
			res[index] = exoTrackId;
			index++;
		}
		return res;
	}

	/**
	 * Indices are used as given and in their order; an index outside mediaFormats makes get throw
	 * IndexOutOfBoundsException.
	 */
	static List<MediaFormat> filterMediaFormats(List<MediaFormat> mediaFormats, int[] desiredFormatIndices) {
		UnmodifiableList.Builder<MediaFormat> builder = UnmodifiableList.builder();
		for (int index : desiredFormatIndices) {
			builder.add(mediaFormats.get(index));
		}
		return builder.build();
	}

	/**
	 * Audio and video carry bitrate, only video carries size and frame rate, and audio and text
	 * carry language; the display name comes from generateFormatName.
	 */
	static MediaFormat exoFormatToMediaFormat(MediaTrack.TrackType trackType, Format exoFormat) {
		String name = generateFormatName(exoFormat, trackType);
		MediaFormat mediaFormat;
		switch (trackType) {
			case Audio:
				mediaFormat = MediaFormat.createForAudio(exoFormat.sampleMimeType, name, exoFormat.id, exoFormat.bitrate, exoFormat.language);
				break;
			case Video:
				mediaFormat = MediaFormat.createForVideo(exoFormat.sampleMimeType, name, exoFormat.id, exoFormat.width, exoFormat.height, exoFormat.bitrate, exoFormat.frameRate);
				break;
			case Text:
				mediaFormat = MediaFormat.createForText(exoFormat.sampleMimeType, name, exoFormat.id, exoFormat.language);
				break;
			default:
				throw new IllegalStateException("Format not supported!");
		}

		return mediaFormat;
	}

	/**
	 * Audio joins language and channel text, e.g. language "de", 2 channels and 48000 Hz give "de,
	 * 2ch, 48000Hz"; with neither part the name is empty.
	 */
	private static String generateFormatName(Format exoFormat, MediaTrack.TrackType trackType) {
		String result;
		switch (trackType) {
			case Audio:
				result = joinWithSeparator(buildLanguageString(exoFormat), buildAudioPropertyString(exoFormat));
				break;
			case Video:
				result = buildVideoPropertyString(exoFormat);
				break;
			case Text:
				result = buildTextPropertyString(exoFormat);
				break;
			default:
				throw new IllegalStateException("Unsupported TrackType: " + trackType);
		}
		return result;
	}

	private static String buildTextPropertyString(Format exoFormat) {
		String result = joinWithSeparator(buildLanguageString(exoFormat), buildTrackIdString(exoFormat));
		// A text format with neither a usable language nor an id is named "Unknown".
		return result.length() <= 0 ? "Unknown" : result;
	}

	private static String buildVideoPropertyString(Format exoFormat) {
		// With height = 720 and frameRate = 30.0 this gives "720p30.0", or "720p" when frameRate is
		// -1. Otherwise, id = "v1" and bitrate = 2500000 give "id:v1, 2.50Mbit".
		return exoFormat.height != -1 ? String.format(Locale.US, "%dp%s", exoFormat.height, exoFormat.frameRate != -1.0F ? exoFormat.frameRate : "")
			: joinWithSeparator(buildTrackIdString(exoFormat), buildBitrateString(exoFormat));
	}

	private static String buildBitrateString(Format format) {
		// Divides by one million and prints two decimals with Locale.US, so the decimal separator
		// is a dot under any default locale; -1 gives an empty string.
		return format.bitrate == -1 ? "" : String.format(Locale.US, "%.2fMbit", format.bitrate / 1000000f);
	}

	private static String buildLanguageString(Format format) {
		// A null, empty or "und" language gives an empty string, which joinWithSeparator then
		// drops.
		return Strings.isNullOrEmpty(format.language) || "und".equals(format.language) ? "" : format.language;
	}

	private static String buildAudioPropertyString(Format format) {
		// Both channel count and sample rate must be set; if either is -1 the audio part is empty.
		return format.channelCount == -1 || format.sampleRate == -1 ? "" : format.channelCount + "ch, " + format.sampleRate + "Hz";
	}

	private static String joinWithSeparator(String first, String second) {
		// Adds ", " only when both parts are non-empty; two empty parts give an empty string.
		return first.length() == 0 ? second : second.length() == 0 ? first : first + ", " + second;
	}

	private static String buildTrackIdString(Format format) {
		// A null id gives an empty string rather than "id:null".
		return format.id == null ? "" : "id:" + format.id;
	}

	private static void logUnsupportedFormat(Format format, int formatSupport) {
		String reason;
		// Support level 4 is the fully handled case and returns without logging; other levels map
		// to a reason name, with UNKNOWN for unlisted values.
		switch (formatSupport) {
			case 3:
				reason = "NO_EXCEEDS_CAPABILITIES";
				break;
			case 1:
				reason = "NO_UNSUPPORTED_TYPE";
				break;
			case 0:
				reason = "NOT_SUPPORTED";
				break;
			case 4:
				return;
			default:
				reason = "UNKNOWN";
				break;
		}

		logger.warn("MediaFormat not supported, reason: {}, format: {}", reason, Format.toLogString(format));
	}

}
