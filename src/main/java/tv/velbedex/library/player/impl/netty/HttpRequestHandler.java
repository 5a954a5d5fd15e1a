/*
 * Downstream Netty handler that turns the library's Request objects into HttpRequest messages as
 * they are written. Any other message passes on unchanged. Get and Post map to GET and POST; both
 * share one builder that sets the request target and the Host, Connection and User-Agent headers,
 * and Post then adds its body.
 */
package tv.velbedex.library.player.impl.netty;

import java.net.URI;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelDownstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HttpRequestHandler extends SimpleChannelDownstreamHandler {
	private static final Logger logger = LoggerFactory.getLogger(HttpRequestHandler.class);
	
	@Override
	public void writeRequested(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object message = e.getMessage();
		// Only Request instances are converted; anything else, such as an already built
		// HttpRequest, is passed on untouched by the superclass.
		if (message instanceof Request) {
			logger.debug("Request: {}", message);
			HttpRequest httpRequest = createRequest((Request)message);
			// Writes downstream from this handler with the original future, so the caller's
			// future is completed by the write of the HttpRequest.
			Channels.write(ctx, e.getFuture(), httpRequest);
		} else {
			super.writeRequested(ctx, e);
		}
	}
	
	private static HttpRequest createRequest(Request request) {
		HttpRequest result;
		if (request instanceof Get) {
			result = createRequest((Get)request);
		} else if (request instanceof Post) {
			result = createRequest((Post)request);
		} else {
			// Any Request subtype other than Get or Post ends the write with this exception.
			throw new UnsupportedOperationException();
		}
		return result;
	}
	
	private static HttpRequest createRequest(Get request) {
		return createRequest(HttpMethod.GET, request.uri);
	}
	
	private static HttpRequest createRequest(Post request) {
		HttpRequest httpRequest = createRequest(HttpMethod.POST, request.uri);
		// Wrapping the byte array makes readableBytes equal to content.length, which gives the
		// Content-Length value below.
		ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(request.content);
		httpRequest.setHeader("Content-Type", request.contentType);
		httpRequest.addHeader("Content-Length", buffer.readableBytes());
		httpRequest.setContent(buffer);
		return httpRequest;
	}
	
	private static HttpRequest createRequest(HttpMethod method, URI uri) {
		boolean https = uri.getScheme().equalsIgnoreCase("https");
		String host = uri.getHost();
		int port = uri.getPort() != -1 ? uri.getPort() : (https ? 443 : 80);
		String path = createPath(uri);
		HttpRequest request = new DefaultHttpRequest(HttpVersion.HTTP_1_1, method, path);
		// The port is always written, so the examples above produce the Host values "host:443" and
		// "host:80".
		request.setHeader("Host", String.format("%s:%d", host, port));
		// The connection is asked to stay open so that a same-host redirect can be sent again on
		// this channel by HttpResponseHandler.
		request.setHeader("Connection", "keep-alive");
		request.setHeader("User-Agent", String.format("Netty/%s (Android)", "3.6.2.Final-c0d783c"));
		return request;
	}
	
	/**
	 * Builds the request target from the raw path and query, keeping percent-encoding,
	 * e.g. "/a%20b?x=1". An empty path becomes "/".
	 */
	private static String createPath(URI uri) {
		String rawPath = uri.getRawPath();
		StringBuilder sb = new StringBuilder(rawPath.length() == 0 ? "/" : rawPath);
		String query = uri.getRawQuery();
		if (query != null) {
			sb.append('?');
			sb.append(query);
		}
		return sb.toString();
	}
}
