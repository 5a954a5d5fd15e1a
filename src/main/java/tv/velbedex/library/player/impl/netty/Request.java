package tv.velbedex.library.player.impl.netty;

import com.google.common.base.MoreObjects;

import java.net.URI;

import org.jboss.netty.handler.codec.http.HttpMethod;

/**
 * A request written to a NettyHttpClient channel; HttpRequestHandler turns it into a Netty
 * HttpRequest.
 */
abstract class Request {
	final HttpMethod method;
	final URI uri;

	Request(HttpMethod method, URI uri) {
		this.method = method;
		this.uri = uri;
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("method", method)
				.add("uri", uri)
				.toString();
	}
}
