/*
 * Points the shared API client at the mobile API server, using BuildConfig.server on a default
 * address with a trailing slash.
 */
package tv.velbedex.ve;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.velbedex.BuildConfig;

public class VelbedexMobileApiClient extends VelbedexApiClient {

	private static final String MOBILE_API_SERVICE_URL = BuildConfig.server("https://mobile-api.example") + "/";

	@Override
	protected String getServiceUrl() {
		return MOBILE_API_SERVICE_URL;
	}
}
