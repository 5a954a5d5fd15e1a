/*
 * Maps a VideoResolution to a (width, height) pair and back by overriding the Converter base
 * class's forward and backward hooks; each direction rejects a null argument with the library's
 * precondition check before reading any field.
 */
package tv.velbedex.bcencoder.mediarecording.converter;

import android.util.Pair;

import quince.Converter;
import quince.Preconditions;

import tv.velbedex.bcencoder.mediarecording.video.VideoResolution;

/**
 * Converts between {@link VideoResolution} objects and (width, height) pairs.
 *
 */
public class VideoResolutionConverter extends Converter<VideoResolution, Pair<Integer, Integer>> {
	
	@Override
	protected Pair<Integer, Integer> doForward(final VideoResolution resolution) {
		Preconditions.checkNotNull(resolution);
		return Pair.create(resolution.width, resolution.height);
	}

	@Override
	protected VideoResolution doBackward(final Pair<Integer, Integer> pair) {
		Preconditions.checkNotNull(pair);
		// The pair's Integer values are unboxed here, and the VideoResolution constructor then
		// rejects a negative width or height.
		return new VideoResolution(pair.first, pair.second);
	}

}
