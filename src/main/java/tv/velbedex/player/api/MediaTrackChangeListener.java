package tv.velbedex.player.api;

import javax.annotation.Nullable;

import tv.velbedex.player.api.trackselection.MediaFormat;
import tv.velbedex.player.api.trackselection.MediaTrackGroupHolder;
import tv.velbedex.player.api.trackselection.MediaTrackSelection;

/**
 * Registers callbacks for media track specific changes.
 */
public interface MediaTrackChangeListener
{
	/**
	 * Called when playable tracks are changed, including selectable media track groups.
	 * @param trackGroupHolder Holder of the available tracks.
	 */
	void onMediaTracksChanged(MediaTrackGroupHolder trackGroupHolder);

	/**
	 * Called when video track selection has been changed.
	 * @param mediaTrackSelection Actual video track selection.
	 */
	void onVideoTrackSelectionChanged(@Nullable final MediaTrackSelection mediaTrackSelection);

	/**
	 * Called when audio track selection has been changed.
	 * @param mediaTrackSelection Actual audio track selection.
	 */
	void onAudioTrackSelectionChanged(@Nullable final MediaTrackSelection mediaTrackSelection);

	/**
	 * Called when text track selection has been changed.
	 * @param mediaTrackSelection Actual text track selection.
	 */
	void onTextTrackSelectionChanged(@Nullable final MediaTrackSelection mediaTrackSelection);

	/**
	 * Called when video format has been changed.
	 * @param mediaFormat MediaFormat
	 */
	void onVideoFormatChanged(MediaFormat mediaFormat);
}
