/*
 * Wraps a possibly null list of ExoPlayer cues as a SubtitleHolder, with equality and hashing
 * based on that list.
 */
package tv.velbedex.player.android.internal.mediaplayer.exo;

import com.google.android.exoplayer2.text.Cue;

import java.util.List;

import javax.annotation.Nullable;

import tv.velbedex.player.internal.mediaplayer.SubtitleHolder;

public class ExoSubtitleHolder extends SubtitleHolder{

    private final @Nullable List<Cue> subtitles;

    public ExoSubtitleHolder(@Nullable List<Cue> subtitles) {
        this.subtitles = subtitles;
    }

    @Override
    @Nullable
    public List<Cue> getSubtitles() {
        return subtitles;
    }

    @Override
    public boolean equals(@Nullable Object o) {
        if (this == o) return true;
        // Comparing classes means a subclass instance never equals an ExoSubtitleHolder.
        if (o == null || getClass() != o.getClass()) return false;

        ExoSubtitleHolder that = (ExoSubtitleHolder) o;

        // Two holders whose lists are both null count as equal, and hashCode returns 0 for that
        // case to stay consistent.
        return subtitles != null ? subtitles.equals(that.subtitles) : that.subtitles == null;
    }

    @Override
    public int hashCode() {
        return subtitles != null ? subtitles.hashCode() : 0;
    }
}
