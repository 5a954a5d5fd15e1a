/*
 * Wraps a Gw event as a DisplayedContent holding an UpcomingEvent, copying id, title, description
 * and length as they stand.
 */
package tv.velbedex.list.internal.converter;

import java.util.Date;

import tv.velbedex.api.data.UpcomingEvent;
import tv.velbedex.list.api.data.DisplayedContent;
import tv.velbedex.list.internal.data.GwEvent;

public class GwEventConverter implements Converter<GwEvent, DisplayedContent> {

  @Override
  public DisplayedContent convert(GwEvent event) {
    UpcomingEvent upcomingEvent = createEvent(event);
    return new DisplayedContent(upcomingEvent);
  }

  private UpcomingEvent createEvent(GwEvent event) {
    // The start timestamp is scaled by 1000 into Date's milliseconds, and the 1000L literal keeps
    // the product in long arithmetic. For example, 1,000,000 becomes 1,000,000,000 ms.
    return new UpcomingEvent(
        event.eventId
        , event.eventTitle
        , event.eventDescription
        , new Date(event.eventStartUtcTs * 1000L)
        , event.eventLength
    );
  }
}
