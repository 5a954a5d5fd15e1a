/*
 * Turns an order constant's name into its id: lower case, underscores become hyphens.
 */
package tv.velbedex.library.player.data;

final class ListOrderHelper {
	public static final <E extends Enum<E> & ListOrder> String getId(E value) {
		String valueName = value.name().toLowerCase().replace('_', '-');

		return valueName;
	}
}
