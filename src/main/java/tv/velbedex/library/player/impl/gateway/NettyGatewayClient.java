/*
 * Implements the same gateway contract as the Apache client with Netty 3 asynchronous channels.
 * Every call opens a new connection and, once connected, writes one HTTP request with Connection:
 * close. The pipeline decompresses and aggregates the reply into a single HttpResponse. A
 * per-channel GatewayClientHandler parses the reply and reports to the caller's listener. The
 * blocking post and get wrap a listener around a SettableFuture and wait on it, so both paths
 * share one asynchronous implementation.
 */
package tv.velbedex.library.player.impl.gateway;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.google.common.util.concurrent.SettableFuture;
import com.google.common.util.concurrent.Uninterruptibles;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.channels.ClosedChannelException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.bootstrap.ClientBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;
import org.jboss.netty.handler.codec.http.DefaultHttpRequest;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;
import org.jboss.netty.handler.codec.http.HttpContentDecompressor;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpVersion;
import org.jboss.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tv.velbedex.library.player.impl.rtmp.AmfMessage;
import tv.velbedex.library.player.impl.rtmp.AmfObject;

final class NettyGatewayClient extends GatewayClient {

    /**
     * Decides whether a channel pipeline starts with an SslHandler.
     */
    private static enum HttpType {HTTP, HTTPS}

    private static final Logger logger = LoggerFactory.getLogger(NettyGatewayClient.class);

    /**
     * Each instance owns two bootstraps, each with its own boss and worker pools; release() frees
     * them.
     */
    private final ClientBootstrap httpBootstrap = createClientBootstrap(HttpType.HTTP);
    private final ClientBootstrap httpsBootstrap = createClientBootstrap(HttpType.HTTPS);


