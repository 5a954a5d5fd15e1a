/*
 * Filter choices whose id is the lower-case name, so All gives "all".
 */
package tv.velbedex.library.player.data;

public enum FilterType {
	All, Featured;
	
	public final String getId() {
		return name().toLowerCase();
	}
}
