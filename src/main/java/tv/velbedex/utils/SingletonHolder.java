/*
 * Holds one eagerly built instance; the private constructor blocks any other.
 */
package tv.velbedex.utils;

public final class SingletonHolder {
	public final static SingletonHolder INSTANCE = new SingletonHolder();
	private SingletonHolder() {
		// do nothing
	}
}