    private static ClientBootstrap createClientBootstrap(HttpType httpType) {
        // Netty uses boss threads to drive connection setup and worker threads for socket reads
        // and writes.
        ExecutorService bossExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("netty-boss"));
        ExecutorService workerExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("netty-worker"));

        ClientBootstrap bootstrap = new ClientBootstrap(new NioClientSocketChannelFactory(bossExecutor, workerExecutor));
        bootstrap.setPipelineFactory(new GatewayClientChannelPipelineFactory(httpType));

        return bootstrap;
    }

    @Override
    AmfObject post(String gatewayUrl, AmfMessage message) throws GatewayException {
        // The future is completed from a Netty thread by the listener, and the caller blocks until
        // then.
        SettableFuture<AmfObject> future = SettableFuture.create();
        post(gatewayUrl, message, backToThe(future));
        return extractResult(future);
    }

    @Override
    void post(final String gatewayUrl, final AmfMessage message, final OnGatewayResultListener listener) {
        // A malformed URL throws IllegalArgumentException on the caller's thread before any
        // connection is attempted.
        final URI uri = URI.create(gatewayUrl);
        final ChannelFuture connectResult = connect(uri);

        connectResult.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture connectResult) {
                Channel channel = connectResult.getChannel();
                // A failed connect is reported with the AMF function name attached, and no request
                // is written.
                if (!connectResult.isSuccess()) {
                    Throwable ex = connectResult.getCause();
                    logger.error("", ex);
                    listener.onGatewayException(new GatewayException("Oh.", GatewayErrorCode.COMMUNICATION_ERROR, ex, message.funcname));
                } else {
                    sendPostRequest(channel, uri, message, listener, message.funcname);
                }
            }
        });
    }

    @Override
    AmfObject get(URI uri) throws GatewayException {
        // Blocks like the synchronous post, but labels errors with the URI.
        SettableFuture<AmfObject> future = SettableFuture.create();
        get(uri, backToThe(future));
        return extractResult(future);
    }

    @Override
    void get(final URI uri, final OnGatewayResultListener listener) {
        final ChannelFuture connectResult = connect(uri);

        connectResult.addListener(new ChannelFutureListener() {
            @Override
            public void operationComplete(ChannelFuture connectResult) {
                Channel channel = connectResult.getChannel();
                if (!connectResult.isSuccess()) {
                    Throwable ex = connectResult.getCause();
                    logger.error("", ex);
                    listener.onGatewayException(new GatewayException("Oh.", GatewayErrorCode.COMMUNICATION_ERROR, ex, uri));
                } else {
                    // The full URI string labels log lines and errors for this GET.
                    sendGetRequest(channel, uri, listener, uri.toString());
                }
            }
        });
    }

    @Override
    void release() {
        // Shuts down both bootstraps' thread pools, so no further calls can connect afterwards.
        httpBootstrap.releaseExternalResources();
        httpsBootstrap.releaseExternalResources();
    }

    private static OnGatewayResultListenerToFuture backToThe(SettableFuture<AmfObject> future) {
        return new OnGatewayResultListenerToFuture(future);
    }

    private static AmfObject extractResult(SettableFuture<AmfObject> future) throws GatewayException {
        try {
            // Waits even if the thread is interrupted. The listener only ever calls setException
            // with a GatewayException, so the cast of the cause always holds.
            return Uninterruptibles.getUninterruptibly(future);
        } catch (ExecutionException e) {
            throw (GatewayException)e.getCause();
        }
    }

    private ChannelFuture connect(URI uri) {
        // Unlike the Apache client, the scheme test ignores case; a URI without a scheme throws
        // NullPointerException.
        boolean https = uri.getScheme().equalsIgnoreCase("https");

        String host = uri.getHost();
        int port = uri.getPort() != -1 ? uri.getPort() : (https ? 443 : 80);

        // An https URI throws here on the caller's thread, so the asynchronous methods throw
        // instead of calling the listener.
        if (https) {
            throw new UnsupportedOperationException("ApacheGatewayClient.checkAndFixHttps must be implemented for Netty!");
        }

        ClientBootstrap bootstrap = https ? httpsBootstrap : httpBootstrap;
        // connect returns at once; the listeners added by post and get run when the attempt
        // finishes.
        ChannelFuture connectResult = bootstrap.connect(new InetSocketAddress(host, port));

        return connectResult;
    }

    private static void sendPostRequest(Channel channel, URI uri, AmfMessage message, OnGatewayResultListener listener, String logInfo) {
        sendRequest(channel, uri, HttpMethod.POST, Optional.of(message), listener, logInfo);
    }

    private static void sendGetRequest(Channel channel, URI uri, OnGatewayResultListener listener, String logInfo) {
        sendRequest(channel, uri, HttpMethod.GET, Optional.<AmfMessage>absent(), listener, logInfo);
    }

    private static void sendRequest(Channel channel, URI uri, HttpMethod httpMethod, Optional<AmfMessage> message, OnGatewayResultListener listener, String logInfo) {
        // The Host header is built from the connected socket's address, for example "h:80".
        InetSocketAddress remoteAddress = (InetSocketAddress) channel.getRemoteAddress();

        String host = remoteAddress.getHostName();
        int port = remoteAddress.getPort();

        Optional<byte[]> requestData;
        // Only a POST has a body. If building it fails, the listener gets the exception and
        // nothing is written.
        if (message.isPresent()) {
            try {
                requestData = Optional.of(buildRequestData(message.get()));
            } catch (GatewayException e) {
                listener.onGatewayException(e);
                return;
            }
        } else {
            requestData = Optional.absent();
        }

        HttpRequest request = new DefaultHttpRequest(
                HttpVersion.HTTP_1_1, httpMethod, uriString(uri));
        request.setHeader(HttpHeaders.Names.CONTENT_TYPE, "application/x-amf");
        request.setHeader(HttpHeaders.Names.HOST, String.format("%s:%d", host, port));
        // The server closes the connection after replying, which fires channelClosed in the
        // handler. The responded flag stops that close from reporting a second outcome.
        request.setHeader(HttpHeaders.Names.CONNECTION, HttpHeaders.Values.CLOSE);
        request.setHeader(HttpHeaders.Names.USER_AGENT, "Netty/3.4.2 (Android)");

        if (requestData.isPresent()) {
            ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(requestData.get());
            // Content-Length equals the wrapped array's length, since wrappedBuffer exposes the
            // whole array.
            request.addHeader(HttpHeaders.Names.CONTENT_LENGTH, buffer.readableBytes());
            request.setContent(buffer);
        }

        ((GatewayClientHandler)channel.getPipeline().get(GatewayClientHandler.class)).setup(logInfo, listener);
        // The handler has already received its label and listener, so a response never arrives at
        // a handler without a listener.
        ChannelFuture writeResult = channel.write(request);

        // Only write failures are reported from here; success is signalled later by the handler
        // when the response arrives.
        writeResult.addListener(new SendResultListener(listener));
    }

    private static String uriString(URI uri) {
        String rawPath = uri.getRawPath();
        String path = Strings.isNullOrEmpty(rawPath) ? "/" : rawPath;
        String rawQuery = uri.getRawQuery();
        String query = Strings.isNullOrEmpty(rawQuery) ? "" : ("?" + rawQuery);
        return path + query;
    }

    /**
     * Called once per connection, so every channel gets a fresh GatewayClientHandler whose state
     * belongs to one request.
     */
    private static final class GatewayClientChannelPipelineFactory implements ChannelPipelineFactory {
        private final HttpType httpType;

        private GatewayClientChannelPipelineFactory(HttpType httpType) {
            this.httpType = httpType;
        }

        @Override
        public ChannelPipeline getPipeline() throws Exception {
            ChannelPipeline pipeline = Channels.pipeline();

            if (httpType == HttpType.HTTPS) {
                // Uses the platform's default SSL context in client mode for the handshake.
                SSLEngine engine = SSLContext.getInstance("Default").createSSLEngine();
                engine.setUseClientMode(true);
                pipeline.addLast("ssl", new SslHandler(engine));
            }

            pipeline.addLast("codec", new HttpClientCodec());
            // Compressed bodies are inflated before aggregation, so the handler always sees plain
            // bytes.
            pipeline.addLast("inflater", new HttpContentDecompressor());
            // Merges chunks into one HttpResponse of at most 1048576 bytes, so messageReceived
            // gets the whole body at once.
            pipeline.addLast("aggregator", new HttpChunkAggregator(1048576));
            pipeline.addLast("handler", new GatewayClientHandler());
            return pipeline;
        }


    }

    /**
     * Holds the label and listener set by sendRequest, and a flag ensuring the listener hears at
     * most once from this handler.
     */
    private static final class GatewayClientHandler extends SimpleChannelUpstreamHandler {
    	
    	private OnGatewayResultListener listener;
    	private String method;
    	private boolean responded;

        private void setup(String method, OnGatewayResultListener listener) {
            this.method = method;
            this.listener = listener;
        }

        @Override
        public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) {
            // Set before parsing so the close that follows this reply does not report a second
            // time.
            responded = true;
            try {
                HttpResponse response = (HttpResponse) e.getMessage();

                logger.debug("Received response for: {}", method);
                logger.debug("Response status line/code: {}", response.getStatus());
                logger.debug("Content length: {}", HttpHeaders.getContentLength(response));

                byte[] responseData;
                ChannelBuffer content = response.getContent();
                // Uses the backing array directly only when it covers exactly the readable bytes.
                // A heap buffer of 500 bytes at offset 0 and reader index 0 with a 500-byte array
                // qualifies; any other buffer is copied.
                if (content.hasArray() && content.arrayOffset() == 0 && content.readerIndex() == 0 && content.array().length == content.readableBytes()) {
                    logger.trace("Content array length: {}", content.array().length);
                    responseData = content.array();
                } else {
                    responseData = new byte[content.readableBytes()];
                    content.readBytes(responseData);
                    logger.trace("Content no array length: {}%d", responseData.length);
                }

                // Any exception here is wrapped as a communication error and sent to
                // onGatewayException. This includes a parse failure and one thrown from
                // onGatewayResult itself.
                listener.onGatewayResult(parseResponse(method, responseData));
            } catch (Exception ex) {
            	listener.onGatewayException(new GatewayException("", GatewayErrorCode.COMMUNICATION_ERROR, ex));
            }
        }

        @Override
        public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
            // The listener is null if the channel closes before setup. Otherwise a close with no
            // response yet reports a ClosedChannelException.
            if (listener != null && !responded) {
                responded = true;
                listener.onGatewayException(new GatewayException("", GatewayErrorCode.COMMUNICATION_ERROR, new ClosedChannelException()));
            }
            super.channelClosed(ctx, e);
        }
    }

    /**
     * Bridges callbacks to a future; Guava's SettableFuture keeps the first outcome and ignores
     * later set calls.
     */
    private static final class OnGatewayResultListenerToFuture implements OnGatewayResultListener {
        private final SettableFuture<AmfObject> future;

        private OnGatewayResultListenerToFuture(SettableFuture<AmfObject> future) {
            this.future = future;
        }

        @Override
        public void onGatewayResult(AmfObject response) {
            future.set(response);
        }

        @Override
        public void onGatewayException(GatewayException exception) {
            future.setException(exception);
        }
    }

    private static final class SendResultListener implements ChannelFutureListener {
        private final OnGatewayResultListener listener;

        private SendResultListener(OnGatewayResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void operationComplete(ChannelFuture result) {
            // A successful write is silent. A failure passes a GatewayException through unchanged
            // and wraps any other cause as a communication error.
            if (!result.isSuccess()) {
                Throwable cause = result.getCause();
                if (cause instanceof GatewayException) {
                    listener.onGatewayException((GatewayException) cause);
                } else {
                    listener.onGatewayException(new GatewayException("", GatewayErrorCode.COMMUNICATION_ERROR, cause));
                }
            }
        }
    }
}
