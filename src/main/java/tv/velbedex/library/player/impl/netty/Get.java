/*
 * A GET request for the given URI.
 */
package tv.velbedex.library.player.impl.netty;

import java.net.URI;

import org.jboss.netty.handler.codec.http.HttpMethod;

final class Get extends Request {
	Get(URI uri) {
		super(HttpMethod.GET, uri);
	}
}
