package tv.velbedex.list.internal.converter;

import tv.velbedex.api.data.Channel;
import tv.velbedex.list.api.data.DisplayedContent;

/**
 * Adapts an API channel into DisplayedContent by copying its fields into the list's own Channel
 * type.
 */
public class ChannelConverter implements Converter<Channel, DisplayedContent> {

  /**
   *
   * @param channel API channel
   *
   * @return displayed content wrapping the converted internal.data.Channel
   */
  @Override
  public DisplayedContent convert(Channel channel) {
    return new DisplayedContent(tv.velbedex.list.internal.data.Channel.fromApiChannel(channel));
  }
}
