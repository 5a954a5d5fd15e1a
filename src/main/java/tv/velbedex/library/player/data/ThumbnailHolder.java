/*
 * Declares a type that can report the URL of its thumbnail.
 */
package tv.velbedex.library.player.data;

public interface ThumbnailHolder {

    String getThumbnailUrl();

}
