package tv.velbedex.bcencoder.mediarecording.video;

import quince.Preconditions;

/**
 * Represents the dimension of a video feed. Height and width values
 * must be equal or above 0.
 *
 */
public class VideoResolution {
	/**
	 * Defines the width of the video feed interpreted by a
	 * {@link VideoResolution} object.
	 * 
	 * Must always be greater or equal than 0.
	 */
	public final int width;
	
	/**
	 * Defines the height of the video feed interpreted by a
	 * {@link VideoResolution} object.
	 * 
	 * Must always be greater or equal than 0.
	 */
	public final int height;
	
	/**
	 * Primary constructor, initializes a new instance with custom height and
	 * width values.
	 * Note the restriction that height and width must be >= 0.
	 */
	public VideoResolution(final int width, final int height) {
		// Zero is allowed for either dimension and negatives are rejected, so every instance holds
		// non-negative sizes.
		Preconditions.checkArgument(width >= 0 && height >= 0, "Width and height should be >= 0");
		this.width = width;
		this.height = height;
	}

	/**
	 * Uses the same two fields as equals; for example, 640x480 gives 31 * (31 + 480) + 640 =
	 * 16481.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + height;
		result = prime * result + width;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Comparing getClass means a subclass instance never equals a base instance.
		if (getClass() != obj.getClass())
			return false;
		VideoResolution other = (VideoResolution) obj;
		if (height != other.height)
			return false;
		if (width != other.width)
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "VideoResolution [width=" + width + ", height=" + height + "]";
	}
	
}
