/*
 * Wires the shared ListApi to a CombinedLoaderFactory built from the injected API client and a new
 * RgwClient.
 */
package tv.velbedex.list.api;

import javax.inject.Inject;
import javax.inject.Singleton;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.list.internal.loader.impl.CombinedLoaderFactory;
import tv.velbedex.list.internal.rgw.RgwClient;

@Singleton
public class CombinedListApi extends ListApi {

  @Inject
  public CombinedListApi(VelbedexApiClient api) {
        super(new CombinedLoaderFactory(api, new RgwClient()));
    }
}
