/*
 * Immutable description of one encoding of a media track: its type string, display name, optional
 * id, picture size, bitrate, frame rate and language. Three static factories fill only the fields
 * that apply to video, audio or text. They set the rest to NO_VALUE, or leave language null for
 * video. Every path goes through the package-private constructor, which rejects a null name or
 * type string. equals, hashCode and toString cover all eight fields, so two formats built from the
 * same values are interchangeable in lists and hash-based collections.
 */
package tv.velbedex.player.api.trackselection;

import javax.annotation.Nullable;

public final class MediaFormat {
    /**
     * Marks a numeric field that does not apply to the format's kind. Audio and text formats carry
     * it for width and height, and text formats also carry it for bitrate and frame rate.
     */
    public static final int NO_VALUE = -1;

    public final String name;
    public final String mimeType;
    @Nullable
    public final String formatId;
    public final int width, height;
    public final int bitrate;
    public final float frameRate;
    @Nullable
    public final String language;

    /**
     * Package-private, so code outside this package can only build formats through the factories.
     * Parameter order is mimeType first, then name, which is the reverse of the field
     * declarations.
     */
    MediaFormat(String mimeType,
                String name,
                @Nullable String formatId,
                int width,
                int height,
                int bitrate,
                float frameRate,
                @Nullable String language) {

        // Throws IllegalStateException rather than IllegalArgumentException for a missing name or
        // mimeType. formatId and language may be null.
        if (mimeType == null || name == null) {
            throw new IllegalStateException("Parameters name and mimeType can not be null.");
        }

        this.mimeType = mimeType;
        this.name = name;
        this.formatId = formatId;
        this.width = width;
        this.height = height;
        this.bitrate = bitrate;
        this.frameRate = frameRate;
        this.language = language;
    }

    public static MediaFormat createForVideo(String mimeType,
                                             String name,
                                             @Nullable String formatId,
                                             int width,
                                             int height,
                                             int bitrate,
                                             float frameRate) {
        return new MediaFormat(mimeType, name, formatId, width, height, bitrate, frameRate, null);
    }

    public static MediaFormat createForAudio(String mimeType,
                                             String name,
                                             @Nullable String formatId,
                                             int bitrate,
                                             @Nullable String language) {
        // frameRate is a float, so NO_VALUE is widened to -1.0f here.
        return new MediaFormat(mimeType, name, formatId, NO_VALUE, NO_VALUE, bitrate, NO_VALUE, language);
    }

    public static MediaFormat createForText(String mimeType,
                                            String name,
                                            @Nullable String formatId,
                                            @Nullable String language) {
        return new MediaFormat(mimeType, name, formatId, NO_VALUE, NO_VALUE, NO_VALUE, NO_VALUE, language);
    }

    @Override
    public final boolean equals(@Nullable Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaFormat format = (MediaFormat) o;

        // Frame rates go through Float.compare, so a NaN rate equals another NaN rate, and 0.0f
        // and -0.0f count as different. A nullable id or language matches only when both sides are
        // null or both are equal strings.
        return width == format.width
            && height == format.height
            && bitrate == format.bitrate
            && Float.compare(format.frameRate, frameRate) == 0
            && name.equals(format.name)
            && mimeType.equals(format.mimeType)
            && (formatId != null ? formatId.equals(format.formatId) : format.formatId == null)
            && (language != null ? language.equals(format.language) : format.language == null);
    }

    @Override
    public final int hashCode() {
        int result = name.hashCode();
        result = 31 * result + mimeType.hashCode();
        result = 31 * result + width;
        result = 31 * result + height;
        result = 31 * result + bitrate;
        // Because -0.0f == +0.0f is true in a float comparison, both zeros hash to 0. Any other
        // rate adds its raw bits; an audio format, for example, adds Float.floatToIntBits(-1.0f).
        // Formats that are equal under equals still get equal hashes.
        result = 31 * result + (frameRate != +0.0f ? Float.floatToIntBits(frameRate) : 0);
        result = 31 * result + (formatId != null ? formatId.hashCode() : 0);
        result = 31 * result + (language != null ? language.hashCode() : 0);
        return result;
    }

    @Override
    public final String toString() {
        return "MediaFormat{" +
                "name='" + name + '\'' +
                ", mimeType='" + mimeType + '\'' +
                ", width=" + width +
                ", height=" + height +
                ", bitrate=" + bitrate +
                ", frameRate=" + frameRate +
                ", formatId='" + formatId + '\'' +
                ", language='" + language + '\'' +
                '}';
    }
}
