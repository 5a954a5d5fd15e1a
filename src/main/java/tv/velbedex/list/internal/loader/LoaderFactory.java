/*
 * Creates a loader for a ListParam, returned as a raw ListLoaderImpl.
 */
package tv.velbedex.list.internal.loader;

import tv.velbedex.list.api.ListParam;
import tv.velbedex.list.internal.loader.impl.ListLoaderImpl;

public interface LoaderFactory {
	ListLoaderImpl createLoader(ListParam param);
}
