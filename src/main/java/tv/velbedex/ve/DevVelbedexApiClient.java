/*
 * Points the shared API client at a development server, using BuildConfig.server on a default
 * address with a trailing slash.
 */
package tv.velbedex.ve;

import tv.velbedex.api.VelbedexApiClient;
import tv.velbedex.velbedex.BuildConfig;

public class DevVelbedexApiClient extends VelbedexApiClient {

	private static final String TEST_SERVICE_URL = BuildConfig.server("https://dev-api.example") + "/";

	@Override
	protected String getServiceUrl() {
		return TEST_SERVICE_URL;
	}

}
