/*
 * Kinds of media; MediaItem reads its type from the JSON key rel.
 */
package tv.velbedex.api.data.media;

public enum MediaType {
    channel, video

}
