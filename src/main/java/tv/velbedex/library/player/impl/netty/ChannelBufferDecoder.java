/*
 * Converts the bytes of a Netty ChannelBuffer into a value of type T.
 */
package tv.velbedex.library.player.impl.netty;

import org.jboss.netty.buffer.ChannelBuffer;

public interface ChannelBufferDecoder<T> {
	T decode(ChannelBuffer channelBuffer);
}
