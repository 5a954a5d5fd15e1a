/*
 * Gathers the IDs of followed upcoming events by paging through the remote client, and publishes
 * them as a plain set that starts out empty. update walks pages 1, 2, 3 and so on, adding each
 * page's event IDs to one shared set. It stops when the count reaches the reported total or a page
 * is empty. A failed request, whether an HTTP error or a network failure, replaces the value with
 * an empty set, so a failure looks the same as following nothing.
 */
package tv.velbedex.objects.data.property;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quince.property.impl.SettableProperty;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tv.velbedex.ve.remoteservice.VelbedexRemoteClient;
import tv.velbedex.ve.remoteservice.data.FollowedEvents;
import tv.velbedex.ve.remoteservice.data.RemoteEvent;

@Singleton
public class FollowedEventsProperty extends SettableProperty<Set<Long>> {

    private static final Logger logger = LoggerFactory.getLogger(FollowedEventsProperty.class);
    private static final long PAGE_SIZE = 80;

    private final VelbedexRemoteClient client;

    @Inject
    public FollowedEventsProperty(VelbedexRemoteClient client) {
        // Readers get an empty set, never null, before the first update finishes.
        super(Collections.<Long>emptySet());
        this.client = client;
    }

    public void update() {
        enqueueApiCall(new HashSet<Long>(), 1);
    }

    private void enqueueApiCall(final Set<Long> followedEvents, long page) {
        client.listFollowedEvents(page, PAGE_SIZE).enqueue(new Callback<FollowedEvents>() {
            @Override
            public void onResponse(Call<FollowedEvents> call, Response<FollowedEvents> response) {
                if (response.isSuccessful()) {

                    if (parseEvents(followedEvents, response)) {
                        enqueueApiCall(followedEvents, page + 1);
                    } else {
                        set(Collections.unmodifiableSet(followedEvents));
                    }

                } else {
                    set(Collections.unmodifiableSet(Collections.<Long>emptySet()));
                }
            }

            @Override
            public void onFailure(Call<FollowedEvents> call, Throwable t) {
                logger.error("List followed events error: {}", t);
                set(Collections.unmodifiableSet(Collections.<Long>emptySet()));
            }
        });
    }

    private boolean parseEvents(Set<Long> followedEvents, Response<FollowedEvents> response) {
        List<RemoteEvent> events = response.body().upcoming;
        if (events != null && events.size() != 0) {
            for (RemoteEvent remoteEvent : events) {
                followedEvents.add(remoteEvent.eventId);
            }
            // Same stop rule as the channel list. With a total of 100, page 1 gives 80 IDs and
            // paging continues; page 2 gives 20, reaching 100, and paging stops.
            return followedEvents.size() < response.body().total;
        }
        return false;
    }
}
