/*
 * Builds a java.net.URI through Android's Uri.Builder, which encodes the path and each query pair,
 * while the server string is used as an already encoded authority; a null map adds no query.
 */
package tv.velbedex.utils;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

public class UriBuilder {
	public static URI build(String protocol, String server, String url, Map<String, String> params) {
		try {
			final Uri.Builder builder = new Uri.Builder();
			builder.scheme(protocol);
			builder.encodedAuthority(server);
			builder.path(url);
			
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					builder.appendQueryParameter(entry.getKey(), entry.getValue());
				}
			}
			
			return new URI(builder.build().toString());
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
	}

}
