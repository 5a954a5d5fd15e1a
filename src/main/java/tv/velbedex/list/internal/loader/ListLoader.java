/*
 * Contract for loaders that fetch items on request, reload, and tear down.
 */
package tv.velbedex.list.internal.loader;

public interface ListLoader {
	void request(int count);

	void reload();

	void destroy();
}
