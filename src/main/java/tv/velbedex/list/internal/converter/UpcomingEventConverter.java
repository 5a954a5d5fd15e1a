/*
 * Wraps an already built UpcomingEvent as DisplayedContent unchanged, rejecting null before
 * wrapping.
 */
package tv.velbedex.list.internal.converter;

import quince.Preconditions;

import tv.velbedex.api.data.UpcomingEvent;
import tv.velbedex.list.api.data.DisplayedContent;

public class UpcomingEventConverter implements Converter<UpcomingEvent,DisplayedContent> {

  @Override
  public DisplayedContent convert(UpcomingEvent event) {
    return new DisplayedContent(Preconditions.checkNotNull(event));
  }
}
