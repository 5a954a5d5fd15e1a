/*
 * Upstream Netty handler that completes a pending response future for one request on its channel,
 * following HTTP redirects as it goes. NettyHttpClient.writeRequest calls setup before each write,
 * so the handler always holds the current request and future. A final response sets the future and
 * closes the channel. A redirect is rewritten as a new request sent either on this channel or on a
 * fresh connection. Closing or failing before a result fails the future, unless the future has
 * already been handed to another channel.
 */
package tv.velbedex.library.player.impl.netty;

import com.google.common.util.concurrent.SettableFuture;

import java.io.IOException;
import java.net.URI;

import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class HttpResponseHandler extends SimpleChannelUpstreamHandler {
	private static final Logger logger = LoggerFactory.getLogger(HttpResponseHandler.class);
	
	private Request request;
	private SettableFuture<HttpResponse> future;
	/**
	 * Counts redirects followed through this handler instance; MAX_REDIRECTS caps it.
	 */
	private int redirectCount = 0;
	/**
	 * Set once the future has been passed on to a request on another channel.
	 */
	private boolean redirecting = false;
	
	/**
	 * Must run before the request is written; otherwise messageReceived would use a null request
	 * and future.
	 */
	void setup(Request request, SettableFuture<HttpResponse> future) {
		this.request = request;
		this.future = future;
	}
	
	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		Object message = e.getMessage();
		if (message instanceof HttpResponse) {
			try {
				HttpResponse response = (HttpResponse)message;
				logger.debug("Response status line/code: {}", response.getStatus());
				logger.debug("Content length: {}", HttpHeaders.getContentLength(response));
				// When a redirect is not followed, the redirect response itself becomes the
				// result.
				if (isRedirect(response)) {
					if (!handleRedirect(ctx, response)) {
						finish(ctx, response);
					}
				} else {
					finish(ctx, response);
				}
			} catch (Exception ex) {
				// Any failure while handling the response, including the redirect limit, fails the
				// caller's future and drops the connection.
				future.setException(ex);
				ctx.getChannel().close();
			}
		} else {
			super.messageReceived(ctx, e);
		}
	}
	
	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		// A close that follows a successful finish finds the future already done, so only an early
		// close becomes this IOException.
		if (!redirecting && future != null && !future.isDone()) {
			future.setException(new IOException("Connection closed before a response was received"));
		}
		super.channelClosed(ctx, e);
	}
	
	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		if (!redirecting && future != null) {
			future.setException(e.getCause());
		}
		ctx.getChannel().close();
	}
	
	/**
	 * The channel is closed even though keep-alive was requested, so each result ends its
	 * connection.
	 */
	private void finish(ChannelHandlerContext ctx, HttpResponse response) {
		future.set(response);
		ctx.getChannel().close();
	}
	
	private static boolean isRedirect(HttpResponse response) {
		boolean result;
		// Only these four codes count as redirects; for example, 308 or 304 is returned as the
		// final response.
		switch (response.getStatus().getCode()) {
			case 301:
			case 302:
			case 303:
			case 307:
				result = true;
				break;
			default:
				result = false;
		}
		return result;
	}
	
	private boolean handleRedirect(ChannelHandlerContext ctx, HttpResponse response) {
		// The counter is incremented before the check, so with MAX_REDIRECTS at 5 the sixth
		// redirect throws.
		if (!NettyHttpClient.FOLLOW_REDIRECTS || (++redirectCount > NettyHttpClient.MAX_REDIRECTS)) {
			throw new RuntimeException(String.format("Max redirects reached: %d", NettyHttpClient.MAX_REDIRECTS));
		}
		
		boolean handled = true;
		String location = response.getHeader("Location");
		URI redirectUri = request.uri.resolve(location);
		// A Location that resolves back to the same URI is not followed, which stops an immediate
		// self-loop.
		if (!redirectUri.equals(request.uri)) {
			switch (response.getStatus().getCode()) {
				case 301:
				case 302:
				case 307:
					// The method is kept for these codes: a Get is re-sent as a Get and a Head as
					// a Head, while a Post gets the redirect response as its result.
					if ((request instanceof Get) || (request instanceof Head)) {
						redirect(ctx, (request instanceof Get) ? new Get(redirectUri) : new Head(redirectUri));
					} else {
						// only GET and HEAD requests are followed for these codes
						handled = false;
					}
					break;
				// 303 is always followed with a GET, whatever the method of the original request.
				case 303:
					redirect(ctx, new Get(redirectUri));
					break;
				default:
					throw new IllegalStateException();
			}
		} else {
			handled = false;
		}
		return handled;
	}
	
	private void redirect(ChannelHandlerContext ctx, Request redirectRequest) {
		// The open channel is reused only when scheme, host and port match exactly; a port of -1
		// does not match an explicit 80 or 443.
		if (ctx.getChannel().isConnected()
				&& request.uri.getScheme().equalsIgnoreCase(redirectRequest.uri.getScheme())
				&& request.uri.getHost().equalsIgnoreCase(redirectRequest.uri.getHost())
				&& request.uri.getPort() == redirectRequest.uri.getPort()) {
			NettyHttpClient.writeRequest(ctx.getChannel(), redirectRequest, future);
		} else {
			// Setting this flag before closing stops channelClosed and exceptionCaught from
			// failing a future that the new connection now owns.
			redirecting = true;
			ctx.getChannel().close();
			NettyHttpClient.sendRequest(redirectRequest, future);
		}
	}
}
