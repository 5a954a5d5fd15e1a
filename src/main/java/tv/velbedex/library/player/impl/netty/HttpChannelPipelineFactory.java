package tv.velbedex.library.player.impl.netty;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.codec.http.HttpChunkAggregator;
import org.jboss.netty.handler.codec.http.HttpClientCodec;

/**
 * Plain HTTP pipeline: the HTTP codec, the aggregation of chunked bodies into one response, then
 * HttpRequestHandler for writes and HttpResponseHandler for the response. Each channel gets its
 * own handlers, since HttpResponseHandler keeps per-request state.
 */
class HttpChannelPipelineFactory implements ChannelPipelineFactory {
	private static final int MAX_CONTENT_LENGTH = 1048576;

	@Override
	public final ChannelPipeline getPipeline() throws Exception {
		return addHandlers(Channels.pipeline());
	}

	protected ChannelPipeline addHandlers(ChannelPipeline pipeline) {
		pipeline.addLast("codec", new HttpClientCodec());
		pipeline.addLast("aggregator", new HttpChunkAggregator(MAX_CONTENT_LENGTH));
		pipeline.addLast("request", new HttpRequestHandler());
		pipeline.addLast("response", new HttpResponseHandler());
		return pipeline;
	}
}
