/*
 * Turns a value of type T into a Netty ChannelBuffer for writing.
 */
package tv.velbedex.library.player.impl.netty;

import org.jboss.netty.buffer.ChannelBuffer;

public interface ChannelBufferEncoder<T> {
	ChannelBuffer encode(T object);
}
