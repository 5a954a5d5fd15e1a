/*
 * Passes an existing Video straight into DisplayedContent, throwing on null first.
 */
package tv.velbedex.list.internal.converter;

import quince.Preconditions;

import tv.velbedex.api.data.Video;
import tv.velbedex.list.api.data.DisplayedContent;

public class VideoConverter implements Converter<Video,DisplayedContent> {

  @Override
  public DisplayedContent convert(Video video) {
    return new DisplayedContent(Preconditions.checkNotNull(video));
  }
}
