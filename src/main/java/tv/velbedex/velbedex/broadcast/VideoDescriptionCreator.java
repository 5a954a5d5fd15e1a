/*
 * Supplies a description text for a video.
 */
package tv.velbedex.velbedex.broadcast;

public interface VideoDescriptionCreator {
    public String createVideoDescription();
}
