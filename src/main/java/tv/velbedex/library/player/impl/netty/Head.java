/*
 * A HEAD request for the given URI.
 */
package tv.velbedex.library.player.impl.netty;

import java.net.URI;

import org.jboss.netty.handler.codec.http.HttpMethod;

final class Head extends Request {
	Head(URI uri) {
		super(HttpMethod.HEAD, uri);
	}
}
