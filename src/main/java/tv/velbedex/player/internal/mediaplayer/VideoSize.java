/*
 * Immutable, non-negative width and height of a video, with an aspect ratio and value equality on
 * both dimensions.
 */
package tv.velbedex.player.internal.mediaplayer;

import javax.annotation.Nullable;

import quince.Preconditions;

public class VideoSize
{
    public final int width;
    public final int height;

    public VideoSize(int width, int height)
    {
        // Zero is accepted for either side, and only negative values are rejected.
        Preconditions.checkArgument(width >= 0 && height >= 0);

        this.width = width;
        this.height = height;
    }

    public double getAspectRatio()
    {
        // A height of 0 yields 0 instead of dividing by zero; for example, 1920 by 1080 gives
        // about 1.778.
        return height > 0 ? width / (double) height : 0;
    }

    @Override
    public boolean equals(@Nullable final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }
        final VideoSize videoSize = (VideoSize) o;
        return height == videoSize.height && width == videoSize.width;
    }

    @Override
    public int hashCode()
    {
        // For example, 1920 by 1080 hashes to 31 * 1920 + 1080 = 60600.
        return 31 * width + height;
    }

    @Override
    public String toString()
    {
        return "VideoSize{" +
                "width=" + width +
                ", height=" + height +
                '}';
    }
}
