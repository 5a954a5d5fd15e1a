/*
 * Pipeline factory for HTTPS that puts an SSL handler named "ssl" in client mode at the front of
 * the plain HTTP pipeline. Its engine carries no peer host; NettyHttpClient.connect replaces this
 * handler by name with one built for the target host and port.
 */
package tv.velbedex.library.player.impl.netty;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.handler.ssl.SslHandler;

final class HttpsChannelPipelineFactory extends HttpChannelPipelineFactory {
	@Override
	protected ChannelPipeline addHandlers(ChannelPipeline pipeline) {
		SSLEngine engine;
		try {
			engine = SSLContext.getInstance("Default").createSSLEngine();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException(e);
		}
		engine.setUseClientMode(true);
		// It goes first so that every handler the superclass adds works on decrypted data.
		pipeline.addFirst("ssl", new SslHandler(engine));
		return super.addHandlers(pipeline);
	}
}
