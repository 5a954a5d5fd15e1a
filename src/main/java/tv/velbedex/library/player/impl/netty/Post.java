/*
 * Request for a POST that carries a content type and a body. HttpRequestHandler reads both fields
 * to set the Content-Type and Content-Length headers and the request content.
 */
package tv.velbedex.library.player.impl.netty;

import com.google.common.base.MoreObjects;

import java.net.URI;

import org.jboss.netty.handler.codec.http.HttpMethod;

final class Post extends Request {
	final String contentType;
	final byte[] content;
	
	Post(URI uri, String contentType, byte[] content) {
		super(HttpMethod.POST, uri);
		this.contentType = contentType;
		this.content = content;
	}
	
	@Override
	public String toString() {
		// Logs the body length instead of its bytes, so debug output stays short.
		return MoreObjects.toStringHelper(this)
				.add("uri", uri)
				.add("contentType", contentType)
				.add("<content length>", content.length)
				.toString();
	}
}
