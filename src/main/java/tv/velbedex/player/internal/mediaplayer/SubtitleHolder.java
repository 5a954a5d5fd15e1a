/*
 * Abstract carrier whose subclasses expose subtitle content as an untyped Object.
 */
package tv.velbedex.player.internal.mediaplayer;

public abstract class SubtitleHolder
{
    public abstract Object getSubtitles();
}
