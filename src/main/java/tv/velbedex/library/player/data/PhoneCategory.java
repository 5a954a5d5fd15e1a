/*
 * Enumerates list categories, each with a string id: the lowercased constant name, or the explicit
 * one given to _24_7.
 */
package tv.velbedex.library.player.data;

public enum PhoneCategory {
	All,
	Technology,
	Sports,
	Entertainment,
	Gaming,
	Music,
	Animals,
	_24_7("24-7-broadcasts"),
	News;
	
	private final String id;
	
	PhoneCategory() {
		id = this.name().toLowerCase();
	}
	
	PhoneCategory(String id) {
		this.id = id;
	}
	
	public String getId() {
		return id;
	}
}
