package tv.velbedex.utils;

import android.net.Uri;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.http.NameValuePair;

public class Url {

	public static URI createUri(String scheme, String host, int port, String path, List<NameValuePair> params) {
		return createUri(scheme, host, port, path, params, null);
	}

	/**
	 * A port of -1 (or any below 1) is left out. The path gets a leading '/' if it lacks one. The
	 * params are encoded into the query in list order; a null fragment is left out.
	 */
	public static URI createUri(String scheme, String host, int port, String path, List<NameValuePair> params, String fragment) {
		try {
			final Uri.Builder builder = new Uri.Builder();
			builder.scheme(scheme);
			builder.encodedAuthority(port > 0 ? Uri.encode(host) + ":" + port : Uri.encode(host));
			builder.path(path);
			if (params != null) {
				for (NameValuePair param : params) {
					builder.appendQueryParameter(param.getName(), param.getValue());
				}
			}
			builder.fragment(fragment);
			return new URI(builder.build().toString());
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
