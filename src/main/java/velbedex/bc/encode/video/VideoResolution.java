/*
 * Immutable width and height pair, checked non-negative on construction, compared and hashed on
 * both dimensions so equal sizes behave as the same value in sets and maps.
 */
package velbedex.bc.encode.video;

import quince.Preconditions;

public class VideoResolution {
    public final int width;
    public final int height;
    
    public VideoResolution(int width, int height) {
        // Zero is accepted, so a 0x0 resolution passes this check.
        Preconditions.checkArgument(width >= 0 && height >= 0,
            "Width and height should be >= 0");
        this.width = width;
        this.height = height;
    }
    
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Example: width 2 and height 1 give 31*(31*1+1)+2 = 994.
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
