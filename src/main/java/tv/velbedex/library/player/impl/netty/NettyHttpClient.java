/*
 * Asynchronous HTTP and HTTPS client on Netty that returns a ListenableFuture for each GET or
 * POST. Two static bootstraps, one per scheme, share the same boss and worker thread pools. A
 * request runs in this order: connect on a worker thread, install a host-specific SSL handler for
 * HTTPS, then on connect success prepare HttpResponseHandler and write the Request. Every failure
 * along that path goes into the same future. HttpResponseHandler calls back into sendRequest and
 * writeRequest to follow redirects.
 */
package tv.velbedex.library.player.impl.netty;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;

import java.net.InetSocketAddress;
import java.net.URI;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class NettyHttpClient {
	static final boolean FOLLOW_REDIRECTS = true;
	/**
	 * Limit on redirects per handler; HttpResponseHandler fails the future on the redirect after
	 * the fifth.
	 */
	static final int MAX_REDIRECTS = 5;
	private static final Logger logger = LoggerFactory.getLogger(NettyHttpClient.class);
	/**
	 * Cached pools grow threads as needed and are shared by both bootstraps, so release frees the
	 * resources of both.
	 */
	private static final ExecutorService bossExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("nettyhttpclient-boss"));
	private static final ExecutorService workerExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("nettyhttpclient-worker"));
	private static final ClientBootstrap httpBootstrap = createClientBootstrap(Scheme.HTTP, bossExecutor, workerExecutor);
	private static final ClientBootstrap httpsBootstrap = createClientBootstrap(Scheme.HTTPS, bossExecutor, workerExecutor);
	
	private static ClientBootstrap createClientBootstrap(Scheme scheme, ExecutorService bossExecutor, ExecutorService workerExecutor) {
		ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(bossExecutor, workerExecutor));
		
		HttpChannelPipelineFactory pipelineFactory;
		switch (scheme) {
			case HTTP:
				pipelineFactory = new HttpChannelPipelineFactory();
				break;
			case HTTPS:
				pipelineFactory = new HttpsChannelPipelineFactory();
				break;
			default:
				throw new UnsupportedOperationException(String.format("Unknown scheme: %s", scheme));
		}
		bootstrap.setPipelineFactory(pipelineFactory);
		return bootstrap;
	}
	
	public ListenableFuture<HttpResponse> get(URI uri) {
		return sendRequest(new Get(uri));
	}
	
	public ListenableFuture<HttpResponse> post(URI uri, String contentType, byte[] postData) {
		return sendRequest(new Post(uri, contentType, postData));
	}
	
	/**
	 * The returned future is completed later by connect, writeRequest or HttpResponseHandler,
	 * never inside this method.
	 */
	private ListenableFuture<HttpResponse> sendRequest(Request request) {
		logger.debug("Starting request for {}", request);
		SettableFuture<HttpResponse> future = SettableFuture.create();
		sendRequest(request, future);
		return future;
	}
	
	static void sendRequest(final Request request, final SettableFuture<HttpResponse> future) {
		connect(request, future, new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture connectResult) {
				Channel channel = connectResult.getChannel();
				// A connect failure is logged and put into the caller's future; on success the
				// request is written on the new channel.
				if (!connectResult.isSuccess()) {
					Throwable ex = connectResult.getCause();
					logger.error("", ex);
					future.setException(ex);
				} else {
					writeRequest(channel, request, future);
				}
			}
		});
	}
	
	/**
	 * The connection is started from a worker thread so the caller never blocks; an exception
	 * while building the address or SSL engine is put into the future instead of being thrown.
	 */
	static void connect(final Request request, final SettableFuture<HttpResponse> future, final ChannelFutureListener channelFutureListener) {
		workerExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					URI uri = request.uri;
					boolean https = uri.getScheme().equalsIgnoreCase("https");
					String host = uri.getHost();
					int port = uri.getPort() != -1 ? uri.getPort() : (https ? 443 : 80);
					
					// The engine is built before connecting so that a failure to get the SSL
					// context reaches the future before any socket is opened.
					SSLEngine engine = https ? createSslEngine(host, port) : null;
					ChannelFuture connectResult = (https ? httpsBootstrap : httpBootstrap).connect(new InetSocketAddress(host, port));
					if (https) {
						// Relies on HttpsChannelPipelineFactory having added a handler named
						// "ssl"; swapping it keeps that handler's place at the front of the
						// pipeline.
						connectResult.getChannel().getPipeline().replace("ssl", "ssl", new SslHandler(engine));
					}
					connectResult.addListener(channelFutureListener);
				} catch (Exception e) {
					future.setException(e);
				}
			}
		});
	}
	
	private static SSLEngine createSslEngine(String host, int port) throws NoSuchAlgorithmException {
		SSLEngine engine = SSLContext.getInstance("Default").createSSLEngine(host, port);
		engine.setUseClientMode(true);
		SSLParameters parameters = engine.getSSLParameters();
		// Endpoint identification "HTTPS" makes the engine check that the server certificate
		// matches the host given when the engine was created.
		parameters.setEndpointIdentificationAlgorithm("HTTPS");
		engine.setSSLParameters(parameters);
		return engine;
	}
	
	static void writeRequest(Channel channel, final Request request, final SettableFuture<HttpResponse> future) {
		// The response handler must be set up before the write so that a fast response already
		// finds its request and future.
		channel.getPipeline().get(HttpResponseHandler.class).setup(request, future);
		ChannelFuture writeResult = channel.write(request);
		writeResult.addListener(new ChannelFutureListener() {
			@Override
			public void operationComplete(ChannelFuture result) {
				// Only a failed write is reported here; a successful write leaves the future for
				// HttpResponseHandler to complete.
				if (!result.isSuccess()) {
					future.setException(result.getCause());
				}
			}
		});
	}
	
	/**
	 * Frees the external resources of both bootstraps, which include the shared thread pools.
	 */
	static void release() {
		httpBootstrap.releaseExternalResources();
		httpsBootstrap.releaseExternalResources();
	}
}
